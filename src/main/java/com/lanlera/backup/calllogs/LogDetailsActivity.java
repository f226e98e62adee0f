/*
 * Shows the calls for one number, taken from AllCallLogsActivity.allCallLogs, with buttons to dial
 * or text that number and a menu action to print the list. onCreate reads the "number" and "name"
 * extras, filters the shared list with the helper's filterByNumber and binds the result to
 * CallLogAdapter. The list has content only if AllCallLogsActivity has already loaded the shared
 * list in this process.
 */
package com.lanlera.backup.calllogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlera.backup.calllogs.CallLogHelper.CallLogEntry;
import com.lanlera.backup.print.CallLogPrinter;
import com.lanlera.calllog.BaseCallActivity;

import java.util.ArrayList;
import java.util.Date;

public class LogDetailsActivity extends BaseCallActivity implements OnClickListener
{
    private String number;
    private String contactName;
    private ListView listView;
    private CallLogAdapter adapter;
    private ArrayList<CallLogEntry> calls;

    @Override
    public void onClick(View view)
    {
        // Chooses by view id between the two buttons registered in onCreate.
        int id = view.getId();
        if(id == R.id.call){
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL opens the dialer with the number filled in, without placing the call.
            intent.setData(Uri.parse("tel:" + number));
            startActivity(intent);
        }else if(id == R.id.sendSms){
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            // The smsto: URI opens a messaging app with this number as the recipient.
            intent.setData(Uri.parse("smsto:" + number));
            startActivity(intent);
        }
    }


    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calllog_details);
        Button call = this.findViewById(R.id.call);
        Button sms = this.findViewById(R.id.sendSms);
        call.setOnClickListener(this);
        sms.setOnClickListener(this);

        listView = findViewById(android.R.id.list);
        TextView nameTextView = findViewById(R.id.nameTV);
        TextView numberTextView = findViewById(R.id.numberTV);

        CallLogHelper converter = CallLogHelper.getInstance(this);

        Bundle bundle = this.getIntent().getExtras();
        // With no extras nothing is filtered, no adapter is set and calls stays null.
        if(bundle != null){
            number = bundle.getString("number");
            numberTextView.setText(number);
            contactName = bundle.getString("name");
            nameTextView.setText(contactName);

            // The result is kept in calls, which both the adapter and the print action use.
            calls = converter.filterByNumber(AllCallLogsActivity.allCallLogs, number);
            adapter = new CallLogAdapter(this, calls);
            listView.setAdapter(adapter);
            // Example: name "Home" and number "555" give the title "Home<555>".
            setTitle(contactName + "<" + number +">");
        }
        listView.setCacheColorHint(0);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.print_menu, menu);
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_print:
                CallLogPrinter printer = new CallLogPrinter(this, calls);
                // Job name: the number alone when the name is empty, e.g. "555"; otherwise name
                // and number joined by an underscore, e.g. "Home_555".
                printer.startPrint(TextUtils.isEmpty(contactName) ? number : contactName + "_" + number);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public class CallLogAdapter extends BaseAdapter
    {
        /**
         * Held by reference: the same list onCreate stored in calls.
         */
        private ArrayList<CallLogEntry> entries;
        private LayoutInflater inflater;

        public CallLogAdapter(Context context, ArrayList<CallLogEntry> entries)
        {
            this.inflater = LayoutInflater.from(context);
            this.entries = entries;
        }

        @Override
        public int getCount()
        {
            return entries.size();
        }

        @Override
        public Object getItem(int arg0)
        {
            return entries.get(arg0);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            CallLogHolder holder;
            // Reuses recycled rows. The holder kept as the view tag avoids repeated findViewById
            // calls.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.calllog_item, null);
                holder = new CallLogHolder();

                holder.numberView = convertView.findViewById(R.id.numberTV);
                holder.dateView = convertView.findViewById(R.id.dateTV);
                holder.durationView = convertView.findViewById(R.id.durationTV);
                holder.typeIcon = convertView.findViewById(R.id.logTypeImage);
                convertView.setTag(holder);
            }
            else
            {
                holder = (CallLogHolder)convertView.getTag();
            }
            convertView.setId(position);

            holder.numberView.setText(entries.get(position).number);
            // date goes to Date(long) as milliseconds since the epoch and is shown in the device
            // locale.
            holder.dateView.setText(new Date(entries.get(position).date).toLocaleString());
            // The raw duration is turned into display text by CallLogFormatter.formatDuration.
            holder.durationView.setText(CallLogFormatter.formatDuration(entries.get(position).duration));
            int icon ;
            // Missed and incoming calls get their own icons; outgoing and any other type value
            // fall through to the dialled icon.
            switch (entries.get(position).type)
            {
                case CallLog.Calls.MISSED_TYPE:
                    icon = R.drawable.call_missed_voicecall;
                    break;
                case CallLog.Calls.INCOMING_TYPE:
                    icon = R.drawable.call_received_voicecall;
                    break;
                case CallLog.Calls.OUTGOING_TYPE:
                default:
                    icon = R.drawable.call_dialled_voicecall;
            }
            holder.typeIcon.setImageResource(icon);
            return convertView;
        }


        private class CallLogHolder
        {
            TextView numberView;
            TextView durationView;
            TextView dateView;
            ImageView typeIcon;
        }
    }

}
