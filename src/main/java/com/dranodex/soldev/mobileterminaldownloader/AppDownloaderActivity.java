/*
 * Runs a file transfer to a terminal over a USB accessory serial link, or relays bytes between
 * that link and a TCP host, and shows each stage on one status screen. onCreate reads the intent
 * extras, and initViews then either leaves at once (showMode 100), draws a fixed screen, or
 * (showMode 101) creates a UsbAccessoryComm that receives messageHandler. Code 5001 opens the
 * port, and code 5003, whose case logs a completed open, makes protocolType pick the relay thread
 * (0), a download button (2) or the ready thread (any other value). The ready thread waits for the
 * terminal's start bytes and posts 6000, which starts DownloadThread to send the file in
 * acknowledged packets. The worker threads only post codes to messageHandler, which changes the
 * views on the activity's thread and reads the counters the workers write. Setting stopCode to
 * 1001 freezes the screen, and finishActivity publishes the outcome through
 * TerminalScanner.downloadStatus.
 */
package com.dranodex.soldev.mobileterminaldownloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranodex.soldev.comm.DebugLog;
import com.dranodex.soldev.comm.TerminalScanner;
import com.dranodex.soldev.comm.UsbAccessoryComm;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;

/**
 * One instance owns the comm object and the worker threads. Each start method stops any earlier
 * thread of the same kind before making a new one, and each stop method joins, so a stop call
 * returns only after that thread's run has ended.
 */
public class AppDownloaderActivity extends Activity {
    private Button cancelButton = null;
    private Button retryButton = null;
    private UsbAccessoryComm serialComm = null;
    private Context context = null;
    /**
     * Groups digits in threes with the default locale's separator for byte counts, e.g. 1234567
     * prints as 1,234,567.
     */
    private final DecimalFormat countFormat = new DecimalFormat("###,###");
    /**
     * Up to two decimals with no trailing zeros: 40.96 stays 40.96, 33.3333 prints as 33.33 and
     * 50.0 prints as 50.
     */
    private final DecimalFormat percentFormat = new DecimalFormat("#.##");

    /**
     * Screen code from the extraShowMode extra: 100 leaves the activity, 101 starts the USB flow,
     * and any other value goes to setDisplayStatus as it is. The 101 here is always replaced by
     * readIntentExtras, whose default when the extra is absent is 100.
     */
    private int showMode = 101;
    /**
     * Selects the guide text on screen 101 in setDisplayStatus; values 201 to 207 have their own
     * texts and any other value gets the unknown-mode text.
     */
    private int dnSetType = 201;
    /**
     * Chooses the path after the port opens (0 relay, 2 download button, any other value the ready
     * handshake) and, inside DownloadThread, the packet format (1, or the 135-byte format for any
     * other value).
     */
    private int protocolType = 1;
    /**
     * Outcome handed to finishActivity: 4000 completed, 4001 failed, 4002 port error, 4003
     * canceled; 0 means none of these has been set yet.
     */
    private int downloadStatus = 0;
    /**
     * Set to 1001 only by cancel while the port is open. From then on setDisplayStatus and
     * setStatusText do nothing, and the next 5002, 5005 or 5006 code finishes the activity.
     */
    private int stopCode = 0;
    /**
     * Written by DownloadThread and read by updateProgress on the activity's thread after each
     * 6003. sentBytes counts file bytes read so far, not packet bytes, and totalBytes is the
     * length that will be sent.
     */
    private long totalBytes = 0;
    private long sentBytes = 0;
    /**
     * Bytes relayed from serial to socket (tx) and from socket to serial (rx); reset when the
     * relay thread's run starts and shown by updateByteCount.
     */
    private long txCount = 0;
    private long rxCount = 0;
    /**
     * These references stay set after a thread ends on its own; only the stop methods clear them.
     */
    private DownloadThread downloadThread = null;
    private DownloadReadyThread readyThread = null;
    private SmtCommEmulationThread commThread = null;
    private String filePath = null;
    private String fileName = null;
    private String termName = null;

    private boolean use57600 = false;
    /**
     * True when protocolType is 0 and termName equals an entry of termModels. It selects 38400
     * baud, the 300 ms indicate timeout and the old-terminal guide texts.
     */
    private boolean isOldTerm = false;
    private boolean use9600 = false;
    /**
     * Set by the first counter update. setDisplayStatus hides the second line on every call, and
     * screens 112 and 113 show it again only when this is true.
     */
    private boolean secondLineShown = false;
    /**
     * When false, finishActivity reports 0 whatever happened.
     */
    private boolean isExternal = false;

    /**
     * Compared with equals against termName, so case and spacing must match exactly; a null
     * termName matches no entry.
     */
    public static final String[] termModels = {
        "T200",
        "T222",
        "UNKNOWN"
    };

    /**
     * One byte step of a CRC-16 with polynomial 0x1021, done by swapping the two bytes and folding
     * in shifted copies instead of a table or a bit loop. From crc 0 and byte 0x01: the swap gives
     * 0, the XOR gives 0x0001, the >> 4 step adds nothing, << 12 gives 0x1001, and << 5 of the low
     * byte gives 0x1021, the polynomial itself. DownloadThread starts from 0 for each packet.
     */
    private int crcUpdate(int crc, byte data) {
        // Java ints are 32 bits, so the steps that shift left mask back to 16 bits; without that,
        // bits above 15 would come back down through the >>> 8 on the next byte.
        crc = ((crc << 8) | (crc >>> 8)) & 0xffff;
        crc = (crc ^ (data & 0xff));
        crc = (crc ^ ((crc & 0xff) >> 4));
        crc = (crc ^ (crc << 12)) & 0xffff;
        crc = (crc ^ (((crc & 0xff) << 5)) & 0xffff);
        return crc & 0xffff;
    }

    /**
     * Must run before initViews, which reads every field set here. Absent extras give showMode
     * 100, protocolType 1, dnSetType 201, isExternal false, and null filePath and termName; with a
     * null filePath startDownloadThread only logs and sends nothing.
     */
    private void readIntentExtras() {
        showMode = this.getIntent().getIntExtra("extraShowMode", 100);
        protocolType = this.getIntent().getIntExtra("extraProtocolType", 1);
        dnSetType = this.getIntent().getIntExtra("extraDnSetType", 201);
        filePath = this.getIntent().getStringExtra("extraFilepath");
        termName = this.getIntent().getStringExtra("extraTermName");
        isExternal = this.getIntent().getBooleanExtra("extraIsExternal", false);

        DebugLog.log("======================================================");
        DebugLog.log("m_iStatus = " + showMode);
        DebugLog.log("m_iProtocol = " + protocolType);
        DebugLog.log("m_iDnSet = " + dnSetType);
        DebugLog.log("m_strPath = " + filePath);
        DebugLog.log("m_flgIsExternal = " + isExternal);
        DebugLog.log("======================================================");
    }

    /**
     * Fills the top and bottom lines with text built at run time, such as the progress line, and
     * leaves the image, buttons and other lines to setDisplayStatus.
     */
    private void setStatusText(String title, String status) {
        if (stopCode == 1001)
            return;
        ((TextView) findViewById(R.id.tv_status_top)).setText(title);
        ((TextView) findViewById(R.id.tv_status_bottom)).setText(status);
    }

