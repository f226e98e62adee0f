package com.lanlera.backup.swiftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.lanlera.backup.calllogs.R;
import com.lanlera.backup.swiftp.gui.FTPServerActivity;
import com.lanlera.backup.swiftp.gui.FsNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

/** The FTP server through the app's own classes: the screen's start/stop path, and a client session. */
@RunWith(RobolectricTestRunner.class)
public class FtpServerTest {
    /**
     * Bounds both the connect and each blocking read, so a server that never answers fails the
     * test instead of hanging it.
     */
    private static final int TIMEOUT_MS = 5000;
    private Application app;
    private int port;
    /**
     * Null while no service was built; a test that destroys the service itself sets it back to
     * null so tearDown does not destroy it twice.
     */
    private ServiceController<FsService> service;
    /**
     * The control connection's reply reader and command stream, set in clientSession before send,
     * expect and transfer use them.
     */
    private BufferedReader in;
    private OutputStream out;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Port 0 lets the system choose a free port; the socket is closed at once so the server
        // can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // commit writes synchronously, so the port is stored before any service starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(FtpSettings.KEY_PORT, port).commit();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service that the start request asked for, as Android would. */
    private void runRequestedService() {
        // Idling first lets the screen or the receiver send the start request it posted.
        idle();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(FsService.class.getName(), intent.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand.
        service = Robolectric.buildService(FsService.class, intent).create().startCommand(0, 1);
        // Idles again so work the service posted to the main looper runs before the caller checks
        // the state.
        idle();
    }

    private String text(FTPServerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startAndStopFromTheScreen() throws IOException {
        FTPServerActivity activity = Robolectric.buildActivity(FTPServerActivity.class).setup().get();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.not_running), text(activity, R.id.tvStatus));
        // The screen shows the root directory from FtpSettings even before the server runs.
        assertEquals(FtpSettings.getRootDirPath(), text(activity, R.id.tvPath));

        activity.findViewById(R.id.btnStartStop).performClick();
        runRequestedService();
        assertTrue(FsService.isRunning());
        assertEquals(app.getString(R.string.running), text(activity, R.id.tvStatus));
        assertEquals("ftp://127.0.0.1:" + port, text(activity, R.id.tvServer));
        assertEquals(app.getString(R.string.stop), text(activity, R.id.btnStartStop));
        assertNotNull(shadowOf(notifications).getNotification(FsNotification.NOTIFICATION_ID));
        // Opening a socket proves the server listens on the chosen port.
        new Socket("127.0.0.1", port).close();

        activity.findViewById(R.id.btnStartStop).performClick();
        idle();
        // Robolectric only records the stop request, so the test destroys the service by hand and
        // clears the field for tearDown.
        Intent stop = shadowOf(app).getNextStoppedService();
        assertEquals(FsService.class.getName(), stop.getComponent().getClassName());
        service.destroy();
        service = null;
        idle();
        assertFalse(FsService.isRunning());
        assertEquals(app.getString(R.string.not_running), text(activity, R.id.tvStatus));
        assertEquals(app.getString(R.string.start), text(activity, R.id.btnStartStop));
        assertNull(shadowOf(notifications).getNotification(FsNotification.NOTIFICATION_ID));
        // A refused connection shows that the listening socket was closed.
        try {
            new Socket("127.0.0.1", port).close();
            fail("the port is still open");
        } catch (ConnectException expected) {
        }

        // With the port taken, the start fails and the screen says so.
        try (ServerSocket busy = new ServerSocket(port)) {
            activity.findViewById(R.id.btnStartStop).performClick();
            runRequestedService();
            assertFalse(FsService.isRunning());
            assertEquals(app.getString(R.string.failed_to_start), ShadowToast.getTextOfLatestToast());
            assertEquals(app.getString(R.string.not_running), text(activity, R.id.tvStatus));
        }
    }

