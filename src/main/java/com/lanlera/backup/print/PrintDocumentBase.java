/*
 * Prints a list of text lines through the Android print framework by rendering them into a PDF.
 * startPrint stores the title and hands a PdfPrintAdapter to PrintManager. The framework then
 * calls onLayout, which creates the PDF document, works out lines per page and has the subclass's
 * layoutForWidth fill lines. It next calls onWrite, which draws the requested pages and lets a
 * background WriteTask write and close the document. The inner adapter shares lines, title and
 * textPaint with the outer object, so title must be set before layout runs.
 */
package com.lanlera.backup.print;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.text.TextPaint;

import com.lanlera.backup.BackupUtils;
import com.lanlera.backup.DebugLog;
import com.lanlera.backup.PooledAsyncTask;
import com.lanlera.calllog.BaseCallActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Provides a basic interface that can be used to prepare a text based list to print
 */
public abstract class PrintDocumentBase {

    protected BaseCallActivity activity;
    protected TextPaint textPaint;
    /**
     * Filled by layoutForWidth during onLayout and read by countPages and drawPage, one string per
     * drawn line.
     */
    protected List<String> lines;
    protected String title;


    /**
     * Dark grey text at size 12; drawPage uses this paint for both drawing and line spacing.
     */
    public PrintDocumentBase(BaseCallActivity callActivity) {
        this.activity = callActivity;
        this.textPaint = new TextPaint();
        this.textPaint.setColor(Color.DKGRAY);
        this.textPaint.setTextSize(12F);
    }

    public abstract void layoutForWidth(int contentRectWidth);

    /**
     * Stores title first because onLayout builds the document name from it. The job name is the
     * subclass's fully qualified class name plus " Document", and null attributes leave the paper
     * choice to the print dialog.
     */
    public void startPrint(String title) {
        this.title = title;
        PrintManager printManager = (PrintManager) activity.context.getSystemService(Context.PRINT_SERVICE);
        String jobName = this.getClass().getName() + " Document";
        PrintDocumentAdapter pda = new PdfPrintAdapter(activity);
        printManager.print(jobName, pda, null);
    }

    public class PdfPrintAdapter extends PrintDocumentAdapter {

        Context context;
        public PrintedPdfDocument pdfDocument;
        private Rect contentRect;
        /**
         * pageCount and linesPerPage are set by onLayout and read by onWrite and drawPage, so a
         * write uses the most recent layout.
         */
        public int pageCount = 0;
        private int linesPerPage;

        public PdfPrintAdapter(Context context) {
            this.context = context;
        }

        /**
         * Rounds up: 42 lines at 40 per page makes 1 full page plus a remainder, so 2 pages.
         * printAttributes is not consulted.
         */
        private int countPages(PrintAttributes printAttributes) {
            int pageCount = lines.size() / linesPerPage;
            if ((lines.size() % linesPerPage) > 0) {
                pageCount++;
            }
            return pageCount;
        }

        private void drawPage(PdfDocument.Page page, int pageIndex) {
            DebugLog.log("PrintSms", "drawPage " + pageIndex);
            Canvas canvas = page.getCanvas();
            canvas.save();
            canvas.translate(contentRect.left, contentRect.top);
            int start = pageIndex * linesPerPage;
            int end = start + linesPerPage;
            // The first baseline sits 6 units below the top, and each later one moves down by the
            // paint's ascent-to-descent height.
            int yPos = 6;
            for (int i = start; i < end; i++) {
                if (i < lines.size()) {
                    String str = lines.get(i);
                    canvas.drawText(str, 0, yPos, textPaint);
                    yPos += textPaint.descent() - textPaint.ascent();
                }
            }
            canvas.restore();
            DebugLog.log("PrintSms", "return drawPage " + pageIndex);
        }

