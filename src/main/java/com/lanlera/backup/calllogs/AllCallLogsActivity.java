/*
 * Reads call-log entries from a backup file and shows them as a list of conversations that the
 * user can open, dial or print. onCreate builds the file reference from the "filename" extra and
 * starts LoadCallLogsTask, which parses the file on a worker thread and publishes each entry to
 * the UI thread. There each entry is added to the static allCallLogs list and passed, with the
 * conversations map, to the helper's groupByNumber, and then the adapter refreshes. A Handler puts
 * up the waiting dialog before the load and removes it in onPostExecute. LogDetailsActivity later
 * filters allCallLogs, so it depends on this load.
 */
package com.lanlera.backup.calllogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.lanlera.backup.calllogs.CallLogHelper.CallLogCallback;
import com.lanlera.backup.calllogs.CallLogHelper.CallLogEntry;
import com.lanlera.backup.calllogs.CallLogHelper.CallLogGroup;
import com.lanlera.backup.print.CallLogPrinter;
import com.lanlera.calllog.BaseCallActivity;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class AllCallLogsActivity extends BaseCallActivity implements OnItemClickListener
{
    /**
     * Static, and shared with LogDetailsActivity and the print action. Each load clears it first,
     * so a new instance of this activity replaces what an earlier one loaded.
     */
    public static ArrayList<CallLogEntry> allCallLogs = new ArrayList<>();
    private ListView listView;
    private ConversationAdapter adapter;
    private CallLogHelper callLogReader;
    /**
     * Keeps insertion order, so conversations appear in the order their keys were first added.
     */
    private LinkedHashMap<String, CallLogGroup> conversations
            = new LinkedHashMap<String, CallLogGroup>();
    private LoadCallLogsTask loadTask;
    private DocumentFile logDocument;

    /**
     * Message 0 shows the waiting dialog and message 1 removes it; other codes are ignored. It is
     * built without a Looper argument, so it binds to the thread that constructs the activity.
     */
    protected final  Handler uiHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case 0:
                    showDialog(R.string.waiting);
                    break;
                case 1:
                    removeDialog(R.string.waiting);
                    break;
            }
        }
    };

    private void loadCallLogs()
    {
        // The dialog goes up before the list is cleared and the task starts, so it covers the
        // whole load.
        uiHandler.sendEmptyMessage(0);
        allCallLogs.clear();
        loadTask = new LoadCallLogsTask();
        loadTask.execute(logDocument);
    }

    /**
     * Initialize the look and layout of the activity.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conversation_list);
        setTitle(R.string.calllogs_select_number);
        callLogReader = CallLogHelper.getInstance(this);
        listView = findViewById(android.R.id.list);
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            // Without extras logDocument stays null; the task then throws inside its try block and
            // the user sees the read-failed toast.
            logDocument = DocumentFile.fromFile(new File(bundle.getString("filename")));
        }
        listView.setCacheColorHint(0);
        listView.setOnItemClickListener(this);
        listView.setOnCreateContextMenuListener(contextMenuListener);
        // The adapter holds the conversations map by reference, so groups added later show after
        // each notifyDataSetChanged.
        adapter = new ConversationAdapter(this, conversations);
        listView.setAdapter(adapter);
        loadCallLogs();
    }

    private final OnCreateContextMenuListener contextMenuListener = new OnCreateContextMenuListener()
    {
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
        {
            AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
            // getItemAtPosition goes through the adapter's getItem, which looks the group up in
            // the adapter's key snapshot.
            CallLogGroup conversation = (CallLogGroup) listView.getItemAtPosition(info.position);
            // Item id 1 is the one onContextItemSelected handles. The label falls back to the
            // number when the name is empty.
            menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.call) + " " +
                (TextUtils.isEmpty(conversation.name) ? conversation.number : conversation.name));
        }
    };

    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

        if (item.getItemId() == 1)
        {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            CallLogGroup conversation = (CallLogGroup) listView.getItemAtPosition(info.position);
            // ACTION_DIAL only opens the dialer with the number filled in; it does not place the
            // call.
            intent.setData(Uri.parse("tel:"+conversation.number));
            startActivity(intent);
        }
        // Returns true for every item, including ids other than 1.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            // The dialog id is the string resource id itself, matching the showDialog and
            // removeDialog calls in uiHandler.
            case R.string.waiting:

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.waiting));
                progressDialog.setButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        // cancel(true) also interrupts the worker thread, and onEntry drops any
                        // entry that arrives after cancellation.
                        if(loadTask != null)
                            loadTask.cancel(true);
                    }
                });
                return progressDialog;
        }
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id)
    {
        // The "number" and "name" extras are the keys LogDetailsActivity reads.
        CallLogGroup conversation = (CallLogGroup) listView.getItemAtPosition(position);
        Intent intent = new Intent(this, LogDetailsActivity.class);
        intent.putExtra("number", conversation.number);
        intent.putExtra("name", conversation.name);
        startActivity(intent);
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
                // Prints every loaded entry, not one conversation.
                CallLogPrinter printer = new CallLogPrinter(this, allCallLogs);
                printer.startPrint(getString(R.string.app_calllog));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class LoadCallLogsTask extends AsyncTask<DocumentFile, CallLogEntry, Void>
    {
        /**
         * Set on the worker thread in doInBackground and read in onPostExecute, which AsyncTask
         * runs only after doInBackground returns.
         */
        private boolean failed;
        private CallLogCallback listener = new CallLogCallback()
        {
            public void onFinished() { }

            public void onEntry(CallLogEntry entry)
            {
                // Checked for each entry, so nothing more is published once the task is cancelled.
                if(isCancelled())
                    return;
                // allCallLogs is filled on the UI thread, in onProgressUpdate, where it is read.
                publishProgress(entry);
            }
        };

        @Override
        protected Void doInBackground(DocumentFile... args) {
            DocumentFile logDoc = args[0];
            try
            {
                InputStream is = getContentResolver().openInputStream(logDoc.getUri());
                // Entries arrive through listener.onEntry while parseXml runs on this worker
                // thread.
                callLogReader.parseXml(is, listener);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                // On failure the task still returns, so onPostExecute removes the dialog and
                // tells the user.
                failed = true;
                listener.onFinished();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            uiHandler.sendEmptyMessage(1);
            // This last refresh also runs when no entry was published at all.
            adapter.notifyDataSetChanged();
            if (failed)
                Toast.makeText(AllCallLogsActivity.this, R.string.calllogs_read_failed, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onProgressUpdate(CallLogEntry... values) {
            // Only the first value is read, because onEntry publishes one entry per call.
            CallLogEntry entry = values[0];
            allCallLogs.add(entry);
            // The helper gets the same map the adapter reads; the refresh below rebuilds the
            // adapter's key snapshot.
            callLogReader.groupByNumber(conversations, entry);
            adapter.notifyDataSetChanged();
        }
    }

    public class ConversationAdapter extends BaseAdapter
    {
        private LinkedHashMap<String, CallLogGroup> conversationList;
        /**
         * Holds the map's keys in iteration order, so position n maps to keys[n]. It must be
         * rebuilt whenever the map changes, which notifyDataSetChanged does.
         */
        private String[] keys;
        private LayoutInflater inflater;

        public ConversationAdapter(Context context, LinkedHashMap<String, CallLogGroup> conversations)
        {
            this.inflater = LayoutInflater.from(context);
            this.conversationList = conversations;
            this.keys = conversations.keySet().toArray(new String[conversations.size()]);
        }

        @Override
        public int getCount()
        {
            // The size comes from the live map, while getItem uses keys; the two agree once
            // notifyDataSetChanged has rebuilt the snapshot.
            return conversationList.size();
        }

        @Override
        public Object getItem(int arg0)
        {
            return conversationList.get(keys[arg0]);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ConversationHolder holder;
            // Reuses recycled rows. The holder kept as the view tag avoids repeated findViewById
            // calls.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.calllog_conversation_row, null);
                holder = new ConversationHolder();

                holder.name = convertView.findViewById(R.id.conversation_name);
                holder.number = convertView.findViewById(R.id.conversation_number);
                holder.count = convertView.findViewById(R.id.conversation_items);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ConversationHolder) convertView.getTag();
            }
            convertView.setId(position);
            holder.name.setText(conversationList.get(keys[position]).name);
            holder.number.setText(conversationList.get(keys[position]).number);
            // Prefixing "" turns count into text; an int passed to setText would be read as a
            // resource id.
            holder.count.setText(""+conversationList.get(keys[position]).count);

            return convertView;
        }

        public void notifyDataSetChanged()
        {
            // Rebuilt before calling super, so the ListView's redraw sees keys that match the map.
            keys = conversationList.keySet().toArray(new String[conversationList.size()]);
            super.notifyDataSetChanged();
        }

        private class ConversationHolder
        {
            TextView name;
            TextView number;
            TextView count;
        }
    }
}