    @Test
    public void clientSession() throws IOException {
        // Files written under this root appear to the client at /.
        File root = new File(FtpSettings.getRootDirPath());
        // Seed 5 gives the same 200,000 bytes on every run, compared byte for byte after RETR.
        byte[] backup = new byte[200_000];
        new Random(5).nextBytes(backup);
        Files.write(new File(root, "calls.xml").toPath(), backup);
        // Here the start comes as a broadcast instead of from the screen, and the request it
        // produces is run the same way.
        app.sendBroadcast(new Intent(RequestStartStopReceiver.ACTION_START_FTPSERVER));
        runRequestedService();

        try (Socket control = new Socket()) {
            control.connect(new InetSocketAddress("127.0.0.1", port), TIMEOUT_MS);
            control.setSoTimeout(TIMEOUT_MS);
            in = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.UTF_8));
            out = control.getOutputStream();
            // 220 is the greeting the server sends on connect, before any command.
            expect("220");
            send("USER anonymous", "331");
            send("PASS guest@", "230");
            send("SYST", "215");
            // Image (binary) type, so RETR returns the bytes unchanged.
            send("TYPE I", "200");
            send("PWD", "257 \"/\"");
            String list = new String(transfer("LIST", null), StandardCharsets.UTF_8);
            // The listing line must show a regular file, its 200000-byte size and its name, ended
            // by CRLF.
            assertTrue(list, list.matches("(?s)-rw-r--r-- .* 200000 .* calls\\.xml\r\n.*"));
            assertArrayEquals(backup, transfer("RETR calls.xml", null));
            // STOR creates up.txt at the root through an absolute path, APPE adds to it through a
            // relative one, and the file on disk joins both parts.
            transfer("STOR /up.txt", "hello ".getBytes(StandardCharsets.UTF_8));
            transfer("APPE up.txt", "world".getBytes(StandardCharsets.UTF_8));
            assertEquals("hello world", new String(Files.readAllBytes(new File(root, "up.txt").toPath()), StandardCharsets.UTF_8));
            // An unknown command gets 502 and the session goes on.
            send("NOSUCH x", "502");
            new File(root, "CallLogs").mkdir();
            // The directory is made on disk just before it is entered.
            send("CWD CallLogs", "250");
            send("PWD", "257 \"/CallLogs\"");
            send("CWD ..", "250");
            // Back at the root, a second CWD .. must fail with 550, so the client cannot climb
            // above the root.
            send("CWD ..", "550");
            // A path leading out of the root is refused as well; it is sent without PASV, so no
            // data connection opens.
            send("RETR ../../etc/passwd", "550");
            send("QUIT", "221");
        }
    }

    /**
     * Reads exactly one line, so it only suits replies that fit on one line.
     */
    private String expect(String code) throws IOException {
        String reply = in.readLine();
        assertNotNull("no reply", reply);
        assertTrue(reply, reply.startsWith(code));
        return reply;
    }

    private String send(String command, String code) throws IOException {
        // FTP commands end in CRLF.
        out.write((command + "\r\n").getBytes(StandardCharsets.UTF_8));
        return expect(code);
    }

    /** Runs a transfer in passive mode; returns what was downloaded, or null after an upload. */
    private byte[] transfer(String command, byte[] upload) throws IOException {
        // The 227 reply holds h1,h2,h3,h4,p1,p2 in parentheses and the data port is p1 × 256 + p2;
        // for example (127,0,0,1,195,80) gives 195 × 256 + 80 = 50000.
        String pasv = send("PASV", "227");
        String[] f = pasv.substring(pasv.indexOf('(') + 1, pasv.indexOf(')')).split(",");
        byte[] received = null;
        try (Socket data = new Socket()) {
            // The host fields are ignored, and the data socket always connects to 127.0.0.1.
            data.connect(new InetSocketAddress("127.0.0.1", Integer.parseInt(f[4]) * 256 + Integer.parseInt(f[5])), TIMEOUT_MS);
            data.setSoTimeout(TIMEOUT_MS);
            // The data socket is connected before the command is sent, as passive mode expects,
            // and the 150 reply comes before any data.
            send(command, "150");
            if (upload != null) {
                // Closing the data socket when the try block ends marks the end of an upload,
                // after which the server sends 226.
                data.getOutputStream().write(upload);
            } else {
                // readAllBytes returns once the server closes the data connection after the file
                // or listing.
                received = data.getInputStream().readAllBytes();
            }
        }
        // 226 confirms the transfer only after the data socket is closed.
        expect("226");
        return received;
    }
}
