/*
 * Turns a list of call log entries into the plain text lines that PrintDocumentBase pages and
 * draws: a title and a blank line, then four lines per call with name and number, direction and
 * duration, date, and a blank separator.
 */
package com.lanlera.backup.print;

import android.provider.CallLog;

import com.lanlera.backup.calllogs.CallLogFormatter;
import com.lanlera.backup.calllogs.CallLogHelper;
import com.lanlera.calllog.BaseCallActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallLogPrinter extends PrintDocumentBase {

    private List<CallLogHelper.CallLogEntry> entries;

    public CallLogPrinter(BaseCallActivity callActivity, List<CallLogHelper.CallLogEntry> callLogEntries) {
        super(callActivity);
        this.entries = callLogEntries;
    }

    /**
     * Rebuilds lines from scratch on every layout pass and ignores width, since no line is
     * wrapped. Ten entries give 2 + 4 × 10 = 42 lines.
     */
    @Override
    public void layoutForWidth(int width) {
        if (lines != null) {
            lines.clear();
        }
        lines = new ArrayList<String>();

        lines.add(this.title + "\n");
        lines.add("\n");
        for (CallLogHelper.CallLogEntry e: entries) {
            lines.add(e.name + "<" + e.number + ">" + "\n");

            // Missed calls show →!, incoming calls show →, and every other type, outgoing
            // included, shows ←.
            String symbol = "←";
            if (e.type == CallLog.Calls.MISSED_TYPE) {
                symbol = "→!";
            } else if (e.type == CallLog.Calls.INCOMING_TYPE) {
                symbol = "→";
            }
            lines.add(symbol + " "
                    + CallLogFormatter.formatDuration(e.duration) + "\n");
            lines.add(new Date(e.date).toLocaleString() + "\n");
            lines.add("\n");

        }

    }
}
