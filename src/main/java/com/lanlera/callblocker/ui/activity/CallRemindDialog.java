/*
 * Shows a small dialog-style activity after a call, built from intent extras. It switches the call
 * state tracker to remind mode and clears the notification listener. It then shows the name, or
 * the number when there is no name, along with the call time. Type 3 is shown as missed with its
 * ringing duration and no add button. Type 1 is shown as rejected, and its add button puts the
 * number on the block list and opens BlackListActivity. The close button and the back key both
 * cancel the call notification before the dialog closes.
 */
package com.lanlera.callblocker.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlera.backup.calllogs.R;
import com.lanlera.callblocker.db.model.BlackWhiteListModel;
import com.lanlera.callblocker.helper.BlockManager;
import com.lanlera.callblocker.util.CallTimeFormatter;
import com.lanlera.calllog.BaseCallActivity;
import com.lanlera.calllog.CallAddedEvent;
import com.lanlera.calllog.CallNotificationManager;
import com.lanlera.calllog.CallStateTracker;

import org.greenrobot.eventbus.EventBus;

public class CallRemindDialog extends BaseCallActivity {
    /**
     * Must run after setContentView, because it looks up imgClose in the inflated layout.
     */
    private void setupViews() {

        adjustDialogSize();
        //keep the dialog open when touching outside of it
        setFinishOnTouchOutside(false);

        findViewById(R.id.imgClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallNotificationManager.getInstance(context).cancel();
                finish();
            }
        });
    }

    /**
     * Sets the window width to four fifths of the display width and wraps the height. A
     * 1080-pixel-wide display, for example, gives a width of 864.
     */
    private void adjustDialogSize() {

        Display d = getWindow().getWindowManager().getDefaultDisplay();

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = d.getWidth() * 4 / 5;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onBackPressed() {
        // Back cancels the notification the same way the close button does.
        CallNotificationManager.getInstance(context).cancel();
        super.onBackPressed();
    }

    @Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The no-title feature must be requested before setContentView. Android rejects the request
    // once content has been set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.call_remind_dialog);
    // Switching to remind mode and clearing the listener both happen before any views are filled
    // in.
    CallStateTracker.getInstance(context).setMode(CallStateTracker.MODE_REMIND);
    CallNotificationManager.getInstance(context).setListener(null);
    String number = getIntent().getStringExtra("number");
    String name = getIntent().getStringExtra("name");
    // Missing extras default to 0. A type of 0 matches neither branch below, so only the number
    // and time are set.
    long ringingTime = getIntent().getLongExtra("ringingTime",0);
    int ringDuration = getIntent().getIntExtra("ringDuration",0);
    int type = getIntent().getIntExtra("type",0);
setupViews();
    TextView tvNumber = findViewById(R.id.tvNumber);
    if(!TextUtils.isEmpty(name)) {
        tvNumber.setText(name);
    } else {
        tvNumber.setText(number);
    }
        Button btnAdd = findViewById(R.id.btnAdd);
    // Type 3 is the missed case, and no add button is offered there.
    if(type == 3) {
        ((TextView)findViewById(R.id.tvType)).setText(R.string.missed_call);
        ((TextView)findViewById(R.id.tvRinging)).setText(getString(R.string.ringing_duration,ringDuration));
        ((ImageView)findViewById(R.id.imgType)).setImageResource(R.drawable.ic_phone_missed_red_24dp);
        btnAdd.setVisibility(View.GONE);
    } else if(type == 1){
        ((TextView)findViewById(R.id.tvType)).setText(R.string.rejected_call);
        ((ImageView)findViewById(R.id.imgType)).setImageResource(R.drawable.ic_call_end_24dp);
        btnAdd.setVisibility(View.VISIBLE);
        // Only the rejected case gets the add handler. It builds a list entry of type 1 for the
        // number.
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    BlackWhiteListModel model = new BlackWhiteListModel();
                    model.setNumber(number);
                    model.setType(1);
                    // If addToList returns false, nothing happens: no toast is shown and the
                    // dialog stays open.
                    if (BlockManager.getInstance(context).addToList(model)) {
                        EventBus.getDefault().post(new CallAddedEvent());
                        Toast.makeText(context, R.string.add_black_list_successfully, Toast.LENGTH_SHORT).show();
                        CallNotificationManager.getInstance(context).cancel();

                            // The notification is cancelled before the list activity opens and
                            // this dialog finishes.
                            startActivity(new Intent(context, BlackListActivity.class));
                            finish();
                    }
                } catch (Exception e) {
                    // Any failure while adding is logged and reported with a generic error toast,
                    // and the dialog stays open.
                    e.printStackTrace();
                    Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    ((TextView)findViewById(R.id.tvTime)).setText(getString(R.string.call_time, CallTimeFormatter.formatDateTime(ringingTime)));
}

@Override
public void onDetachedFromWindow() {
	super.onDetachedFromWindow();
}
}
