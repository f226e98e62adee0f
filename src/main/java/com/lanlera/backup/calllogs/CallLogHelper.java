/*
 * Reads, counts, clears and restores the device call log through the CallLog provider, and turns
 * entries into and out of a backup XML format. Each provider call first checks the matching
 * READ_CALL_LOG or WRITE_CALL_LOG permission. When that permission is denied, the call returns 0,
 * false, null or an empty list instead. Backups are written one entry at a time by toXmlElement
 * and read back by parseXml. Its SAX handler streams each log element to a CallLogCallback, which
 * can then pass it to addLogIfNew. Numbers are compared in their normalized form, the last nine
 * digits, both when filtering and when grouping.
 */
package com.lanlera.backup.calllogs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import com.lanlera.backup.BackupUtils;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * getInstance hands out one shared instance, and every provider call goes through the Context that
 * instance was first built with.
 */
public class CallLogHelper
{

    /**
     * One call record, filled either from a row of the projection columns or from the attributes
     * of a backup log element.
     */
    public static class CallLogEntry {
        public String number;
        public String name;
        public int type;
        public long date;
        public int isNew;
        public int isRead;
        public long duration;
    }

    /**
     * Per-number tally built by groupByNumber; number and name come from the first entry seen for
     * that normalized number.
     */
    public static class CallLogGroup {
        public String number;
        public int count;
        public String name;
    }

    private Context context;
    private static Uri callLogUri = CallLog.Calls.CONTENT_URI;

    private static CallLogHelper instance;

    private CallLogHelper(Context context) {
        this.context = context;
    }

