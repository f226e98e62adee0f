package com.lanlera.calllog;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lanlera.backup.calllogs.CallLogsFragment;
import com.lanlera.backup.calllogs.R;
import com.lanlera.backup.swiftp.gui.FTPServerActivity;
import com.lanlera.callblocker.ui.activity.BlockedCallsFragment;
import com.lanlera.callblocker.ui.activity.CallBlockerFragment;

/**
 * The main screen: shows the call log backup, the call blocker or the blocked calls, one at a
 * time, and opens the FTP server.
 */
public class SplashActivity extends BaseCallActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        findViewById(R.id.tabCallLogs).setOnClickListener(this);
        findViewById(R.id.tabBlocker).setOnClickListener(this);
        findViewById(R.id.tabBlocked).setOnClickListener(this);
        findViewById(R.id.btnFtp).setOnClickListener(this);
        // After recreation the fragment manager restores the fragment that was showing. Replacing
        // it here would always reset the screen to the call log backup.
        if (savedInstanceState == null) {
            show(new CallLogsFragment());
        }
        // The call blocker needs these: phone state broadcasts, ending calls, calling back, and the
        // call log and contacts that its receiver checks.
        String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS};
        // One missing permission is enough to ask for the whole set, and the request is made only
        // once.
        for (String permission : permissions) {
            if (!hasPermission(this, permission)) {
                askPermissions(permissions);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tabCallLogs) {
            show(new CallLogsFragment());
        } else if (id == R.id.tabBlocker) {
            show(new CallBlockerFragment());
        } else if (id == R.id.tabBlocked) {
            show(new BlockedCallsFragment());
        } else if (id == R.id.btnFtp) {
            startActivity(new Intent(this, FTPServerActivity.class));
        }
    }

    private void show(Fragment fragment) {
        // Each tab click builds a new fragment. Replace drops whatever is in R.id.content, so only
        // one screen shows at a time.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }
}
