/*
 * Tests AppMainActivity: the version shown, the permission request on first start, which screen
 * and mode each button starts, the five-tap switch that sends DebugLog lines over UDP, DebugLog's
 * progress dialogs, and the help guide. launch and text are shared with the other screen tests,
 * which reach their screens from the main screen the same way.
 */
package com.dranodex.soldev.mobileterminaldownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dranodex.soldev.comm.DebugLog;
import com.dranodex.soldev.comm.TerminalScanner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppMainActivityTest {

    /** Starts the activity that the manifest names as launcher, as the launcher starts it. */
    static Activity launch() throws Exception {
        // The launcher intent comes from the package manager, so the test starts whatever activity
        // the manifest marks as launcher.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dranodex.soldev.mobileterminaldownloader");
        // The class is loaded by name from the intent's component and checked to be an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @After
    public void debugOff() {
        // A test that ended with debug mode on, for example by failing between the two rounds of
        // taps, gets the flag cleared and toggleUdpDebugger called, so the logo's switch does not
        // carry into later tests.
        if (TerminalScanner.debugMode) {
            TerminalScanner.debugMode = false;
            DebugLog.toggleUdpDebugger();
        }
    }

    @Test
    public void mainScreenShowsVersionAndStartsEachMode() throws Exception {
        Activity main = launch();
        assertTrue(main instanceof AppMainActivity);
        assertEquals("프로그램 버전 1.0.1", text(main, R.id.tv_img_version));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("[Version 1.0.1]"));
        // Read and write storage are asked for together, the only request that a first start makes.
        Intent asked = shadowOf(main).getNextStartedActivity();
        // Robolectric records a permission request as a started activity, and the requested names
        // travel in this extra.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));

        // Each pair is a main button and the extranDownloadMode it passes to terminal select: STMS
        // 1, btn_1k_mode 2, SMTCOMM 3.
        int[][] buttons = {{R.id.btn_stms_mode, 1}, {R.id.btn_1k_mode, 2}, {R.id.btn_smtcomm_mode, 3}};
        for (int[] button : buttons) {
            main.findViewById(button[0]).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(AppTermSelectActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(button[1], started.getIntExtra("extranDownloadMode", 0));
        }
        main.findViewById(R.id.btn_help_mode).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(AppDownloaderActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(114, help.getIntExtra("extraShowMode", 0));
    }

    @Test
    public void fiveLogoTapsToggleUdpDebugLog() throws Exception {
        Activity main = launch();
        String copyRight = main.getString(R.string.copy_right);
        // The logger's datagrams are expected on loopback port 4010; binding before the taps means
        // none are missed.
        try (DatagramSocket receiver = new DatagramSocket(4010, InetAddress.getLoopbackAddress())) {
            receiver.setSoTimeout(3000);
            for (int i = 0; i < 5; i++) main.findViewById(R.id.tv_dranodex_logo).performClick();
            assertEquals(copyRight + "(D)", text(main, R.id.tv_img_help));

            DebugLog.log("logo line");
            String got;
            // Other log lines may arrive first, so datagrams are read until the test's own line
            // comes.
            do {
                DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                receiver.receive(packet);
                got = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            } while (!got.endsWith("::logo line"));
            // Each line starts with a bracketed stamp of two-digit fields ending in hundredths of
            // a second, then :: and the message.
            assertTrue(got, got.matches("\\[\\d{2}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{2}\\]::logo line"));

            // Five more taps switch it back off.
            for (int i = 0; i < 5; i++) main.findViewById(R.id.tv_dranodex_logo).performClick();
            assertEquals(copyRight, text(main, R.id.tv_img_help));
            assertFalse(TerminalScanner.debugMode);

            DebugLog.log("after off");
            // With logging off, reading goes on until the 500 ms timeout; any datagram that still
            // arrives must be an earlier line, and the timeout is the passing way out.
            receiver.setSoTimeout(500);
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                    receiver.receive(packet);
                    assertFalse(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).contains("after off"));
                }
            } catch (SocketTimeoutException expected) {
            }
        }
    }

    @Test
    public void timedProgressEndsOnlyItsOwnDialog() throws Exception {
        Activity main = launch();
        // The 1000 ms dialog is shown first, then an indefinite one.
        DebugLog.showTimedProgress(main, "timed", 1000);
        DebugLog.showIndefiniteProgress(main, "until dismissed");
        // Two seconds on the main looper let the first dialog's timer run out; the latest dialog
        // must still be showing, so the timer ended only its own dialog.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        DebugLog.dismissProgress();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void helpScreenShowsMtpGuideAndCancelEndsIt() throws Exception {
        Activity main = launch();
        main.findViewById(R.id.btn_help_mode).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        Activity guide = Robolectric.buildActivity(AppDownloaderActivity.class, help).setup().get();

        assertEquals(guide.getString(R.string.cmt_mtp_connect), text(guide, R.id.tv_status_top));
        assertEquals(guide.getString(R.string.cmt_mtp_connect_detail1), text(guide, R.id.tv_status_bottom));
        assertEquals(guide.getString(R.string.cmt_mtp_connect_detail2), text(guide, R.id.tv_status_bottom_second));
        assertEquals(guide.getString(R.string.cmt_mtp_connect_detail3), text(guide, R.id.tv_status_bottom_third));
        assertEquals(guide.getString(R.string.cmt_mtp_connect_tail), text(guide, R.id.tv_status_bottom_fifth));

        // Back leaves the guide open; only cancel closes it.
        guide.onBackPressed();
        assertFalse(guide.isFinishing());
        guide.findViewById(R.id.btn_cancel).performClick();
        assertTrue(guide.isFinishing());
    }
}
