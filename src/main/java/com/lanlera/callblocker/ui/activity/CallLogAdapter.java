/*
 * Binds call-log cursor rows to list items for picking numbers from the call log. For each row,
 * bindView calls readCallLog to copy the row into a CallHistory, chooses a type icon, and fills in
 * the duration text, date and time. It then asks the two contact loaders for a name and a photo.
 * Whatever a loader returns straight away is shown at once, and a later callback may replace it.
 * Both the views and the callbacks are keyed by phone number through the view tag.
 */
package com.lanlera.callblocker.ui.activity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlera.backup.calllogs.R;
import com.lanlera.callblocker.db.model.CallHistory;
import com.lanlera.callblocker.helper.ContactNameLoader;
import com.lanlera.callblocker.helper.ContactPhotoLoader;
import com.lanlera.callblocker.util.CallTimeFormatter;

public class CallLogAdapter extends CursorAdapter {
    public static boolean sEnabled;
    private ContactNameLoader nameLoader;
    private ContactPhotoLoader photoLoader;
    private Context context;

    /**
     * Each adapter makes one name loader and one photo loader, and every row it binds shares them.
     */
    public CallLogAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        this.context = context;
        nameLoader = new ContactNameLoader(context);
        photoLoader = new ContactPhotoLoader(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // Inflates with the context stored at construction instead of the parameter. attachToRoot
        // is false because the list view attaches the row itself.
        LayoutInflater inflater = LayoutInflater.from(this.context);
        return inflater.inflate(R.layout.add_from_calllog_adapter, parent, false);
    }

    /**
     * Maps a call type to its icon. Any other type gets the incoming icon, the same fallback
     * readCallLog applies.
     */
    private int getTypeIcon(CallHistory log) {
        if (CallLog.Calls.INCOMING_TYPE == log.getType()) {
            return R.drawable.icon_call_incmoing;
        } else if (CallLog.Calls.OUTGOING_TYPE == log.getType()) {
            return R.drawable.icon_call_outgoing;
        } else if (CallLog.Calls.MISSED_TYPE == log.getType()) {
            return R.drawable.icon_call_missed;
        }
        return R.drawable.icon_call_incmoing;
    }

    /**
     * Reads the row at the cursor's current position. Column indexes are looked up by name on
     * every call.
     */
    private CallHistory readCallLog(Cursor cursor) {
        String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
        long duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
        int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
        // Any type other than outgoing, incoming or missed is stored as incoming, so bindView
        // shows it with the incoming icon and a duration.
        if (CallLog.Calls.OUTGOING_TYPE != type && CallLog.Calls.INCOMING_TYPE != type && CallLog.Calls.MISSED_TYPE != type) {
            type = CallLog.Calls.INCOMING_TYPE;
        }
        long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
        CallHistory callHistory = new CallHistory();
        callHistory.setNumber(number);
        callHistory.setFirstSeen(date);
        callHistory.setType(type);
        // The duration goes into lastSeen, the date into firstSeen and the default contact
        // drawable id into hits. bindView reads each value back from the same field.
        callHistory.setLastSeen(duration);
        callHistory.setHits(R.drawable.default_contact);
        return callHistory;
    }

    /**
     * Formats seconds as h:mm:ss when there is at least an hour, otherwise as m:ss. For example,
     * 3725 gives hour 1, minute 2 and second 5, which becomes "1:02:05", and 75 becomes "1:15".
     */
    private String formatDuration(long seconds) {
        StringBuilder sb = new StringBuilder();
        int hour = (int) (seconds / 3600);
        int minute = (int) (seconds / 60 % 60);
        int second = (int) (seconds % 60);
        if (hour > 0) {
            if (second < 10) {
                if (minute >= 10) {
                    sb.append(hour).append(":").append(minute).append(":0");
                } else {
                    sb.append(hour).append(":0").append(minute).append(":0");
                }
            } else {
                if (minute >= 10) {
                    sb.append(hour).append(":").append(minute).append(":");
                } else {
                    sb.append(hour).append(":0").append(minute).append(":");
                }
            }
        } else {
            if (second < 10) {
                sb.append(minute).append(":0");
            } else {
                sb.append(minute).append(":");
            }
        }
        // The seconds go last, after a separator that already carries the leading zero for values
        // under 10.
        return sb.append(second).toString();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A new holder is built on every bind and is not stored on the view, so the views are
        // looked up again each time.
        ViewHolder holder = new ViewHolder();
        holder.typeIcon = view.findViewById(R.id.call_log_type);
        holder.nameView = view.findViewById(R.id.text_calllog_name);
        holder.durationView = view.findViewById(R.id.text_calllog_duration);
        holder.timeView = view.findViewById(R.id.text_calllog_time);
        holder.dateView = view.findViewById(R.id.text_calllog_date);
        holder.contactImage = view.findViewById(R.id.call_log_detail_contact_img);
        CallHistory call = readCallLog(cursor);
        holder.typeIcon.setImageResource(getTypeIcon(call));
        // Missed calls show a label instead of a duration.
        if (CallLog.Calls.MISSED_TYPE == call.getType()) {
            holder.durationView.setText(R.string.missed_call);
        } else {
            holder.durationView.setText(this.context.getString(R.string.call_duration, formatDuration(call.getLastSeen())));
        }
        holder.dateView.setText(CallTimeFormatter.formatDate(this.context, call.getFirstSeen()));
        holder.timeView.setText(CallTimeFormatter.formatTime(call.getFirstSeen()));
        TextView nameView = holder.nameView;
        // the tag guards against a recycled view receiving a stale async result
        nameView.setTag(call.getNumber());
        // The returned name is shown right away. The callback overwrites it only while the tag
        // still holds the number the callback reports.
        String name = nameLoader.loadName(call.getNumber(), new ContactNameLoader.NameCallback() {
            @Override
            public void onNameLoaded(String name, String number) {
                if (!nameView.getTag().equals(number)) {
                    return;
                }
                if (!TextUtils.isEmpty(name)) {
                    nameView.setText(name);
                } else {
                    nameView.setText(call.getNumber());
                }
            }
        });
        // A null or empty name falls back to showing the raw number.
        if (!TextUtils.isEmpty(name)) {
            holder.nameView.setText(name);
        } else {
            holder.nameView.setText(call.getNumber());
        }
        ImageView contactImage = holder.contactImage;
        contactImage.setTag(call.getNumber());
        // The photo follows the same pattern as the name. With no bitmap, the default contact
        // drawable stored in hits is shown.
        Bitmap bitmap = photoLoader.loadPhoto(call.getNumber(), new ContactPhotoLoader.PhotoCallback() {
            @Override
            public void onPhotoLoaded(Bitmap bitmap, String number) {
                if (!contactImage.getTag().equals(number)) {
                    return;
                }
                if (bitmap != null) {
                    contactImage.setImageBitmap(bitmap);
                } else {
                    contactImage.setImageResource(call.getHits());
                }
            }
        });
        if (bitmap != null) {
            holder.contactImage.setImageBitmap(bitmap);
        } else {
            holder.contactImage.setImageResource(call.getHits());
        }
    }

    private class ViewHolder {
        ImageView typeIcon;
        TextView nameView;
        TextView durationView;
        TextView timeView;
        TextView dateView;
        ImageView contactImage;
    }

}
