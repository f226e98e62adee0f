/*
 * Lets the user start and stop the FTP server and shows its state: the wifi address, port, status
 * text and the root directory path. Button taps only send a start or stop broadcast, and the
 * server's started, stopped and failed-to-start broadcasts come back to the receiver, which calls
 * updateUi. The running flag holds the state seen at the last updateUi call, and both the toggle
 * and onDestroy act on that flag.
 */
package com.lanlera.backup.swiftp.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlera.backup.calllogs.R;
import com.lanlera.backup.DebugLog;
import com.lanlera.backup.swiftp.FsService;
import com.lanlera.backup.swiftp.FtpSettings;
import com.lanlera.backup.swiftp.RequestStartStopReceiver;
import com.lanlera.calllog.BaseCallActivity;

import java.net.InetAddress;

public class FTPServerActivity extends BaseCallActivity {
    protected TextView serverView;
    protected TextView statusView;
    protected TextView pathView;
    protected Button startStopButton;

    /**
     * Cached state, not a live query; it is only as fresh as the last updateUi call.
     */
    private boolean running = false;

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.e("action received: " + intent.getAction());
            updateUi();
            if (intent.getAction().equals(FsService.ACTION_FAILEDTOSTART))
                Toast.makeText(FTPServerActivity.this.context, R.string.failed_to_start, Toast.LENGTH_LONG).show();
        }
    };

    private void updateUi() {
        if (FsService.isRunning()) {
            InetAddress address = FsService.getWifiIp();
            // With the server running but no wifi address, the views are left as they were, yet
            // running becomes false, so the next tap sends a start request.
            if (address == null) {
                DebugLog.e("Unable to retrieve wifi ip address");
                running = false;
                return;
            }
            String url = "ftp://" + address.getHostAddress() + ":" + FtpSettings.getPortNumber();
            serverView.setText(url);
            serverView.setVisibility(View.VISIBLE);
            startStopButton.setText(R.string.stop);
            statusView.setText(R.string.running);
            running = true;
        } else {
            serverView.setVisibility(View.INVISIBLE);
            startStopButton.setText(R.string.start);
            statusView.setText(R.string.not_running);
            running = false;
        }
    }

    protected void toggleServer() {
        // The choice rests on the cached flag, not on FsService.isRunning().
        Intent serverService = !running ? new Intent(RequestStartStopReceiver.ACTION_START_FTPSERVER)
                : new Intent(RequestStartStopReceiver.ACTION_STOP_FTPSERVER);
        sendBroadcast(serverService);
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ftp_server_activity);

        // Set up the server toggle
        startStopButton = findViewById(R.id.btnStartStop);
        serverView = findViewById(R.id.tvServer);
        statusView = findViewById(R.id.tvStatus);
        pathView = findViewById(R.id.tvPath);
        pathView.setText(FtpSettings.getRootDirPath());
        startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleServer();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The stop request is sent only if the last UI update saw the server running.
        if (running) {
            sendBroadcast(new Intent(RequestStartStopReceiver.ACTION_STOP_FTPSERVER));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so broadcasts arrive only while the activity is
        // in the foreground.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // State changes that happened while paused were missed by the receiver, so the UI is
        // refreshed before it is registered again.
        updateUi();
        IntentFilter filter = new IntentFilter();
        filter.addAction(FsService.ACTION_STARTED);
        filter.addAction(FsService.ACTION_STOPPED);
        filter.addAction(FsService.ACTION_FAILEDTOSTART);
        registerReceiver(receiver, filter);
    }
}