    /**
     * Later calls return the existing instance and ignore the Context they pass.
     */
    public static synchronized CallLogHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CallLogHelper(context);
        }
        return instance;
    }

    /**
     * A null selection deletes every row of the call log. The result is the row count the provider
     * reports as deleted, or 0 without WRITE_CALL_LOG.
     */
    public int clearCallLog() {
        int permissionCheck = ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_CALL_LOG);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return context.getContentResolver().delete(callLogUri, null, null);
        }
        return 0;
    }

    /**
     * Counts rows whose stored millisecond timestamp equals date exactly; addLogIfNew uses this as
     * its duplicate test. Only _ID is projected because just the row count is needed.
     */
    public int getCallCountForDate(long date) {
        int permissionCheck = ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALL_LOG);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Cursor findCursor = context.getContentResolver().query(callLogUri,
                    new String[]{CallLog.Calls._ID},
                    CallLog.Calls.DATE + "=" + date,
                    null,
                    CallLog.Calls.DEFAULT_SORT_ORDER);
            if (findCursor != null) {
                int count = findCursor.getCount();
                findCursor.close();
                return count;
            }
        }
        return 0;
    }

    /**
     * Reads only up to the first line starting with the alllogs count attribute, so the whole file
     * need not be parsed. That tag must begin a line, with count as its first attribute and the
     * closing quote followed by a bracket. If no such line exists, the file cannot be read or the
     * count is not a number, the result is 0.
     */
    public int getLogCountFromBackup(DocumentFile callLogDoc) {
        int count = 0;
        ContentResolver cr = context.getContentResolver();
        // Try-with-resources closes both the reader and the stream, even when break leaves the
        // loop early.
        try (InputStream in = cr.openInputStream(callLogDoc.getUri());
             BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("<alllogs count=\"")) {
                    // Takes the text between the first quote and the first quote-bracket pair; for
                    // <alllogs count="42"> that is 42. A value that does not parse as an int
                    // throws NumberFormatException, which is caught below and leaves count at 0.
                    count = Integer.parseInt(line.substring(line.indexOf("\"")+1, line.indexOf("\">")));
                    break;
                }
            }
        }
        catch (IOException | NumberFormatException io) {
            io.printStackTrace();
        }

        return count;
    }

    /**
     * Keeps entries whose last nine digits match those of number, in their original order. For
     * example, "+1 555 010 1234" and "5550101234" both reduce to 550101234 and so match.
     */
    public ArrayList<CallLogEntry> filterByNumber(ArrayList<CallLogEntry> callLogEntries, String number) {
        ArrayList<CallLogEntry> filteredEntries = new ArrayList<>();
        for (CallLogEntry e : callLogEntries) {
            if (CallLogFormatter.normalizeNumber(e.number).equals(CallLogFormatter.normalizeNumber(number))) {
                filteredEntries.add(e);
            }
        }
        return filteredEntries;
    }

    /**
     * onEntry is called once per log element as it closes, and onFinished when the parser ends the
     * document. Both run on the thread that called parseXml.
     */
    public interface CallLogCallback {
        void onEntry(CallLogEntry logEntry);
        void onFinished();
    }

    public void parseXml(InputStream in, CallLogCallback callback) throws IOException, SAXException, ParserConfigurationException {
        CallLogXmlHandler handler = new CallLogXmlHandler(callback);
        // A namespace-aware SAX parser, so that localName is set; android.util.Xml.parse needs
        // the native expat parser, which the Robolectric host lacks.
        InputSource source = new InputSource(in);
        // Tells the parser to decode the byte stream as UTF-8.
        source.setEncoding("UTF-8");
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        // parse returns only after the whole stream has been handled, so every callback has
        // already fired by then. Malformed XML surfaces as SAXException, and exceptions thrown
        // inside the handler also propagate out of this call.
        factory.newSAXParser().parse(source, handler);
    }

    /**
     * Keys the map by normalized number, so entries that differ only in formatting or prefix share
     * one group. The LinkedHashMap keeps groups in the order their first entry arrived. For
     * example, 0123456789 and 123-456-789 both map to key 123456789, giving count 2.
     */
    public void groupByNumber(LinkedHashMap<String, CallLogGroup> logGroups, CallLogEntry logEntry) {
        if (logGroups.containsKey(CallLogFormatter.normalizeNumber(logEntry.number))) {
            logGroups.get(CallLogFormatter.normalizeNumber(logEntry.number)).count++;
        }
        else {
            CallLogGroup logGroup = new CallLogGroup();
            logGroup.count = 1;
            logGroup.number = logEntry.number;
            logGroup.name = logEntry.name;
            logGroups.put(CallLogFormatter.normalizeNumber(logEntry.number), logGroup);
        }
    }

    /**
     * Holds the entry under construction between the start and end of a log element. Other
     * elements, such as the alllogs root, are ignored.
     */
    public class CallLogXmlHandler extends DefaultHandler2 {
        private CallLogCallback listener;
        private CallLogEntry currentEntry;

        public CallLogXmlHandler(CallLogCallback listener) {
            this.listener = listener;
        }

        @Override
        public void startDocument() {
        }

        @Override
        public void endDocument() {
            // A null listener makes the whole handler a no-op.
            if (listener != null) {
                listener.onFinished();
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (localName.equals("log")) {
                if (listener != null) {
                    // The entry is handed on only when its element closes; toXmlElement writes log
                    // elements self-closing, so the end follows the start directly.
                    listener.onEntry(currentEntry);
                }
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (localName.equals("log")) {
                currentEntry = new CallLogEntry();
                currentEntry.number = attributes.getValue("number");
                currentEntry.name = attributes.getValue("name");
                // A missing or non-numeric date, dur, type or new attribute makes these parse
                // calls throw, which aborts the whole parse. A missing number or name is simply
                // left null.
                currentEntry.date = Long.parseLong(attributes.getValue("date"));
                currentEntry.duration = Long.parseLong(attributes.getValue("dur"));
                currentEntry.type = Integer.parseInt(attributes.getValue("type"));
                currentEntry.isNew = Integer.parseInt(attributes.getValue("new"));
            }
        }
    }


    /**
     * Returns an empty list when READ_CALL_LOG is denied, because queryAll then returns null.
     * Every column looked up here is in projection.
     */
    public ArrayList<CallLogEntry> getAllLogs() {
        ArrayList<CallLogEntry> callLogEntries = new ArrayList<CallLogEntry>();
        Cursor cursor = queryAll();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    CallLogEntry callLogEntry = new CallLogEntry();
                    callLogEntry.number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                    callLogEntry.name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                    callLogEntry.type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                    callLogEntry.date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                    callLogEntry.isNew = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.NEW));
                    callLogEntry.duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
                    callLogEntries.add(callLogEntry);
                }
            }
            // The cursor is closed here even when it held no rows.
            cursor.close();
        }
        return callLogEntries;
    }


    /**
     * Runs the same query as getCallCountForDate but with no selection, so every row is counted.
     */
    public int getLogCount() {
        int permissionCheck = ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALL_LOG);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Cursor findCursor = context.getContentResolver().query(callLogUri,
                    new String[] {CallLog.Calls._ID},
                    null,
                    null,
                    CallLog.Calls.DEFAULT_SORT_ORDER);
            if (findCursor != null) {
                int count = findCursor.getCount();
                findCursor.close();
                return count;
            }
        }
        return 0;
    }

    public static final String[] projection = {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE, CallLog.Calls.NEW, CallLog.Calls.DURATION, CallLog.Calls.DATE };
    /**
     * Returns an open cursor that the caller owns and must close. Returns null without
     * READ_CALL_LOG, or whatever null the provider returns.
     */
    public Cursor queryAll() {
        int permissionCheck = ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALL_LOG);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Cursor findCursor = context.getContentResolver().query(callLogUri,
                    projection,
                    null,
                    null,
                    CallLog.Calls.DEFAULT_SORT_ORDER);
            return findCursor;
        }
        return null;
    }

    /**
     * True only when permission is granted and the provider returns a row URI for the insert.
     */
    public boolean insertLog(ContentValues values) {
        int permissionCheck = ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_CALL_LOG);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Uri uri = context.getContentResolver().insert(callLogUri, values);
            if (uri != null) {
                return true;
            }
        }
        return false;
    }


    /**
     * Skips the entry when any row already has exactly the same date, whatever its number, so an
     * entry that was already restored is not added twice. Without READ_CALL_LOG the count is 0,
     * and the insert is attempted anyway.
     */
    public boolean addLogIfNew(CallLogEntry callLogEntry) {
        if (getCallCountForDate(callLogEntry.date) <= 0) {
            ContentValues values = new ContentValues();
            values.put(CallLog.Calls.NUMBER, callLogEntry.number);
            values.put(CallLog.Calls.CACHED_NAME, callLogEntry.name);
            values.put(CallLog.Calls.TYPE, callLogEntry.type);
            values.put(CallLog.Calls.NEW, callLogEntry.isNew);
            values.put(CallLog.Calls.DURATION, callLogEntry.duration);
            values.put(CallLog.Calls.DATE, callLogEntry.date);
            return insertLog(values);
        }
        return false;
    }


    /**
     * Builds one self-closing log element carrying the attributes CallLogXmlHandler reads back:
     * number, name, date, dur, type and new. The time attribute is a locale-formatted copy of date
     * that the handler does not read. Number and name pass through BackupUtils.escapeXml before
     * going into quoted attributes.
     */
    public String toXmlElement(CallLogEntry callLogEntry) {
        StringBuilder sb = new StringBuilder();
        sb.append("<log ");
        sb.append("number=\"").append(BackupUtils.escapeXml(callLogEntry.number)).append("\" ");
        sb.append("time=\"").append(new Date(callLogEntry.date).toLocaleString()).append("\" ");
        sb.append("date=\"").append(callLogEntry.date).append("\" ");
        sb.append("type=\"").append(callLogEntry.type).append("\" ");
        sb.append("name=\"").append(BackupUtils.escapeXml(callLogEntry.name)).append("\" ");
        sb.append("new=\"").append(callLogEntry.isNew).append("\" ");
        sb.append("dur=\"").append(callLogEntry.duration).append("\" ");
        sb.append("/>");
        return sb.toString();
    }


}