        /**
         * Both bounds are inclusive, so a range of 2 to 4 matches pages 2, 3 and 4.
         */
        private boolean isPageInRange(PageRange[] pageRanges, int page) {
            for (int i = 0; i < pageRanges.length; i++) {
                if (page >= pageRanges[i].getStart() && page <= pageRanges[i].getEnd())
                    return true;
            }
            return false;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal,
                             LayoutResultCallback callback,
                             Bundle metadata) {
            // A fresh document is created for each layout pass; onWrite fills it and the write
            // task closes it. One left by a layout that no write followed is closed here.
            if (pdfDocument != null) {
                pdfDocument.close();
            }
            // Sized from the newly chosen attributes, so paper or margin changes take effect.
            pdfDocument = new PrintedPdfDocument(context, newAttributes);
            contentRect = new Rect(pdfDocument.getPageContentRect());
            // Insets 60 units on every side, so a 500 × 700 content rect becomes 380 × 580.
            contentRect.inset(60, 60);

            // Budgets 15 units per line; a content height of 580 gives 38 lines per page.
            linesPerPage = contentRect.height() / 15;
            layoutForWidth(contentRect.width());
            pageCount = countPages(newAttributes);

            // Cancellation is checked only after the layout work has been done.
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            // An empty lines list yields 0 pages, which fails the layout rather than printing a
            // blank document.
            if (pageCount > 0) {
                // The document name is the title with slashes replaced by spaces, an underscore,
                // and the device name from BackupUtils.
                PrintDocumentInfo info = new PrintDocumentInfo
                        .Builder(title.replaceAll("/", " ") + "_" + BackupUtils.getDeviceName(context)).setContentType(
                        PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(pageCount)
                        .build();
                // Reports an unchanged layout only when the old media size is known and both width
                // and height in mils match exactly; otherwise it reports changed content.
                if (oldAttributes != null && oldAttributes.getMediaSize() != null) {
                    // If the media size changed, asks printer to calculate the layout again
                    if (oldAttributes.getMediaSize().getWidthMils() == newAttributes.getMediaSize().getWidthMils()
                            && oldAttributes.getMediaSize().getHeightMils() == newAttributes.getMediaSize().getHeightMils()) {
                        callback.onLayoutFinished(info, false);
                        DebugLog.log("PrintSms", "onLayoutFinished changed false");
                    } else {
                        callback.onLayoutFinished(info, true);
                        DebugLog.log("PrintSms", "onLayoutFinished changed true");
                    }
                } else {
                    callback.onLayoutFinished(info, true);
                    DebugLog.log("PrintSms", "onLayoutFinished changed true");
                }

            } else {
                callback.onLayoutFailed("Page count is zero.");
            }
            DebugLog.log("PrintSms", "onLayout return");
        }


        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onWrite(PageRange[] pageRanges,
                            ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal,
                            WriteResultCallback callback) {
            DebugLog.log("PrintSms", "onWrite pageRanges=" + pageRanges.length);

            // Fails when no document exists, such as after a write or cancellation has already
            // closed it with no new layout in between.
            if (pdfDocument == null) {
                callback.onWriteFailed("IOException");
                return;
            }

            // Each requested page keeps its index as its page number, and pages outside every
            // range are not started at all.
            for (int i = 0; i < pageCount; i++) {
                if (isPageInRange(pageRanges, i)) {
                    PdfDocument.Page page = pdfDocument.startPage(i);

                    // On cancellation the started page is finished, then the document is closed
                    // and cleared, so a later onWrite fails until a new layout creates one.
                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                        pdfDocument.finishPage(page);
                        pdfDocument.close();
                        pdfDocument = null;
                        return;
                    }

                    drawPage(page, i);
                    pdfDocument.finishPage(page);
                }
            }
            // Writing moves to a background task, and the callback hears the result only once that
            // task ends.
            new WriteTask(pageRanges, destination, cancellationSignal, callback).execute();
        }

        /**
         * Writes the whole prepared document to the destination descriptor; the cancellation
         * signal passed in is not stored.
         */
        class WriteTask extends PooledAsyncTask<Void, Void, Boolean> {

            PageRange[] ranges;
            ParcelFileDescriptor descriptor;
            WriteResultCallback callback;

            public WriteTask(PageRange[] pageRanges,
                             ParcelFileDescriptor destination,
                             CancellationSignal cancellationSignal,
                             WriteResultCallback callback) {
                this.ranges = pageRanges;
                this.descriptor = destination;
                this.callback = callback;
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean ok = true;
                try {
                    pdfDocument.writeTo(new FileOutputStream(descriptor.getFileDescriptor()));
                } catch (IOException e) {
                    ok = false;
                    e.printStackTrace();
                } finally {
                    // The document is closed and cleared whether or not writing succeeded, so each
                    // layout's document is written at most once.
                    pdfDocument.close();
                    pdfDocument = null;
                }
                return ok;
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                // Reports success with the same ranges that were requested, since only those pages
                // were drawn.
                if (ok) {
                    DebugLog.log("PrintSms", "onWriteFinished");
                    callback.onWriteFinished(ranges);
                } else {
                    DebugLog.log("PrintSms", "onWriteFailed");
                    callback.onWriteFailed("IOException");
                }
                DebugLog.log("PrintSms", "onWrite return");
            }
        }


    }
}
