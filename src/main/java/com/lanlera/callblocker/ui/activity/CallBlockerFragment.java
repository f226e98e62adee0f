/*
 * Drives the call-blocker settings screen. It shows blacklist and whitelist counts, the current
 * block model and the anonymous-call checkbox, and opens `BlackListActivity` for either list.
 * Counts come from `BlockManager.countRows`, using type 1 for the blacklist and 0 for the
 * whitelist, and are refreshed in `onResume` and on each `CallAddedEvent`. Choosing a block model
 * saves it in `BlockerPrefs`, updates the label and shows the notification again. `onViewCreated`
 * sets `database` and the count views before registering with EventBus.
 */
package com.lanlera.callblocker.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanlera.backup.calllogs.R;
import com.lanlera.callblocker.BlockerLabels;
import com.lanlera.callblocker.BlockerPrefs;
import com.lanlera.callblocker.NotificationHelper;
import com.lanlera.callblocker.helper.BlockManager;
import com.lanlera.calllog.BaseFragment;
import com.lanlera.calllog.CallAddedEvent;
import com.lanlera.calllog.CallStateTracker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallBlockerFragment extends BaseFragment {
    private View blackListView;
    private TextView blackCountText;
    private View blockModelView;
    private View whiteListView;
    private TextView whiteCountText;
    private TextView modelText;
    private BlockManager database;

    private void showBlockModelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.block_model);
        builder.setNegativeButton(R.string.cancel, null);
        // The stored block model is passed as the checked index, so stored values are positions in
        // `block_model_list`. The chosen index `i` is saved as-is.
        builder.setSingleChoiceItems(R.array.block_model_list, BlockerPrefs.getInstance(this.context).getBlockModel(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // A tap saves the choice at once, since the dialog has only a cancel button and no
                // confirm step.
                dialogInterface.dismiss();
                BlockerPrefs.getInstance(CallBlockerFragment.this.context).setBlockModel(i);
                CallBlockerFragment.this.modelText.setText(BlockerLabels.getBlockModelName(CallBlockerFragment.this.context));
                NotificationHelper.showNotification(CallBlockerFragment.this.context);
            }
        });
        builder.show();
    }

    public void refreshCounts() {
        // Type 1 counts the blacklist and 0 the whitelist. For example, 3 blacklist rows give the
        // label text followed by " (3) ".
        int blackCount = this.database.countRows(1);
        int whiteCount = this.database.countRows(0);
        this.blackCountText.setText(getString(R.string.black_list) + " (" + blackCount + ") ");
        this.whiteCountText.setText(getString(R.string.white_list) + " (" + whiteCount + ") ");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.activity_call_blocker, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallAddedEvent callAddedEvent) {
        refreshCounts();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshCounts();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onCreate(bundle);
        CallStateTracker.getInstance(this.context).setState(CallStateTracker.STATE_CALL_BLOCKER);
        this.database = BlockManager.getInstance(this.context);
        this.blackListView = view.findViewById(R.id.blackList);
        this.blackListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The `list_type` extra uses the same codes as `countRows`: 1 opens the blacklist
                // and 0 the whitelist.
                CallBlockerFragment.this.startActivity(new Intent(CallBlockerFragment.this.context, BlackListActivity.class).putExtra("list_type", 1));
            }
        });
        this.whiteListView = view.findViewById(R.id.whiteList);
        this.whiteListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallBlockerFragment.this.startActivity(new Intent(CallBlockerFragment.this.context, BlackListActivity.class).putExtra("list_type", 0));
            }
        });
        this.blockModelView = view.findViewById(R.id.blockModel);
        this.blockModelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallBlockerFragment.this.showBlockModelDialog();
            }
        });
        this.modelText = view.findViewById(R.id.tvModel);
        this.modelText.setText(BlockerLabels.getBlockModelName(this.context));
        this.blackCountText = view.findViewById(R.id.tvBlack);
        this.whiteCountText = view.findViewById(R.id.tvWhite);
        // Registered after `database` and the count views are set, because a `CallAddedEvent`
        // calls `refreshCounts`, which uses them. This pairs with the `unregister` in
        // `onDestroyView`.
        EventBus.getDefault().register(this);
        CheckBox checkBox = view.findViewById(R.id.checkBoxAnony);
        // The saved value is applied before the listener is attached, so loading it does not write
        // it back to `BlockerPrefs`.
        checkBox.setChecked(BlockerPrefs.getInstance(this.context).isBlockAnonymous());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                BlockerPrefs.getInstance(CallBlockerFragment.this.context).setBlockAnonymous(isChecked);
            }
        });
        loadBannerAd(view, "ca-app-pub-0000000000000000/0000000002");
    }
}