    /**
     * Keeps the display on through a long transfer; errors from the window flags are only logged.
     */
    private void setKeepScreenOn(boolean isOn) {
        try {
            if (isOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            DebugLog.log(e.toString());
            for (StackTraceElement e2 : e.getStackTrace()) {
                DebugLog.log(e2.toString());
            }
            e.printStackTrace();
        }

    }

    /**
     * Needs setContentView and readIntentExtras to have run. The flag reset below makes each call
     * start from the same state before the terminal name is checked.
     */
    private void initViews() {
        cancelButton = findViewById(R.id.btn_cancel);
        retryButton = findViewById(R.id.btn_retry);
        cancelButton.setOnClickListener(clickListener);
        retryButton.setOnClickListener(clickListener);
        use57600 = false;
        isOldTerm = false;
        use9600 = false;

        // Only the relay protocol looks at the terminal name; for other protocols isOldTerm stays
        // false, which selects the default baud rate and the newer guide texts.
        if (protocolType == 0) {
            for (String term : termModels) {
                if (term.equals(termName)) {
                    isOldTerm = true;
                    break;
                }
            }
        }

        setKeepScreenOn(true);

        // TerminalScanner.appState 1 returns to AppMainActivity, and any other value to
        // AppTermSelectActivity.
        if (showMode == 100) {
            Intent intent = (TerminalScanner.appState == 1) ?
                    new Intent(context, AppMainActivity.class)
                    : new Intent(context, AppTermSelectActivity.class);
            startActivity(intent);
            // finishActivity also writes the outcome; downloadStatus is still 0 here, so an
            // external caller receives 4001.
            finishActivity();
        } else if (showMode == 101) {
            // Order matters: setDisplayStatus hides the retry button, so showRetryButton must come
            // after it, and createSerialComm needs isOldTerm already decided above.
            setDisplayStatus(107);
            createSerialComm();
            showRetryButton();
        } else {
            // Any other showMode, such as 102 or 114, is drawn as a fixed screen with no comm
            // object, so cancel then finishes at once.
            setDisplayStatus(showMode);
        }
    }

    /**
     * Cancel stops every running worker thread, each stop joining on the activity's thread, and
     * then either freezes on screen 111 until the port-close code arrives or finishes at once. The
     * retry button's tag, set by showRetryButton or showDownloadButton, tells its two jobs apart.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (v.equals(cancelButton)) {
                    // A finished download keeps 4000, so cancel after success still reports
                    // success; every other state becomes canceled.
                    if ( downloadStatus != 4000 ) {
                        downloadStatus = 4003;
                    }
                    // isRunning is false once a thread has stopped itself, as the ready thread
                    // does before posting 6000, so such a thread is not joined again here.
                    if (readyThread != null && readyThread.isRunning()) {
                        stopReadyThread();
                    }
                    if (downloadThread != null && downloadThread.isRunning()) {
                        stopDownloadThread();
                    }
                    if (commThread != null && commThread.isRunning()) {
                        stopCommThread();
                    }
                    if (serialComm != null && serialComm.isCommPortOpened()) {
                        // Draw the close-the-USB screen before stopCode is set. Once stopCode is
                        // 1001, setDisplayStatus and setStatusText return at once, so this screen
                        // stays until the port-close message finishes the activity.
                        setDisplayStatus(111);
                        cancelButton.setVisibility(View.GONE);
                        stopCode = 1001;
                    } else {
                        // With no open port no close code will arrive, so the activity ends now.
                        finishActivity();
                    }

                } else if (v.equals(retryButton)) {
                    // Tag buttonRetry resumes the accessory after the USB error (106) or
                    // port-closed (109) screen.
                    if (v.getTag().equals("buttonRetry")) {
                        DebugLog.logMemoryUsage();
                        if (serialComm != null) {
                            serialComm.resumeAccessory();
                        }
                    } else if (v.getTag().equals("buttonDownloadStart")) {
                        setDisplayStatus(103);
                        startDownloadThread();
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e.toString());
                for (StackTraceElement item : e.getStackTrace()) {
                    DebugLog.log(item.toString());
                }
                e.printStackTrace();
            }

        }
    };

    /**
     * Each call first resets the shared parts of the screen: retry button hidden, lines two to
     * five centred and hidden, cancel button at default width and text. The case then sets the
     * image, progress bar and texts, so a screen that needs retry or extra lines must turn them on
     * itself. An unknown code leaves only that reset.
     */
    private void setDisplayStatus(int status) {
        DebugLog.logFormatted("setDisplayStatus() = %d", status);
        // The log line runs even while frozen, so the log also lists codes that were never drawn.
        if (stopCode == 1001) {
            return;
        }
        hideRetryButton();
        ((TextView) findViewById(R.id.tv_status_bottom)).setGravity(Gravity.CENTER);
        ((TextView) findViewById(R.id.tv_status_bottom_second)).setGravity(Gravity.CENTER);
        ((TextView) findViewById(R.id.tv_status_bottom_third)).setGravity(Gravity.CENTER);
        ((TextView) findViewById(R.id.tv_status_bottom_fourth)).setGravity(Gravity.CENTER);
        ((TextView) findViewById(R.id.tv_status_bottom_fifth)).setGravity(Gravity.CENTER);
        findViewById(R.id.tv_status_bottom_second).setVisibility(View.GONE);
        findViewById(R.id.tv_status_bottom_third).setVisibility(View.GONE);
        findViewById(R.id.tv_status_bottom_fourth).setVisibility(View.GONE);
        findViewById(R.id.tv_status_bottom_fifth).setVisibility(View.GONE);
        // Reset to mode 1 on every call; only the 202, 203, 206 and 207 guide screens widen it
        // again below.
        setCancelButtonMode(1);


        switch (status) {
            case 101: {
                findViewById(R.id.tv_image_warring).setBackgroundResource(R.drawable.img_down_ready);
                findViewById(R.id.tv_image_warring).setVisibility(View.VISIBLE);
                findViewById(R.id.progressBar_Current).setVisibility(View.INVISIBLE);

                // Cases 201, 204, 205 and the default return before the cancel button is widened;
                // 202, 203, 206 and 207 break out so the widening below runs for their longer
                // text.
                switch (dnSetType) {
                    case 201: {
                        ((TextView) findViewById(R.id.tv_status_top)).setText(R.string.cmt_need_downmode);
                        ((TextView) findViewById(R.id.tv_status_bottom)).setText(R.string.cmt_need_downmode_detail);
                        return;
                    }
                    case 202:
                    case 203: {
                        ((TextView) findViewById(R.id.tv_status_top)).setText(R.string.cmt_need_stms_downmode);

                        ((TextView) findViewById(R.id.tv_status_bottom)).setGravity(Gravity.LEFT);
                        ((TextView) findViewById(R.id.tv_status_bottom_second)).setGravity(Gravity.LEFT);
                        ((TextView) findViewById(R.id.tv_status_bottom_third)).setGravity(Gravity.LEFT);

                        // 203 uses the new-mode texts; 202 picks the old or current first line by
                        // isOldTerm and shares the other two lines.
                        if (dnSetType == 203) {

                            ((TextView) findViewById(R.id.tv_status_bottom)).setText(R.string.cmt_need_stms_new_downmode_detail1);
                            ((TextView) findViewById(R.id.tv_status_bottom_second)).setText(R.string.cmt_need_stms_new_downmode_detail2);
                            ((TextView) findViewById(R.id.tv_status_bottom_third)).setText(R.string.cmt_need_stms_new_downmode_detail3);

                        } else {

                            ((TextView) findViewById(R.id.tv_status_bottom)).setText((isOldTerm) ?
                                    R.string.cmt_need_stms_downmode_detail1_old
                                    : R.string.cmt_need_stms_downmode_detail1);
                            ((TextView) findViewById(R.id.tv_status_bottom_second)).setText(R.string.cmt_need_stms_downmode_detail2);
                            ((TextView) findViewById(R.id.tv_status_bottom_third)).setText(R.string.cmt_need_stms_downmode_detail3);
                        }

                        // The reset at the top of setDisplayStatus hid these lines, so the
                        // three-line guides must show them again.
                        findViewById(R.id.tv_status_bottom_second).setVisibility(View.VISIBLE);
                        findViewById(R.id.tv_status_bottom_third).setVisibility(View.VISIBLE);
                        break;
                    }
                    case 204: {
                        ((TextView) findViewById(R.id.tv_status_top)).setText(R.string.cmt_need_s221_downmode);
                        ((TextView) findViewById(R.id.tv_status_bottom)).setText(R.string.cmt_need_s221_downmoade_detail);
                        return;
                    }
                    case 205: {
                        ((TextView) findViewById(R.id.tv_status_top)).setText(R.string.cmt_need_t222_downmode);
                        ((TextView) findViewById(R.id.tv_status_bottom)).setText(R.string.cmt_need_t222_downmode_detail);
                        return;
                    }
                    case 206:
                        ((TextView) findViewById(R.id.tv_status_top)).setText(R.string.cmt_need_smtcomm_need_setting);
                        // Old terminals, matched through termModels, get their own setting detail.
                        if (isOldTerm) {
                            ((TextView) findViewById(R.id.tv_status_bottom)).setText(R.string.cmt_need_smtcomm_need_setting_detail_old);
                        } else {
                            ((TextView) findViewById(R.id.tv_status_bottom)).setText(R.string.cmt_need_smtcomm_need_setting_detail);
                        }
                        break;

                    case 207:
                        ((TextView) findViewById(R.id.tv_status_top)).setText(R.string.cmt_need_smtcomm_need_setting);
                        ((TextView) findViewById(R.id.tv_status_bottom)).setText(R.string.cmt_need_smtcomm_need_new_setting_detail);
                        break;

                    // Any dnSetType outside 201 to 207 lands here.
                    default: {
                        ((TextView) findViewById(R.id.tv_status_top)).setText(R.string.cmt_need_unknown_downmode);
                        ((TextView) findViewById(R.id.tv_status_bottom)).setText(R.string.cmt_need_unknown_downmode_detail);
                        return;
                    }
                }

                // Widen the cancel button for the multi-line guide texts.
                setCancelButtonMode(2);

                break;
            }
            case 102: {
                findViewById(R.id.tv_image_warring).setBackgroundResource(R.drawable.img_problem_down);
                findViewById(R.id.tv_image_warring).setVisibility(View.VISIBLE);
                findViewById(R.id.progressBar_Current).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.tv_status_top)).setText(R.string.cmt_external_storage_failed_title);
                ((TextView) findViewById(R.id.tv_status_bottom)).setText(R.string.cmt_external_storage_failed_detail);
                break;
            }
            // First screen of the showMode 101 flow, while the USB port is checked; the progress
            // bar runs and no image is shown.
            case 107: {
                findViewById(R.id.tv_image_warring).setVisibility(View.INVISIBLE);
                findViewById(R.id.progressBar_Current).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_status_top)).setText(R.string.cmt_usb_check);
                ((TextView) findViewById(R.id.tv_status_bottom)).setText(R.string.cmt_usb_check_detail);
                break;
            }
            case 110: {
                findViewById(R.id.tv_image_warring).setVisibility(View.INVISIBLE);
                findViewById(R.id.progressBar_Current).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_status_top)).setText(R.string.cmt_usb_removed);
                ((TextView) findViewById(R.id.tv_status_bottom)).setText(R.string.cmt_usb_removed_detail);
                break;
            }
            // Port error screen for 5004; the retry button here resumes the accessory.
            case 106: {
                findViewById(R.id.tv_image_warring).setBackgroundResource(R.drawable.img_warning_circle);
                findViewById(R.id.tv_image_warring).setVisibility(View.VISIBLE);
                findViewById(R.id.progressBar_Current).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.tv_status_top)).setText(R.string.cmt_usb_error);
                ((TextView) findViewById(R.id.tv_status_bottom)).setText(R.string.cmt_usb_error_detail);
                showRetryButton();
                break;
            }
            // Port closed screen for 5002, 5005 and 5006; retry is offered unless stopCode has
            // already frozen the screen.
            case 109: {
                findViewById(R.id.tv_image_warring).setVisibility(View.INVISIBLE);
                findViewById(R.id.progressBar_Current).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_status_top)).setText(R.string.cmt_usb_close);
                ((TextView) findViewById(R.id.tv_status_bottom)).setText(R.string.cmt_usb_close_detail);
                showRetryButton();
                break;
            }
            case 108: {
                findViewById(R.id.tv_image_warring).setVisibility(View.INVISIBLE);
                findViewById(R.id.progressBar_Current).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_status_top)).setText(R.string.cmt_usb_comm_error);
                ((TextView) findViewById(R.id.tv_status_bottom)).setText(R.string.cmt_usb_comm_error_detail);
                break;
            }
            // Drawn by cancel just before stopCode is set, so it stays until the activity ends.
            case 111: {
                findViewById(R.id.tv_image_warring).setBackgroundResource(R.drawable.img_problem_down);
                findViewById(R.id.tv_image_warring).setVisibility(View.VISIBLE);
                findViewById(R.id.progressBar_Current).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.tv_status_top)).setText(R.string.cmt_need_usb_close);
                ((TextView) findViewById(R.id.tv_status_bottom)).setText(R.string.cmt_need_usb_close_detail);
                break;
            }
            // Shown as the download thread starts; the first 6003 replaces both texts with the
            // file name and byte count.
            case 103: {
                findViewById(R.id.tv_image_warring).setVisibility(View.INVISIBLE);
                findViewById(R.id.progressBar_Current).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_status_top)).setText(R.string.cmt_down_start);
                ((TextView) findViewById(R.id.tv_status_bottom)).setText(R.string.cmt_down_start_detail);
                break;
            }
            // Failure screen for 6001 and 6006; it has no retry button, so the user can only
            // cancel.
            case 104: {
                findViewById(R.id.tv_image_warring).setVisibility(View.INVISIBLE);
                findViewById(R.id.progressBar_Current).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_status_top)).setText(R.string.cmt_down_failed);
                ((TextView) findViewById(R.id.tv_status_bottom)).setText(R.string.cmt_down_failed_detail);
                break;
            }
            // Sets only the image and progress bar; the 6002 case writes the completion texts
            // right after this call.
            case 105: {
                findViewById(R.id.tv_image_warring).setBackgroundResource(R.drawable.img_finish_circle);
                findViewById(R.id.tv_image_warring).setVisibility(View.VISIBLE);
                findViewById(R.id.progressBar_Current).setVisibility(View.INVISIBLE);
                break;
            }
            // Relay connecting or running (6004); the counter line comes back only after a 6007
            // has shown it once.
            case 112: {
                findViewById(R.id.tv_image_warring).setVisibility(View.INVISIBLE);
                findViewById(R.id.progressBar_Current).setVisibility(View.VISIBLE);

                if (secondLineShown) {
                    findViewById(R.id.tv_status_bottom_second).setVisibility(View.VISIBLE);
                }

                ((TextView) findViewById(R.id.tv_status_top)).setText(R.string.cmt_stms_downloading);
                ((TextView) findViewById(R.id.tv_status_bottom)).setText(R.string.cmt_stms_downloading_detail);

                break;
            }
            // Relay session ended (6005); the counter line follows the same rule as 112.
            case 113: {
                findViewById(R.id.tv_image_warring).setBackgroundResource(R.drawable.img_finish_circle);
                findViewById(R.id.tv_image_warring).setVisibility(View.VISIBLE);
                findViewById(R.id.progressBar_Current).setVisibility(View.INVISIBLE);

                if (secondLineShown) {
                    findViewById(R.id.tv_status_bottom_second).setVisibility(View.VISIBLE);
                }

                ((TextView) findViewById(R.id.tv_status_top)).setText(R.string.cmt_stms_download_complete);
                ((TextView) findViewById(R.id.tv_status_bottom)).setText(R.string.cmt_stms_download_complete_detail);

                break;
            }
            // Reached only as a showMode forwarded by initViews; its guide lines are left aligned,
            // and the fifth line ends up holding the tail text.
            case 114: {
                findViewById(R.id.tv_image_warring).setBackgroundResource(R.drawable.img_usb);
                findViewById(R.id.tv_image_warring).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_status_bottom_fifth).setVisibility(View.VISIBLE);
                findViewById(R.id.progressBar_Current).setVisibility(View.INVISIBLE);

                ((TextView) findViewById(R.id.tv_status_bottom)).setGravity(Gravity.LEFT);
                ((TextView) findViewById(R.id.tv_status_bottom_second)).setGravity(Gravity.LEFT);
                ((TextView) findViewById(R.id.tv_status_bottom_third)).setGravity(Gravity.LEFT);

                ((TextView) findViewById(R.id.tv_status_top)).setText(R.string.cmt_mtp_connect);
                ((TextView) findViewById(R.id.tv_status_bottom)).setText(R.string.cmt_mtp_connect_detail1);
                ((TextView) findViewById(R.id.tv_status_bottom_second)).setText(R.string.cmt_mtp_connect_detail2);
                ((TextView) findViewById(R.id.tv_status_bottom_third)).setText(R.string.cmt_mtp_connect_detail3);

                ((TextView) findViewById(R.id.tv_status_bottom_fifth)).setText(R.string.cmt_mtp_connect_detail3);
                ((TextView) findViewById(R.id.tv_status_bottom_fifth)).setText(R.string.cmt_mtp_connect_tail);

                findViewById(R.id.tv_status_bottom_second).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_status_bottom_third).setVisibility(View.VISIBLE);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Back does nothing, so the activity ends through cancel, which stops threads and sets
     * downloadStatus, or through the handler.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Publishes the outcome to TerminalScanner for other screens before finishing.
     */
    private void finishActivity() {
        // Only an external start reports a result: downloadStatus, or 4001 when nothing set it.
        // Examples: external and canceled gives 4003, external and untouched gives 4001, and any
        // non-external start gives 0.
        TerminalScanner.downloadStatus = (isExternal) ? (downloadStatus == 0) ? 4001 : downloadStatus : 0;
        finish();
    }

    /**
     * Shows the relay counters on the activity's thread after each 6007.
     */
    private void updateByteCount() {
        // The first counter update sets secondLineShown, so setDisplayStatus(112/113) keeps this
        // line visible.
        if (findViewById(R.id.tv_status_bottom_second).getVisibility() == View.GONE) {
            secondLineShown = true;
            findViewById(R.id.tv_status_bottom_second).setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(R.id.tv_status_bottom_second)).setText(
                "(송신 " + countFormat.format(txCount) + "/ 수신 " + countFormat.format(rxCount) + ")"
        );

    }

    /**
     * Builds both progress texts from sentBytes and totalBytes. With a 2,500-byte file under
     * protocol 1, the bottom line moves through 1,024/2,500 Bytes (40.96% 완료), 2,048 (81.92%) and
     * 2,500 (100%) as the three packets are acknowledged. The Korean words say the file is being
     * sent and how much is done.
     */
    private void updateProgress() {
        setStatusText(
                "[" + fileName + "] 파일 전송 중 ...",
                countFormat.format(sentBytes) + "/" + countFormat.format(totalBytes) + " Bytes"
                        + " (" + percentFormat.format(((float) sentBytes / totalBytes) * 100) + "% 완료)"
        );
    }

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        // Runs on the thread that created the activity, so worker threads only post codes here and
        // every view change happens on that thread. Codes from the workers: 6000 terminal ready,
        // 6001 and 6006 failure, 6002 transfer complete, 6003 one packet acknowledged, 6004 relay
        // connecting, 6005 relay session ended, 6007 byte counters changed. The 7001 posted by
        // connectSocket has no case and is ignored.
        @Override
        public void handleMessage(Message inMsg) {
            DebugLog.log("Event number = " + inMsg.what);
            switch (inMsg.what) {
                // 5001 opens the port when the comm object exists and the port is not yet open.
                case 5001: {
                    openSerialPort();
                    break;
                }
                // 5002 and 5006 count as port errors: they set 4002 and clear progressState, then
                // run the 5005 steps below as well.
                case 5002:
                case 5006: {
                    downloadStatus = 4002;
                    TerminalScanner.progressState = 0;
                }
                // fall through
                case 5005: {
                    // Shows the port-closed screen unless frozen, closes the port and joins the
                    // download and ready threads.
                    setDisplayStatus(109);
                    closeSerialPort();
                    stopDownloadThread();
                    stopReadyThread();
                    // After a cancel with the port open, this close is what ends the activity.
                    if (stopCode == 1001) {
                        finishActivity();
                    }
                    break;
                }
                case 5003: {
                    DebugLog.log("COM-Port open completed!!");
                    // progressState is 1001 while a session is set up and goes back to 0 on
                    // completion, port error, resume and destroy.
                    TerminalScanner.progressState = 1001;
                    setDisplayStatus(101);
                    // protocolType 0 starts the relay, 2 waits for the user's download button, and
                    // any other value waits for the terminal's start bytes.
                    switch (protocolType) {
                        case 0: {
                            startCommThread();
                            break;
                        }
                        case 2: {
                            showDownloadButton();
                            break;
                        }
                        default: {
                            startReadyThread();
                            break;
                        }
                    }
                    break;
                }
                // Port error: retry screen, status 4002.
                case 5004: {
                    setDisplayStatus(106);
                    downloadStatus = 4002;
                    break;
                }
                // The ready thread saw the start bytes; it has already stopped itself, so the join
                // in startDownloadThread returns quickly.
                case 6000: {
                    setDisplayStatus(103);
                    startDownloadThread();
                    break;
                }
                // 6001 comes from the download or ready thread, or from startDownloadThread's
                // catch; 6006 comes from the relay thread's catch.
                case 6001:
                case 6006: {
                    setDisplayStatus(104);
                    downloadStatus = 4001;
                    break;
                }
                // setDisplayStatus(105) sets only the image and progress bar, so these texts must
                // follow it; they say the file was sent and the download ended normally.
                case 6002: {
                    setDisplayStatus(105);
                    setStatusText("[" + fileName + "] 파일 전송 완료!", "다운로드가 정상 완료되었습니다.");
                    downloadStatus = 4000;
                    TerminalScanner.progressState = 0;
                    break;
                }
                // One packet was acknowledged; the progress text is redrawn from the shared
                // counters.
                case 6003: {
                    updateProgress();
                    break;
                }
                case 6004: {
                    setDisplayStatus(112);
                    break;
                }
                // The terminal ended the relay session; this counts as a completed download.
                case 6005: {
                    setDisplayStatus(113);
                    downloadStatus = 4000;
                    TerminalScanner.progressState = 0;
                    break;
                }
                case 6007: {
                    updateByteCount();
                    break;
                }
                // Starts or restarts the relay thread; startCommThread stops any existing one
                // first.
                case 7000: {
                    startCommThread();
                    break;
                }

                default:
                    break;

            }
        }
    };


    /**
     * With no comm object the call throws and the catch logs it, so the 5005 steps still go on to
     * stop the threads.
     */
    private void closeSerialPort() {
        try {
            serialComm.closeCommPort();
        } catch (Exception e) {
            DebugLog.log(e.toString());
            for (StackTraceElement e2 : e.getStackTrace()) {
                DebugLog.log(e2.toString());
            }
            e.printStackTrace();
        }
    }

    /**
     * Skips the open when the port is already open, so a repeated 5001 does not open it twice.
     */
    private void openSerialPort() {
        try {
            if (serialComm != null) {
                if (!serialComm.isCommPortOpened()) {
                    serialComm.openCommPort();
                }
            }
        } catch (Exception e) {
            DebugLog.log(e.toString());
            for (StackTraceElement e2 : e.getStackTrace()) {
                DebugLog.log(e2.toString());
            }
            e.printStackTrace();
        }
    }

    /**
     * Only hides; text and tag stay until the next show call sets them.
     */
    private void hideRetryButton() {
        retryButton.setVisibility(View.GONE);
    }

    /**
     * The one button serves two jobs and the tag, read in clickListener, tells them apart; 재시도
     * means retry.
     */
    private void showRetryButton() {
        retryButton.setVisibility(View.VISIBLE);
        retryButton.setText("재시도");
        retryButton.setTag("buttonRetry");
    }

    /**
     * Same button as retry, relabelled 다운로드 (download) for protocolType 2.
     */
    private void showDownloadButton() {
        retryButton.setVisibility(View.VISIBLE);
        retryButton.setText("다운로드");
        retryButton.setTag("buttonDownloadStart");
    }

    /**
     * Joins any earlier ready thread first, so only one thread polls serial bytes for the start
     * signal.
     */
    private void startReadyThread() {
        try {
            if (serialComm != null) {
                stopReadyThread();
                readyThread = new DownloadReadyThread();
                DebugLog.log("m_thProcDownloadReady.start();");
                readyThread.start();
            } else {
                DebugLog.log("m_comDranodexFtdi instance has null!!!");
            }

        } catch (Exception e) {
            DebugLog.log(e.toString());
            for (StackTraceElement e2 : e.getStackTrace()) {
                DebugLog.log(e2.toString());
            }
            e.printStackTrace();
        }
    }

    /**
     * requestStop sets the flag and closes the socket; join then waits on the calling thread,
     * usually the activity's, until run returns. The reference is cleared only when join returns
     * without an exception.
     */
    private void stopCommThread() {
        try {
            if (commThread != null) {
                commThread.requestStop();
                commThread.join();
                commThread = null;
            }

        } catch (Exception e) {
            DebugLog.log(e.toString());
            for (StackTraceElement e2 : e.getStackTrace()) {
                DebugLog.log(e2.toString());
            }
            e.printStackTrace();
        }
    }

    /**
     * Needs the comm object; the old thread is joined before the new one starts, so two relays
     * never read the port together.
     */
    private void startCommThread() {
        try {
            if (serialComm != null) {
                stopCommThread();
                commThread = new SmtCommEmulationThread();
                DebugLog.log("m_thSmtCommEmulationThread.start();");
                commThread.start();
            } else {
                DebugLog.log("m_comDranodexFtdi instance has null!!!");
            }

        } catch (Exception e) {
            DebugLog.log(e.toString());
            for (StackTraceElement e2 : e.getStackTrace()) {
                DebugLog.log(e2.toString());
            }
            e.printStackTrace();
        }
    }

    /**
     * Joins the ready thread first so it stops reading serial bytes during the transfer. It then
     * strips the extension for display, e.g. app.v2.bin becomes app.v2, joins any earlier download
     * thread, zeroes the counters and starts a new thread.
     */
    private void startDownloadThread() {
        try {
            if (serialComm != null) {
                stopReadyThread();
                DebugLog.log("The download check thread suspeneded completed.");
                if (filePath != null) {
                    File file = new File(filePath);
                    // A name without '.' makes substring throw. The catch below reports a failed
                    // download (6001), and no download thread starts.
                    fileName = file.getName().substring(0, file.getName().lastIndexOf("."));
                    if (downloadThread != null) {
                        DebugLog.log("The mainly download process thread exit.");
                        downloadThread.requestStop();
                        downloadThread.join();
                        downloadThread = null;
                    }
                    // Zeroed before the start so progress is counted for the new file from 0.
                    sentBytes = 0;
                    totalBytes = 0;
                    downloadThread = new DownloadThread();
                    downloadThread.start();
                } else {
                    DebugLog.log("Filepath length is zero.");
                }
            } else {
                DebugLog.log("m_comDranodexFtdi instance has null!!!");
            }
        } catch (Exception e) {
            // Covers a name without a dot and an interrupted join; the handler shows the failure
            // screen.
            messageHandler.sendEmptyMessage(6001);
            DebugLog.log(e.toString());
            for (StackTraceElement e2 : e.getStackTrace()) {
                DebugLog.log(e2.toString());
            }
            e.printStackTrace();
        }
    }

    /**
     * Same join pattern as stopCommThread, with nothing to close.
     */
    private void stopReadyThread() {
        try {
            if (readyThread != null) {
                readyThread.requestStop();
                readyThread.join();
                readyThread = null;
            }
        } catch (Exception e) {
            DebugLog.log(e.toString());
            for (StackTraceElement e2 : e.getStackTrace()) {
                DebugLog.log(e2.toString());
            }
            e.printStackTrace();
        }
    }

    /**
     * Same join pattern; a failure here logs only the stack trace, not the message.
     */
    private void stopDownloadThread() {
        try {
            if (downloadThread != null) {
                downloadThread.requestStop();
                downloadThread.join();
                downloadThread = null;
            }
        } catch (Exception e) {
            for (StackTraceElement e2 : e.getStackTrace()) {
                DebugLog.log(e2.toString());
            }
            e.printStackTrace();
        }
    }

    /**
     * Made only once per activity, so retries reuse the object. The first true flag picks the
     * rate: 57600, then 38400 for an old terminal, then 9600, otherwise the two-argument
     * constructor, logged as 115200. The comm object receives messageHandler in each case.
     */
    private void createSerialComm() {
        try {
            if (serialComm == null) {
                if (use57600) {
                    DebugLog.log("setSerialComm(57600)");
                    serialComm = new UsbAccessoryComm(this, 57600L, messageHandler);
                } else if (isOldTerm) {
                    DebugLog.log("setSerialComm(38400)");
                    serialComm = new UsbAccessoryComm(this, 38400L, messageHandler);
                } else if (use9600) {
                    DebugLog.log("setSerialComm(9600)");
                    serialComm = new UsbAccessoryComm(this, 9600L, messageHandler);
                } else {
                    DebugLog.log("setSerialComm(115200)");
                    serialComm = new UsbAccessoryComm(this, messageHandler);
                }
            }
        } catch (Exception e) {
            DebugLog.log(e.toString());
            for (StackTraceElement e2 : e.getStackTrace()) {
                DebugLog.log(e2.toString());
            }
            e.printStackTrace();
        }
    }

    // Mode 2 widens the cancel button, any other mode restores the default width.
    public void setCancelButtonMode(int buttonType) {

        // The cast needs the cancel button's parent to be a LinearLayout. Widths are pixels: 300
        // normally, 600 for mode 2.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.findViewById(R.id.btn_cancel).getLayoutParams();

        switch (buttonType) {

            case 1: {

                lp.width = 300;
                this.findViewById(R.id.btn_cancel).setLayoutParams(lp);
                ((Button) this.findViewById(R.id.btn_cancel)).setText(R.string.btn_download_pop);
                break;
            }

            case 2: {

                lp.width = 600;
                this.findViewById(R.id.btn_cancel).setLayoutParams(lp);
                ((Button) this.findViewById(R.id.btn_cancel)).setText(R.string.btn_download_pop2);
                break;
            }
            default: {

                lp.width = 300;
                this.findViewById(R.id.btn_cancel).setLayoutParams(lp);
                ((Button) this.findViewById(R.id.btn_cancel)).setText(R.string.btn_download_pop);
            }
        }
    }

    /**
     * Order matters: requestWindowFeature must come before setContentView, and context and the
     * extras must be set before initViews uses them; the activity registers itself in
     * TerminalScanner last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        readIntentExtras();
        setContentView(R.layout.activity_app_downloader);
        initViews();
        // Runs even when initViews has already called finish for showMode 100.
        TerminalScanner.downloaderActivity = this;
    }

    /**
     * Stops all three threads, each joined, and releases the accessory after their run methods
     * have returned; any exception is only logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            TerminalScanner.progressState = 0;
            stopReadyThread();
            stopDownloadThread();
            stopCommThread();
            if (serialComm != null) {
                serialComm.destroyAccessory();
            }
        } catch (Exception e) {
            DebugLog.log(e.toString());
            for (StackTraceElement e2 : e.getStackTrace()) {
                DebugLog.log(e2.toString());
            }
            e.printStackTrace();
        }
    }

    /**
     * Runs after onCreate and after each return to the foreground. A ready or download thread
     * still running is stopped without posting a code, so the screen keeps its last state; the
     * relay thread keeps running. Then the accessory is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            TerminalScanner.progressState = 0;
            stopReadyThread();
            stopDownloadThread();

            if (serialComm != null) {
                serialComm.resumeAccessory();
            }
        } catch (Exception e) {
            DebugLog.log(e.toString());
            for (StackTraceElement e2 : e.getStackTrace()) {
                DebugLog.log(e2.toString());
            }
            e.printStackTrace();
        }
    }


    /**
     * Sends filePath over the serial link in fixed-size packets, each resent up to five times
     * until the terminal answers ACK; progress goes out as 6003, the end as 6002 and any failure
     * as 6001.
     */
    private class DownloadThread extends Thread {
        /**
         * volatile so a requestStop from the activity's thread is seen by the send and wait loops.
         */
        private volatile boolean stopped = false;

        private long timeoutDeadline(long timeoutMs) {
            return System.currentTimeMillis() + timeoutMs;
        }

        /**
         * True once the current time has passed the deadline.
         */
        private boolean isExpired(long nOperationMil) {
            return nOperationMil < currentTime();
        }

        private long currentTime() {
            return System.currentTimeMillis();
        }

        public boolean isRunning() {
            return !stopped;
        }

        public void requestStop() {
            stopped = true;
        }

        @Override
        public void run() {
            FileInputStream inputStream = null;
            try {
                File file = new File(filePath);
                // A missing or unreadable file throws here and lands in the catch, which posts
                // 6001.
                inputStream = new FileInputStream(file);

                byte[] response;

                DebugLog.log("================ DownloadThread ===============");

                // Protocol 1 packets are 1029 bytes in the XMODEM-1K layout: 0x02, block number,
                // its one's complement, 1024 data bytes, then the CRC high byte and low byte; a
                // single 0x04 ends the file.
                if (protocolType == 1) {
                    final int MAX_PACKET_SIZE = 1024 + 5;
                    final int MAX_RETRY_COUNT = 5;
                    final int PACKET_SEND_TIMEOUT = 3000;
                    final byte PREAMBLE = 0x02;
                    final byte POSTAMBLE = 0x04;
                    final byte ACK = 0x06;
                    final byte NAK = 0x15;
                    final byte CAN = 0x18;
                    int nReadBlocks = 0;
                    boolean flgPacketSent = false;
                    boolean flgReceivedAck = false;

                    response = new byte[1];

                    // available() on a file stream gives the bytes left, here the whole length; an
                    // empty file fails at once.
                    totalBytes = inputStream.available();
                    if (totalBytes <= 0) {
                        messageHandler.sendEmptyMessage(6001);
                        inputStream.close();
                        return;
                    }

                    sentBytes = 0;
                    // index is a byte incremented before use, so the first packet carries block 1
                    // (sent as 0x01, 0xFE), 0 follows 255, and the log shows the previous number.
                    byte index = 0x00;
                    int nReadBytes = 0;
                    int crc = 0x00;
                    byte[] packetBuffer = new byte[MAX_PACKET_SIZE];

                    while (!stopped) {
                        DebugLog.logFormatted("No.%d Packet Send", index);
                        // Clearing first means a short last read leaves zeros as padding, and the
                        // CRC below covers those zeros.
                        for (int i = 0; i < packetBuffer.length; i++) {
                            packetBuffer[i] = 0x00;
                        }
                        index++;

                        packetBuffer[0] = PREAMBLE;
                        packetBuffer[1] = (byte) (index & 0xFF);
                        packetBuffer[2] = (byte) ((~index) & 0xFF);

                        // Reads at most 1024 bytes into offset 3; read returns -1 at end of file.
                        nReadBytes = inputStream.read(packetBuffer, 3, MAX_PACKET_SIZE - 5);
                        if (nReadBytes > 0) {
                            // CRC-16 over the whole 1024-byte payload
                            crc = 0x00;
                            for (int i = 0; i < MAX_PACKET_SIZE - 5; i++) {
                                crc = crcUpdate(crc, packetBuffer[3 + i]);
                            }

                            // Counts real bytes, not padding: a 2,500-byte file gives 1,024, 2,048
                            // and then 2,500.
                            nReadBlocks += nReadBytes;
                            sentBytes = nReadBlocks;

                            // The CRC sits at offsets 1027 and 1028, high byte first.
                            packetBuffer[MAX_PACKET_SIZE - 2] = (byte) ((crc >> 8) & 0xFF);
                            packetBuffer[MAX_PACKET_SIZE - 1] = (byte) (crc & 0xFF);

                            flgPacketSent = false;
                            // Each try sends the whole packet and waits up to 3,000 ms. ACK
                            // accepts the packet, NAK or CAN ends the wait early and resends,
                            // silence resends after the deadline, and other bytes are skipped.
                            // Five failed tries, at most about 15 s when the terminal stays
                            // silent, end the transfer.
                            for (int iPacketSend = 0; iPacketSend < MAX_RETRY_COUNT && !stopped; iPacketSend++) {
                                // Exit after an ACK: flgPacketSent is set at the end of one pass
                                // and checked at the start of the next.
                                if (flgPacketSent) {
                                    break;
                                }
                                serialComm.sendBytes(packetBuffer);
                                long nPacketRecvTimeout = timeoutDeadline(PACKET_SEND_TIMEOUT);

                                flgReceivedAck = false;
                                while (!isExpired(nPacketRecvTimeout) && !stopped) {
                                    int data = serialComm.readByte();
                                    // A negative value means no byte yet; polling goes on until
                                    // the deadline.
                                    if (data < 0) {
                                        continue;
                                    }
                                    if (data == ACK) {
                                        messageHandler.sendEmptyMessage(6003);
                                        flgReceivedAck = true;
                                        break;
                                    } else if ((data == NAK) || (data == CAN)) {
                                        break;
                                    }
                                }
                                if (flgReceivedAck == false) {
                                    continue;
                                }
                                flgPacketSent = true;
                            }
                            // Five tries without ACK: report failure and leave the loop.
                            if (!flgPacketSent) {
                                messageHandler.sendEmptyMessage(6001);
                                stopped = true;
                                break;
                            }
                        } else {
                            // End of file: one end byte is sent and success is reported without
                            // waiting for a reply. A file whose length is a multiple of 1024 gets
                            // here on the read after its last full packet, so no empty packet is
                            // sent.
                            response[0] = POSTAMBLE;
                            serialComm.sendBytes(response);

                            messageHandler.sendEmptyMessage(6002);
                            stopped = false;
                            break;
                        }
                    }
                } else {
                    // Taken for any protocolType other than 1. Packets are 135 bytes: 0x02, two
                    // fixed bytes, a band index, 128 data bytes, two fixed trailer bytes and an
                    // XOR checksum.
                    final int MAX_PACKET_SIZE = 128 + 7;
                    final int FILE_DUMP_SIZE = 4096;
                    final int MAX_RETRY_COUNT = 5;
                    final int PACKET_SEND_TIMEOUT = 3000;
                    final byte SOH = 0x02;
                    final byte EOT = 0x04;
                    final byte ACK = 0x06;
                    final byte NAK = 0x15;
                    final byte CAN = 0x18;
                    final byte LITTLE_LINUX_ID1 = 0x00;
                    final byte LITTLE_LINUX_ID2 = 0x03;
                    int nReadBlocks = 0;
                    boolean flgPacketSent = false;
                    boolean flgReceivedAck = false;

                    response = new byte[1];
                    byte[] fileDumpBuffer = new byte[FILE_DUMP_SIZE];

                    totalBytes = inputStream.available();
                    if (totalBytes <= 0) {
                        messageHandler.sendEmptyMessage(6001);
                        inputStream.close();
                        return;
                    }

                    // The first 4096 bytes of the file are read ahead and not sent.
                    int nReturnLen = inputStream.read(fileDumpBuffer, 0, FILE_DUMP_SIZE);

                    // A file shorter than 4096 bytes fails here with 6001. The skipped bytes are
                    // taken off totalBytes, so a 10,240-byte file ends at 6,144/6,144 (100%).
                    if (nReturnLen != FILE_DUMP_SIZE) {
                        DebugLog.log("Error! File Dump Failed!");
                        messageHandler.sendEmptyMessage(6001);
                        inputStream.close();
                        return;
                    }
                    totalBytes -= FILE_DUMP_SIZE;

                    sentBytes = 0;
                    byte index = 0x00;
                    int nReadBytes = 0;
                    byte[] packetBuffer = new byte[MAX_PACKET_SIZE];

                    while (!stopped) {
                        DebugLog.logFormatted("No.%d Packet Send", index);
                        for (int i = 0; i < packetBuffer.length; i++) {
                            packetBuffer[i] = 0x00;
                        }

                        packetBuffer[0] = SOH;
                        packetBuffer[1] = 0x20;
                        packetBuffer[2] = 0x20;
                        // block index derived from the bytes sent so far
                        if (sentBytes < 0x7FFF) {
                            index = 0;
                        } else {
                            // Each band after the first spans 0x8000 bytes counted before this
                            // packet: 256 packets in, sentBytes is 32,768 and gives 1, and at
                            // 98,304 it gives 3. Band 19 runs up to 0x11_0000; from there on the
                            // index is 0 again.
                            if (sentBytes < 0x1_0000) {
                                index = 1;
                            } else if (sentBytes < 0x1_8000) {
                                index = 2;
                            } else if (sentBytes < 0x2_0000) {
                                index = 3;
                            } else if (sentBytes < 0x2_8000) {
                                index = 4;
                            } else if (sentBytes < 0x3_0000) {
                                index = 5;
                            } else if (sentBytes < 0x3_8000) {
                                index = 6;
                            } else if (sentBytes < 0x4_0000) {
                                index = 7;
                            } else if (sentBytes < 0x4_8000) {
                                index = 8;
                            } else if (sentBytes < 0x5_0000) {
                                index = 9;
                            } else if (sentBytes < 0x5_8000) {
                                index = 10;
                            } else if (sentBytes < 0x6_0000) {
                                index = 11;
                            } else if (sentBytes < 0x6_8000) {
                                index = 12;
                            } else if (sentBytes < 0x7_0000) {
                                index = 13;
                            } else if (sentBytes < 0x7_8000) {
                                index = 14;
                            } else if (sentBytes < 0x8_0000) {
                                index = 15;
                            } else if (sentBytes < 0x8_8000) {
                                index = 16;
                            } else if (sentBytes < 0x9_0000) {
                                index = 17;
                            } else if (sentBytes < 0x9_8000) {
                                index = 18;
                            } else if (sentBytes < 0x11_0000) {
                                index = 19;
                            } else {
                                index = 0;
                            }
                        }
                        packetBuffer[3] = index;
                        // Reads at most 128 file bytes into offsets 4 to 131, after the 4096 bytes
                        // already consumed above.
                        nReadBytes = inputStream.read(packetBuffer, 4, MAX_PACKET_SIZE - 7);
                        if (nReadBytes > 0) {
                            // XOR checksum over the 128-byte payload
                            byte crcCalc = 0x00;
                            // Example: a last read of 0x01, 0x02, 0x04 followed by 125 zero pad
                            // bytes gives 0x07, since zeros leave an XOR unchanged.
                            for (int i = 0; i < MAX_PACKET_SIZE - 7; i++) {
                                crcCalc ^= packetBuffer[4 + i];
                            }

                            nReadBlocks += nReadBytes;
                            sentBytes = nReadBlocks;

                            // Offsets 132 to 134: the two fixed trailer bytes, then the checksum.
                            packetBuffer[MAX_PACKET_SIZE - 3] = LITTLE_LINUX_ID1;
                            packetBuffer[MAX_PACKET_SIZE - 2] = LITTLE_LINUX_ID2;
                            packetBuffer[MAX_PACKET_SIZE - 1] = crcCalc;

                            flgPacketSent = false;
                            // Same retry rule as protocol 1: five tries of 3,000 ms each, ACK
                            // accepts, NAK or CAN resends.
                            for (int iPacketSend = 0; iPacketSend < MAX_RETRY_COUNT && !stopped; iPacketSend++) {
                                if (flgPacketSent) {
                                    break;
                                }
                                serialComm.sendBytes(packetBuffer);
                                long nPacketRecvTimeout = timeoutDeadline(PACKET_SEND_TIMEOUT);

                                flgReceivedAck = false;
                                while (!isExpired(nPacketRecvTimeout) && !stopped) {
                                    int data = serialComm.readByte();
                                    if (data < 0) {
                                        continue;
                                    }
                                    if (data == ACK) {
                                        messageHandler.sendEmptyMessage(6003);
                                        flgReceivedAck = true;
                                        break;
                                    } else if ((data == NAK) || (data == CAN)) {
                                        break;
                                    }
                                }
                                if (flgReceivedAck == false) {
                                    continue;
                                }
                                flgPacketSent = true;
                            }
                            if (!flgPacketSent) {
                                messageHandler.sendEmptyMessage(6001);
                                stopped = true;
                                break;
                            }
                        } else {
                            // One end byte, no reply awaited.
                            response[0] = EOT;
                            serialComm.sendBytes(response);

                            messageHandler.sendEmptyMessage(6002);
                            stopped = false;
                            break;
                        }
                    }
                }

                // Reached after success, failure or a stop request; the early returns above close
                // the stream themselves.
                inputStream.close();
            } catch (Exception e) {
                // The failure path also marks the thread stopped and closes the stream if it was
                // opened.
                messageHandler.sendEmptyMessage(6001);
                requestStop();
                DebugLog.log(e.toString());
                for (StackTraceElement e2 : e.getStackTrace()) {
                    DebugLog.log(e2.toString());
                }
                e.printStackTrace();
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception closeFailed) {
                    }
                }
            }
        }
    }

    /**
     * Waits on the serial port for the terminal's start signal, then reports 6000; any exception
     * reports 6001.
     */
    private class DownloadReadyThread extends Thread {
        private volatile boolean stopped = false;

        public boolean isRunning() {
            return !stopped;
        }

        public void requestStop() {
            stopped = true;
        }

        @Override
        public void run() {
            try {
                DebugLog.log("================ DownloadReadyThread ===============");

                // 0x43 is ASCII 'C'. Other bytes in between do not reset the count, so 'C', 'x',
                // 'C' is enough.
                final byte C = 0x43;
                int nCount = 0;
                while (!stopped) {
                    // A negative value means nothing was read; the loop polls until stopped.
                    int byteData = serialComm.readByte();
                    if (byteData < 0) {
                        continue;
                    }
                    // the terminal is ready once it has sent 'C' twice
                    if (byteData == C) {
                        if (nCount > 0) {
                            messageHandler.sendEmptyMessage(6000);
                            stopped = true;
                            break;
                        } else {
                            nCount += 1;
                        }
                    }
                }
            } catch (Exception e) {
                messageHandler.sendEmptyMessage(6001);
                requestStop();
                DebugLog.log(e.toString());
                for (StackTraceElement e2 : e.getStackTrace()) {
                    DebugLog.log(e2.toString());
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Lets the terminal reach a TCP host through this device: it reads an address from the serial
     * side, connects, and passes bytes both ways until the terminal ends the session, a send fails
     * or 30 s pass without traffic. It then resets and waits for the next address. step holds the
     * state and is checked once per loop pass.
     */
    private class SmtCommEmulationThread extends Thread {
        private final int SERIAL_BUFFER_SIZE = 2048;
        private final int SOCKET_BUFFER_SIZE = 2048;
        /**
         * If step stays the same and no traffic is relayed for 30,000 ms, run forces step 3.
         */
        private final int MASTER_TICK_TIMEOUT = 30000;
        /**
         * Used both as the connect timeout and as the wait for the host's first data.
         */
        private final int SOCKET_CONNECTION_TIMEOUT = 10000;
        /**
         * Gap in serial input that ends one chunk sent to the socket: 500 ms when use9600 is set,
         * 300 ms for old terminals, 100 ms otherwise.
         */
        private final int INDICATE_TIMEOUT_9600 = 500;
        private final int INDICATE_TIMEOUT_38400 = 300;
        private final int INDICATE_TIMEOUT_DEFAULT = 100;
        private String hostAddr = null;
        private int hostPort = 0;
        // step: 0 = read host address, 1 = connect socket, 2 = relay data, 3 = reset
        private int step = 0;
        private volatile boolean stopped = false;
        private Socket checkSocket = null;
        private long masterTickTimeout = 0;
        /**
         * Replaced at the start of run.
         */
        private int indicateTimeout = INDICATE_TIMEOUT_38400;
        private InputStream readStream = null;
        private OutputStream writeStream = null;

        /**
         * Reads what the socket holds, up to the buffer length; returns 0 when not connected or on
         * an exception, and read's -1 at end of stream. Callers check hasData first, so the read
         * does not wait.
         */
        private int socketRecevie(byte[] buffer) {
            int ret = 0;
            try {
                if (checkSocket.isConnected()) {
                    ret = readStream.read(buffer);
                }
            } catch (Exception e) {
                DebugLog.log(e.toString());
                for (StackTraceElement e2 : e.getStackTrace()) {
                    DebugLog.log(e2.toString());
                }
                e.printStackTrace();
            }
            return ret;
        }

        /**
         * Polls hasData until data arrives, the deadline passes or a stop is requested; returns
         * the count read, or 0 on timeout.
         */
        private int socketRecevieWait(byte[] buffer, long timeOutMil) {
            int ret = 0;
            try {
                long nOperationTimeout = timeoutDeadline(timeOutMil);
                while (true) {
                    if (isExpired(nOperationTimeout) || stopped) {
                        break;
                    }
                    // isConnected() stays true once a socket has connected, even after it is
                    // closed, so this loop ends on data, at the deadline or on stop.
                    if (!checkSocket.isConnected()) {
                        break;
                    }
                    if (hasData()) {
                        ret = socketRecevie(buffer);
                        break;
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e.toString());
                for (StackTraceElement e2 : e.getStackTrace()) {
                    DebugLog.log(e2.toString());
                }
                e.printStackTrace();
            }
            return ret;
        }

        private long timeoutDeadline(long timeoutMs) {
            return System.currentTimeMillis() + timeoutMs;
        }

        /**
         * False when there is no connected socket or the write throws; run treats false as the end
         * of the session.
         */
        private boolean socketSend(byte[] sendBuf, int offset, int len) {
            boolean ret = false;
            try {
                if ((checkSocket != null) && checkSocket.isConnected()) {
                    writeStream.write(sendBuf, offset, len);
                    ret = true;
                }
            } catch (Exception e) {
                DebugLog.log(e.toString());
                for (StackTraceElement e2 : e.getStackTrace()) {
                    DebugLog.log(e2.toString());
                }
                e.printStackTrace();
            }
            return ret;
        }

        private void clearBuffer(byte[] buffer) {
            if (buffer == null) {
                return;
            }
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = 0x00;
            }
        }

        private boolean isExpired(long nOperationMil) {
            return nOperationMil < currentTime();
        }

        /**
         * Closes any earlier socket, then connects with a 10,000 ms timeout. A refused,
         * unreachable or timed-out connect throws, the catch logs it and false is returned, and
         * step 1 then moves to step 3. On success the streams are kept for the relay.
         */
        private boolean connectSocket() {
            try {
                if (checkSocket != null) {
                    checkSocket.close();
                }
                checkSocket = new Socket();
                DebugLog.log("Connection destination ... [" + hostAddr + ":" + hostPort + "]");
                checkSocket.connect(new InetSocketAddress(hostAddr, hostPort), SOCKET_CONNECTION_TIMEOUT);
                if (checkSocket.isConnected()) {
                    DebugLog.log("Connection completed! [" + hostAddr + ":" + hostPort);
                    readStream = checkSocket.getInputStream();
                    writeStream = checkSocket.getOutputStream();
                    return true;
                } else {
                    messageHandler.sendEmptyMessage(7001);
                    closeSocket();
                    requestStop();
                }
            } catch (Exception e) {
                DebugLog.log(e.toString());
                for (StackTraceElement e2 : e.getStackTrace()) {
                    DebugLog.log(e2.toString());
                }
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Sets the field to null, so later isConnected calls on it throw inside the helpers' try
         * blocks and those helpers return 0 or false.
         */
        private void closeSocket() {
            try {
                DebugLog.log("Close socket...");
                if (checkSocket != null) {
                    checkSocket.close();
                    checkSocket = null;
                }
            } catch (Exception e) {
                DebugLog.log(e.toString());
                for (StackTraceElement e2 : e.getStackTrace()) {
                    DebugLog.log(e2.toString());
                }
                e.printStackTrace();
            }
        }

        /**
         * True when the socket stream reports bytes ready; false on any error or before a stream
         * exists.
         */
        private boolean hasData() {
            boolean ret = false;
            try {
                if ((readStream != null) && checkSocket.isConnected()) {
                    ret = readStream.available() > 0;
                }
            } catch (Exception e) {
                DebugLog.log(e.toString());
                for (StackTraceElement e2 : e.getStackTrace()) {
                    DebugLog.log(e2.toString());
                }
                e.printStackTrace();
            }
            return ret;
        }

        private long currentTime() {
            return System.currentTimeMillis();
        }

        public boolean isRunning() {
            return !stopped;
        }

        /**
         * Closing the socket ends a connect that blocks, so a caller's join returns at once, and
         * no connection is left open when the thread ends.
         */
        public void requestStop() {
            stopped = true;
            closeSocket();
        }

        @Override
        public void run() {
            try {
                // One 2,048-byte buffer per direction; no chunk exceeds these sizes.
                byte[] readSocketBytes = new byte[SOCKET_BUFFER_SIZE];
                byte[] readSerialBuffer = new byte[SERIAL_BUFFER_SIZE];
                // prevStep -1 forces a deadline restart on the first pass; readContext and counts
                // hold the address parser's state.
                int prevStep = -1;
                int readContext = 0;
                int counts = 0;
                long connectionTime = 0;
                DebugLog.log("================ SmtCommEmulationThread ===============");
                masterTickTimeout = timeoutDeadline(MASTER_TICK_TIMEOUT);

                // isOldTerm is checked first, so an old terminal gets 300 ms even when use9600 is
                // set.
                if (isOldTerm) {
                    indicateTimeout = INDICATE_TIMEOUT_38400;
                } else if (use9600) {
                    indicateTimeout = INDICATE_TIMEOUT_9600;
                } else {
                    indicateTimeout = INDICATE_TIMEOUT_DEFAULT;
                }

                DebugLog.log("m_iIndicateTimeout : " + indicateTimeout + "ms");

                hostAddr = null;
                hostPort = 0;
                // Counters start at zero for each relay thread.
                rxCount = 0;
                txCount = 0;

                // Starting in step 3 flushes the serial input and clears state before the first
                // address is read.
                step = 3;

                stepLoop:
                while (!stopped) {
                    // A silent step 0 also times out: after 30 s it passes through step 3, which
                    // flushes serial input, and returns to 0.
                    if (isExpired(masterTickTimeout)) {
                        DebugLog.log("======= MasterTick Timeout!! =======");
                        step = 3;
                    }
                    // Every change of step renews the 30 s deadline; relayed traffic renews it in
                    // step 2.
                    if (prevStep != step) {
                        masterTickTimeout = timeoutDeadline(MASTER_TICK_TIMEOUT);
                        prevStep = step;
                    }
                    switch (step) {
                        case 0: {
                            if (serialComm.hasRxData()) {
                                int readValue = serialComm.readByte();
                                if (readValue == -1) {
                                    break;
                                }
                                switch (readContext) {
                                    case 0: {
                                        // Any byte other than an opener discards the buffer and
                                        // keeps waiting.
                                        if (readValue != '%' && readValue != '\r') {
                                            clearBuffer(readSerialBuffer);
                                            counts = 0;
                                            break;
                                        } else {
                                            readContext += 1;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        if (readValue == '%' || readValue == '\r') {
                                            // 12 digits of IPv4 address followed by the port
                                            String addrString = new String(readSerialBuffer, 0, counts);

                                            try {
                                                // Integer.parseInt drops each group's leading zeros,
                                                // so 001 becomes 1. Exactly 12 digits leave an empty
                                                // port string, which fails to parse and drops the
                                                // address.
                                                hostAddr = String.valueOf(Integer.parseInt(addrString.substring(0, 3)));
                                                hostAddr += ".";
                                                hostAddr += String.valueOf(Integer.parseInt(addrString.substring(3, 6)));
                                                hostAddr += ".";
                                                hostAddr += String.valueOf(Integer.parseInt(addrString.substring(6, 9)));
                                                hostAddr += ".";
                                                hostAddr += String.valueOf(Integer.parseInt(addrString.substring(9, 12)));

                                                // The port is everything after the twelfth digit;
                                                // step 1 runs on the next pass.
                                                hostPort = Integer.parseInt(addrString.substring(12, addrString.length()));
                                                step = 1;
                                            } catch (RuntimeException notAnAddress) {
                                                // Too short or not digits: dropped, and the next
                                                // '%' or CR opens a new address.
                                            }

                                            readContext = 0;
                                            counts = 0;
                                        } else if (readValue == 16 || readValue == 4) {
                                            readContext = 0;
                                            counts = 0;
                                        } else if (counts < readSerialBuffer.length) {
                                            readSerialBuffer[counts++] = (byte) readValue;
                                        } else {
                                            clearBuffer(readSerialBuffer);
                                            readContext = 0;
                                            counts = 0;
                                        }
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 1: {
                            // Shows the connecting screen; the host must send data first, within
                            // 10 s, or the session resets.
                            messageHandler.sendEmptyMessage(6004);
                            counts = 0;
                            if (hostAddr != null) {
                                if (connectSocket()) {
                                    clearBuffer(readSocketBytes);
                                    counts = socketRecevieWait(readSocketBytes, SOCKET_CONNECTION_TIMEOUT);
                                    DebugLog.log("(STEP_SOCK_CONNECTION) socketRecevieWait Result = " + counts);
                                    if (counts > 0) {
                                        // The host's first data goes to the terminal before
                                        // relaying starts.
                                        serialComm.writeBytes(readSocketBytes, 0, counts);

                                        clearBuffer(readSerialBuffer);
                                        clearBuffer(readSocketBytes);

                                        step = 2;

                                        counts = 0;
                                        break;
                                    }
                                }
                                // Failed connect or no first data: reset through step 3.
                                step = 3;
                            }
                            break;
                        }
                        case 2: {
                            // serial 수신. 입력이 indicateTimeout 동안 없거나 종료 문자가 오면 socket 으로 전송.
                            if (serialComm.hasRxData()) {
                                // While a chunk is gathered the socket side is not read; host data
                                // waits until the chunk has gone out.
                                while (true) {
                                    int readValue = serialComm.readByte();
                                    if (readValue != -1) {
                                        // Each byte restarts the gap deadline, so a chunk ends
                                        // only after indicateTimeout with no byte or when the
                                        // buffer is full. At 100 ms, bytes arriving 20 ms apart
                                        // join one chunk.
                                        connectionTime = timeoutDeadline(indicateTimeout);
                                        // Byte 16 or 4 ends the session (6005). Whatever is buffered
                                        // is still sent, then step 3 resets.
                                        if ((readValue == 16) || (readValue == 4)) {
                                            step = 3;
                                            messageHandler.sendEmptyMessage(6005);
                                        } else {
                                            readSerialBuffer[counts++] = (byte) readValue;
                                            if (!isExpired(connectionTime) && counts < readSerialBuffer.length) {
                                                continue;
                                            }
                                        }
                                    } else if (!isExpired(connectionTime)) {
                                        // No byte yet and the gap not over: keep polling.
                                        continue;
                                    }
                                    if (counts > 0) {
                                        if (socketSend(readSerialBuffer, 0, counts)) {
                                            // txCount and the 6007 code report the chunk, and the
                                            // 30 s deadline restarts.
                                            txCount += counts;
                                            messageHandler.sendEmptyMessage(6007);
                                            masterTickTimeout = timeoutDeadline(MASTER_TICK_TIMEOUT);
                                            clearBuffer(readSerialBuffer);
                                            counts = 0;
                                        } else {
                                            // Send failed: skip the socket side and reset.
                                            step = 3;
                                            continue stepLoop;
                                        }
                                    }
                                    break;
                                }
                            }

                            // socket 수신. serial 로 전송.
                            if (hasData()) {
                                // Reads up to 2,048 bytes the host has sent and writes them
                                // straight to the terminal.
                                int recvLen = socketRecevie(readSocketBytes);
                                DebugLog.log("(STEP_SOCK_SEND_RECEIVE) iSockBufLen = " + recvLen);

                                if (recvLen > 0) {
                                    serialComm.writeBytes(readSocketBytes, 0, recvLen);
                                    rxCount += recvLen;
                                    messageHandler.sendEmptyMessage(6007);
                                    masterTickTimeout = timeoutDeadline(MASTER_TICK_TIMEOUT);
                                    clearBuffer(readSocketBytes);
                                }
                            }
                            break;
                        }
                        case 3: {
                            // Reset: discard pending serial input, close the socket and clear
                            // parser state; hostAddr keeps its old value until the next address
                            // replaces it.
                            serialComm.flushComm();
                            closeSocket();
                            clearBuffer(readSocketBytes);
                            clearBuffer(readSerialBuffer);
                            step = 0;
                            counts = 0;
                            readContext = 0;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends the thread: 6006 shows the failure screen, and requestStop
                // closes the socket.
                messageHandler.sendEmptyMessage(6006);
                requestStop();
                DebugLog.log(e.toString());
                for (StackTraceElement e2 : e.getStackTrace()) {
                    DebugLog.log(e2.toString());
                }
                e.printStackTrace();
            }
        }
    }
}
