/*
 * Lists blocked-call records read from `BlockManager` and offers actions on each one.
 * `loadBlockedCalls` starts a background `LoadBlockedCallsTask` that fills `blockedCalls`; its
 * `onPostExecute` then either builds a new adapter or shows the empty view, and the `loadTask`
 * field lets only one load run at a time. Tapping a row calls `showCallOptions`, which marks an
 * unread record as read and opens a dialog to dial, text, delete or blacklist the number.
 * Blacklisting goes through `showAddDialog` and `addToBlackList`, which posts a `CallAddedEvent`,
 * while each `BlockedCallEvent` received triggers a reload. EventBus registration is made in
 * `onViewCreated` and undone in `onDestroyView`.
 */
package com.lanlera.callblocker.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlera.backup.calllogs.R;
import com.lanlera.backup.calllogs.CallLogFormatter;
import com.lanlera.callblocker.BlockerPrefs;
import com.lanlera.callblocker.NotificationHelper;
import com.lanlera.callblocker.PhoneNumbers;
import com.lanlera.callblocker.db.model.BlackWhiteListModel;
import com.lanlera.callblocker.db.model.CallRecord;
import com.lanlera.callblocker.helper.BlockManager;
import com.lanlera.callblocker.helper.CallUtils;
import com.lanlera.callblocker.util.CallTimeFormatter;
import com.lanlera.calllog.BaseFragment;
import com.lanlera.calllog.BlockedCallEvent;
import com.lanlera.calllog.CallAddedEvent;
import com.lanlera.calllog.CallStateTracker;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BlockedCallsFragment extends BaseFragment {
    private BlockedCallsAdapter adapter;
    /**
     * Written by the background task and read on the main thread in `onPostExecute`. It stays null
     * until a load succeeds.
     */
    private List<CallRecord> blockedCalls;
    /**
     * Set in `onAttach`, which runs before `onViewCreated` starts the first load and before any
     * tap can reach `showCallOptions`.
     */
    private BlockManager database;
    /**
     * The options dialog most recently built by `showCallOptions`. Its click handlers dismiss it
     * through this field.
     */
    private Dialog dialog;
    private TextView emptyView;
    private ListView listView;
    /**
     * Non-null while a load is running. `loadBlockedCalls` checks it, and `onPostExecute` clears
     * it on both of its paths.
     */
    private LoadBlockedCallsTask loadTask;
    /**
     * Name field of the latest add-to-blacklist dialog. Its OK handlers read it when pressed,
     * after `showAddDialog` has returned.
     */
    private EditText nameEdit;
    /**
     * The position indexes the list of the adapter that shows the rows.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            BlockedCallsFragment.this.showCallOptions(position);
        }
    };

    /**
     * Shows one row per call record: a read-state icon, the name or number, the formatted
     * duration, and the time and date taken from the same timestamp.
     */
    private class BlockedCallsAdapter extends BaseAdapter {
        private List<CallRecord> calls;
        private Context context;

        private class CallLogViewHolder {
            TextView addressText;
            TextView dateText;
            ImageView readTypeIcon;
            TextView timeText;
            TextView nameText;

            private CallLogViewHolder() {
            }
        }

        public BlockedCallsAdapter(Context context, List<CallRecord> list) {
            this.context = context;
            this.calls = list;
            BlockManager.getInstance(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            CallLogViewHolder holder;
            // A row is inflated only when there is no recycled view. The holder kept in the tag
            // saves the five `findViewById` lookups on reuse.
            if (view == null) {
                view = LayoutInflater.from(this.context).inflate(R.layout.block_calllog_item, null);
                holder = new CallLogViewHolder();
                holder.readTypeIcon = view.findViewById(R.id.imgReadType);
                holder.nameText = view.findViewById(R.id.tvName);
                holder.addressText = view.findViewById(R.id.tvAddress);
                holder.timeText = view.findViewById(R.id.tvTime);
                holder.dateText = view.findViewById(R.id.tvDate);
                view.setTag(holder);
            } else {
                holder = (CallLogViewHolder) view.getTag();
            }
            CallRecord callRecord = this.calls.get(position);
            // Rows with state 0 get the visible icon. `showCallOptions` changes state 0 to 1 when
            // the row is tapped, which hides it on the next redraw.
            setReadIconVisibility(holder.readTypeIcon, callRecord.getState());
            if (!TextUtils.isEmpty(callRecord.getName())) {
                holder.nameText.setText(callRecord.getName());
            } else {
                holder.nameText.setText(callRecord.getNumber());
            }
            // The view named `addressText` holds the formatted call duration in this list, not a
            // number or address.
            holder.addressText.setText(CallLogFormatter.formatDuration(callRecord.getDuration()));
            holder.timeText.setText(CallTimeFormatter.formatTime(callRecord.getTimestamp()));
            holder.dateText.setText(CallTimeFormatter.formatDate(this.context, callRecord.getTimestamp()));
            return view;
        }

        /**
         * State 0 shows the icon. Any other state uses INVISIBLE, which keeps the icon's space so
         * rows stay aligned.
         */
        private void setReadIconVisibility(ImageView imageView, int state) {
            if (state == 0) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getCount() {
            return this.calls.size();
        }

        @Override
        public Object getItem(int position) {
            return this.calls.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so it is only meaningful for the list the adapter was built
            // with.
            return position;
        }
    }

    /**
     * The database read runs in `doInBackground` off the main thread, and the views are updated in
     * `onPostExecute`, which `AsyncTask` runs on the main thread.
     */
    private class LoadBlockedCallsTask extends AsyncTask<Object, Object, Object> {
        private LoadBlockedCallsTask() {
        }

        @Override
        protected Object doInBackground(Object... objArr) {
            try {
                // If the read throws, `blockedCalls` keeps its earlier value. `onPostExecute` then
                // shows the previous list again, or the empty view if no load has succeeded yet.
                BlockedCallsFragment.this.blockedCalls = BlockedCallsFragment.this.database.loadCallRecords();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is not used by `onPostExecute`, which reads the `blockedCalls` field
            // instead.
            return objArr;
        }

        @Override
        protected void onPostExecute(Object obj) {
            super.onPostExecute(obj);
            // The fragment may have been detached while loading ran; its views must not be touched
            // then, but the task is cleared so that a later load can start.
            if (BlockedCallsFragment.this.getActivity() == null) {
                BlockedCallsFragment.this.loadTask = null;
                return;
            }
            // A null or empty list shows the empty view.
            if (BlockedCallsFragment.this.blockedCalls != null && !BlockedCallsFragment.this.blockedCalls.isEmpty()) {
                // Each successful load builds a new adapter over the newly loaded list instead of
                // notifying the old one.
                BlockedCallsFragment.this.adapter = new BlockedCallsAdapter(BlockedCallsFragment.this.context, BlockedCallsFragment.this.blockedCalls);
                BlockedCallsFragment.this.listView.setVisibility(View.VISIBLE);
                BlockedCallsFragment.this.listView.setAdapter(BlockedCallsFragment.this.adapter);
                BlockedCallsFragment.this.emptyView.setVisibility(View.GONE);
            } else {
                BlockedCallsFragment.this.listView.setVisibility(View.GONE);
                BlockedCallsFragment.this.emptyView.setVisibility(View.VISIBLE);
            }
            // Calls to loadBlockedCalls during a running load are dropped, not queued.
            BlockedCallsFragment.this.loadTask = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * position indexes the list the adapter currently shows, which a running reload has not
     * replaced yet.
     */
    private void showCallOptions(int position) {
        // The record is taken from the adapter, so later changes to it affect the row objects that
        // the adapter draws.
        final CallRecord callRecord = (CallRecord) this.adapter.getItem(position);
        long id = callRecord.getId();
        // Opening a record counts as reading it. State 0 becomes 1 both in the database and on the
        // in-memory record, so the icon hides after the `notifyDataSetChanged` below without a
        // reload.
        if (callRecord.getState() == 0) {
            this.database.updateCallState(1, id);
            callRecord.setState(1);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(TextUtils.isEmpty(callRecord.getName()) ? callRecord.getNumber() : callRecord.getName());
        View dialogView = LayoutInflater.from(this.context).inflate(R.layout.blocked_call_list_dialog, null);
        TextView callText = dialogView.findViewById(R.id.tvCall);
        TextView addBlackText = dialogView.findViewById(R.id.tvAddBlack);
        TextView deleteText = dialogView.findViewById(R.id.tvDelete);
        TextView sendSmsText = dialogView.findViewById(R.id.tvSendSMS);
        // The add-to-blacklist action is hidden when the number is already on the blacklist, so
        // only the remaining actions are offered.
        if (this.database.isBlacklisted(callRecord.getNumber())) {
            addBlackText.setVisibility(View.GONE);
        }
        callText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallUtils.dialNumber(callRecord.getNumber(), BlockedCallsFragment.this.getActivity());
                BlockedCallsFragment.this.dialog.dismiss();
            }
        });
        addBlackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add dialog opens before this one is dismissed. `showAddDialog` never
                // reassigns `dialog`, so the field still points at the options dialog here.
                BlockedCallsFragment.this.showAddDialog(callRecord);
                BlockedCallsFragment.this.dialog.dismiss();
            }
        });
        sendSmsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first attempt is an SMS intent addressed through an `smsto:` URI. When no
                // app resolves it, the code falls back to `ACTION_VIEW` with the SMS directory
                // MIME type and the number in the "address" extra. Unlike the other actions, this
                // one leaves the options dialog open.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("smsto:" + callRecord.getNumber()));
                if (intent.resolveActivity(BlockedCallsFragment.this.getActivity().getPackageManager()) == null) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setType("vnd.android-dir/mms-sms");
                    intent.putExtra("address", callRecord.getNumber());
                }
                BlockedCallsFragment.this.startActivity(intent);
            }
        });
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A result of 0 or more counts as success, which reloads the list and shows a
                // toast. A negative result only dismisses the dialog.
                if (BlockedCallsFragment.this.database.deleteCallRecord(callRecord.getId()) >= 0) {
                    BlockedCallsFragment.this.loadBlockedCalls();
                    Toast.makeText(BlockedCallsFragment.this.context, R.string.delete_backup_completed, Toast.LENGTH_SHORT).show();
                }
                BlockedCallsFragment.this.dialog.dismiss();
            }
        });
        // Redraws the visible rows so that the read-state change made above shows at once.
        this.adapter.notifyDataSetChanged();
        builder.setView(dialogView);
        // Stored in the field so the click handlers above, which run later, can dismiss it.
        this.dialog = builder.create();
        this.dialog.show();
    }

    /**
     * Starts a background load unless one is already running. The current list is passed as the
     * task argument, but `doInBackground` only returns it unchanged.
     */
    public void loadBlockedCalls() {
        if (this.loadTask == null) {
            this.loadTask = new LoadBlockedCallsTask();
            try {
                this.loadTask.execute(new Object[]{this.blockedCalls});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // The views are bound before the first load so that `onPostExecute` finds `listView` and
        // `emptyView` set.
        initViews(view);
        loadBlockedCalls();
        // Registered here so that `onMessageEvent` receives events. This pairs with the
        // `unregister` in `onDestroyView`.
        EventBus.getDefault().register(this);
        loadBannerAd(view, "ca-app-pub-0000000000000000/0000000001");
        // Records the block-history screen as the current state in `CallStateTracker`.
        CallStateTracker.getInstance(this.context).setState(CallStateTracker.STATE_BLOCK_HISTORY);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.database = BlockManager.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.call_block_history, viewGroup, false);
    }

    private void initViews(View view) {
        this.listView = view.findViewById(R.id.listView);
        this.listView.setOnItemClickListener(this.itemClickListener);
        this.emptyView = view.findViewById(R.id.tvEmpty);
        // On API levels 26 and 27 (O and O_MR1) the empty view shows a different message.
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt == Build.VERSION_CODES.O || sdkInt == Build.VERSION_CODES.O_MR1) {
            this.emptyView.setText(R.string.android_o_remind);
        }
    }

    /**
     * Builds an entry with type 1, the value `CallBlockerFragment` counts as the blacklist,
     * reusing the call record's number and id. On success it posts `CallAddedEvent` so subscribers
     * such as `CallBlockerFragment` refresh their counts, then shows a toast. Any exception yields
     * false with no toast.
     */
    private boolean addToBlackList(CallRecord callRecord, String name) {
        boolean added = false;
        try {
            BlackWhiteListModel blackWhiteListModel = new BlackWhiteListModel();
            blackWhiteListModel.setNumber(callRecord.getNumber());
            blackWhiteListModel.setId(callRecord.getId());
            blackWhiteListModel.setName(name);
            blackWhiteListModel.setType(1);
            added = this.database.addToList(blackWhiteListModel);
            if (added) {
                EventBus.getDefault().post(new CallAddedEvent());
                Toast.makeText(this.context, R.string.add_black_list_successfully, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            added = false;
        }
        return added;
    }

    /**
     * Opens an editable dialog prefilled with the record's name (or empty) and its number. On OK,
     * a whitelisted number needs a second confirmation, which calls `deleteNumber` before adding
     * it with type 1; any other number is added directly.
     */
    public void showAddDialog(final CallRecord callRecord) {
        final String recordName = !TextUtils.isEmpty(callRecord.getName()) ? callRecord.getName() : "";
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.add_black_list));
        View dialogView = LayoutInflater.from(this.context).inflate(R.layout.edit_view_layout, null);
        // Kept in a field so both OK paths, including the nested confirmation that runs after this
        // method returns, read the text typed at that moment.
        this.nameEdit = dialogView.findViewById(R.id.etName);
        this.nameEdit.setText(recordName);
        PhoneNumbers.moveCursorToEnd(this.nameEdit);
        ((EditText) dialogView.findViewById(R.id.etAddress)).setText(callRecord.getNumber());
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (BlockedCallsFragment.this.database.isWhitelisted(callRecord.getNumber())) {
                    new AlertDialog.Builder(BlockedCallsFragment.this.getActivity()).setTitle(R.string.add_black_list).setMessage(R.string.add_black_list_message).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                BlockedCallsFragment.this.database.deleteNumber(callRecord.getNumber());
                                // A name that is empty or only spaces falls back to the number.
                                // For example, "   " trims to "" and the number is stored as the
                                // name, while " Jo " is stored as "Jo".
                                String name = BlockedCallsFragment.this.nameEdit.getText().toString().trim();
                                if (TextUtils.isEmpty(name.replaceAll(" ", ""))) {
                                    name = callRecord.getNumber();
                                }
                                BlockedCallsFragment.this.addToBlackList(callRecord, name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialogInterface.dismiss();
                        }
                    }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create().show();
                } else {
                    // This is the same name fallback as in the confirmation path, used when the
                    // number is not on the whitelist.
                    String name = BlockedCallsFragment.this.nameEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(name.replaceAll(" ", ""))) {
                        name = callRecord.getNumber();
                    }
                    BlockedCallsFragment.this.addToBlackList(callRecord, name);
                }
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here matches the registration in `onViewCreated`, so the EventBus holds no
        // reference to a destroyed view hierarchy.
        EventBus.getDefault().unregister(this);
        this.database.countLogs();
        // The notification is shown again when leaving the screen unless the stored block model is
        // 4.
        if (BlockerPrefs.getInstance(this.context).getBlockModel() != 4) {
            NotificationHelper.showNotification(this.context);
        }
    }

    /**
     * Delivered on the main thread, so the reload and its `AsyncTask` start from there. An event
     * arriving while a load runs causes no extra load.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BlockedCallEvent event) {
        loadBlockedCalls();
    }
}
