/*
 * Drives AppDownloaderActivity end to end under Robolectric: a TerminalStandIn plays the terminal
 * over the USB accessory's file, and a loopback ServerSocket plays the TCP host for the relay
 * modes. Each test attaches the accessory, opens the activity either directly through download or
 * through the main and terminal-select screens, then scripts the terminal's replies and waits on
 * the status texts or on TerminalScanner's static fields. Because those fields and debugMode are
 * static, tests clear them before use and unplug restores them after each test.
 */
package com.dranodex.soldev.mobileterminaldownloader;

import static com.dranodex.soldev.mobileterminaldownloader.AppMainActivityTest.text;
import static com.dranodex.soldev.mobileterminaldownloader.AppTermSelectActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dranodex.soldev.comm.TerminalScanner;
import com.dranodex.soldev.terminal.TerminalStandIn;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppDownloaderActivityTest {
    /**
     * Set by attach; unplug hangs it up, and a test may call attach again to get a fresh one.
     */
    TerminalStandIn terminal;
    UsbAccessory accessory;
    UsbManager usb;
    /**
     * The last downloader opened through open, cancelled by unplug if it is still running.
     */
    Activity opened;
    /**
     * Listening socket from startHost; closing it in unplug also ends the echo thread.
     */
    ServerSocket host;
    /** What the TCP host stand-in read, a read each. */
    final BlockingQueue<String> hostReads = new LinkedBlockingQueue<>();

    /** Plugs the terminal stand-in in as the FT312D accessory. */
    TerminalStandIn attach() throws Exception {
        // The accessory is marked attached and permitted on the shadow UsbManager before the
        // activity is built, so the activity finds it during setup.
        accessory = new UsbAccessory("FTDI", "Android Accessory FT312D", "terminal", "1.0", "", "0001");
        usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        shadowOf(usb).grantPermission(accessory);
        // The TerminalStandIn works over a file under Robolectric's temp directory at this fixed
        // name.
        terminal = new TerminalStandIn(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file"));
        return terminal;
    }

    @After
    public void unplug() throws Exception {
        // Cancel goes first so the activity stops its work before the terminal hangs up and the
        // host closes under it; debugMode is static and would otherwise carry into later tests.
        if (opened != null && !opened.isFinishing()) opened.findViewById(R.id.btn_cancel).performClick();
        if (terminal != null) terminal.hangUp();
        if (host != null) host.close();
        TerminalScanner.debugMode = false;
    }

    /**
     * The terminal sends once the relay has made the given count of resets, as each reset flushes
     * what the terminal sent before it. The relay logs its resets in debug mode.
     */
    void sendAfterResets(int resets, String text) throws Exception {
        // The log lasts the whole test, so the count is cumulative: a second relay session passes
        // 2 to wait for the second reset. Sending before the reset would let the reset flush the
        // text.
        waitFor(() -> ShadowLog.getLogsForTag("_DranodexCommon_").stream().filter(item -> item.msg.equals("Close socket...")).count() >= resets);
        terminal.send(text);
    }

    /** The TCP host stand-in on this machine: greets each connection, then answers what it reads. */
    int startHost() throws Exception {
        // Port 0 takes any free port on loopback; its number is returned for the terminal's
        // address line.
        host = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Only one connection is accepted; the thread greets it, then writes back each read as
            // it arrives and queues its text for the test to poll.
            try (Socket socket = host.accept()) {
                socket.getOutputStream().write("HELLO".getBytes(StandardCharsets.US_ASCII));
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[2048];
                // The loop ends at end of stream; closing host in unplug breaks accept or read
                // with an exception that is dropped on purpose.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    hostReads.add(new String(buffer, 0, n, StandardCharsets.US_ASCII));
                    socket.getOutputStream().write(buffer, 0, n);
                }
            } catch (Exception closed) {
            }
        }).start();
        return host.getLocalPort();
    }

    /** The downloader opened by a terminal-select button, at the given cover flow position. */
    Activity openFromButton(int modeButton, String label, int position, int baud) throws Exception {
        // Walks the real screens: main button, cover flow position, then the labelled button, and
        // uses the downloader intent that button started.
        ActivityController<AppTermSelectActivity> select = AppTermSelectActivityTest.openFromMain(modeButton);
        Intent intent = AppTermSelectActivityTest.select(select, position, label);
        // The select activity is destroyed once its intent is taken, so only the downloader runs
        // from here.
        select.pause().stop().destroy();
        attach();
        // The relay logs its resets in debug mode, and sendAfterResets waits for them.
        TerminalScanner.debugMode = true;
        return open(intent, baud);
    }

    static File file(String name, byte[] content) throws Exception {
        // Writes under the shadow external storage, where the select screen's scan finds files.
        return Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), content).toFile();
    }

    static Intent download(File file, int protocol, int dnSet) {
        // Builds the intent the select screen would build, taking extraTermName from
        // detectTermName on the file's name so it agrees with what the scanner gives that name.
        return new Intent().putExtra("extraShowMode", 101).putExtra("extraProtocolType", protocol)
                .putExtra("extraDnSetType", dnSet).putExtra("extraFilepath", file.getPath())
                .putExtra("extraTermName", TerminalScanner.detectTermName(file.getName())).putExtra("extraIsExternal", true);
    }

    /** Opens the downloader; the terminal gets the port config and the guide shows. */
    Activity open(Intent intent, int baud) throws Exception {
        // setup runs create, start and resume; opening the port writes the 8-byte config before
        // anything else reaches the terminal.
        Activity activity = opened = Robolectric.buildActivity(AppDownloaderActivity.class, intent).setup().get();
        byte[] config = terminal.read(8);
        // The baud goes low byte first in three bytes: 115200 is 0x01C200, giving 0x00, 0xC2,
        // 0x01; 38400 is 0x009600, giving 0x00, 0x96, 0x00. The last five bytes are fixed.
        assertArrayEquals(new byte[] {(byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), 0, 8, 1, 0, 0}, config);
        // Tests script the terminal only after progressState reaches 1001.
        waitFor(() -> TerminalScanner.progressState == 1001);
        return activity;
    }

    static String top(Activity activity) {
        return text(activity, R.id.tv_status_top);
    }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        // Seeding with the length makes the content the same on every run.
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    @Test
    public void fileButtonSendsFileWithProtocol1() throws Exception {
        byte[] content = random(1500);
        file("CB00100.bin", content);
        // Position 0 with this label is the CB00100 button the scan built from the file just
        // written.
        Activity activity = openFromButton(R.id.btn_1k_mode, "일반 (CB00100)", 0, 115200);
        assertEquals(activity.getString(R.string.cmt_need_downmode), top(activity));
        // Every change to the bottom line is kept, because the 100 percent line can be replaced
        // before the wait below sees it.
        List<String> progress = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.tv_status_bottom)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { progress.add(s.toString()); }
        });

        // receiveFile arms the terminal first; the two C bytes then start the transfer.
        terminal.receiveFile(1);
        terminal.send("CC");
        waitFor(() -> top(activity).equals("[CB00100] 파일 전송 완료!"));
        assertTrue(terminal.endSeen);
        // 1500 bytes go out as two 1024-byte blocks, so the terminal holds 2048 bytes: the content
        // followed by 548 zero bytes, which is what Arrays.copyOf pads with.
        assertArrayEquals(Arrays.copyOf(content, 2048), terminal.data.toByteArray());
        assertTrue(progress.toString(), progress.contains("1,500/1,500 Bytes (100% 완료)"));
    }

    @Test
    public void protocol1PacketCarriesBlockNumberAndCrc16() throws Exception {
        attach();
        // Opened directly, without the select screens, with protocol 1 and download set 201.
        Activity activity = open(download(file("CD00100.bin", "123456789".getBytes()), 1, 201), 115200);
        terminal.receiveFile(1);
        terminal.send("CC");
        waitFor(() -> top(activity).endsWith("파일 전송 완료!"));
        byte[] packet = terminal.packets.get(0);
        // 1029 is 3 header bytes, 1024 data bytes holding the 9-byte payload padded out, and 2
        // check bytes.
        assertEquals(1029, packet.length);
        // The header is the start byte, block number 1 and its complement 0xFE, which is 0xFF
        // minus 1.
        assertArrayEquals(new byte[] {0x02, 0x01, (byte) 0xFE}, Arrays.copyOf(packet, 3));
        // The closing two bytes are the block's CRC16 as this payload gives it.
        assertArrayEquals(new byte[] {0x1D, 0x54}, Arrays.copyOfRange(packet, 1027, 1029));
    }

    @Test
    public void otherProtocolWaitsForButtonSkips4096AndSendsXorWindows() throws Exception {
        // 4096 + 0x8000 + 300 is 37164 bytes; the first 4096 are skipped, leaving 33068 to send.
        byte[] content = random(4096 + 0x8000 + 300);
        attach();
        Activity activity = open(download(file("KF00100.bin", content), 2, 205), 115200);
        // Protocol 2 shows its own prompt, and here the transfer is started by the 다운로드 button
        // with no C bytes from the terminal.
        assertEquals(activity.getString(R.string.cmt_need_t222_downmode), top(activity));
        Button button = activity.findViewById(R.id.btn_retry);
        assertEquals("다운로드", button.getText().toString());

        terminal.receiveFile(2);
        button.performClick();
        waitFor(() -> top(activity).equals("[KF00100] 파일 전송 완료!"));
        byte[] sent = Arrays.copyOfRange(content, 4096, content.length);
        // 33068 bytes in 128-byte packets make 259, the last padded with zeros, so the terminal
        // gets 33152 bytes.
        assertArrayEquals(Arrays.copyOf(sent, 259 * 128), terminal.data.toByteArray());
        List<Integer> indexes = new ArrayList<>();
        // Each 0x8000-byte window holds 256 packets of 128 bytes, so packets 0 to 255 carry window
        // index 0 and the last three index 1.
        for (int i = 0; i < 259; i++) indexes.add(i < 256 ? 0 : 1);
        assertEquals(indexes, terminal.windowIndexes);
        assertTrue(terminal.endSeen);
    }

    @Test
    public void fiveNaksOrAnEmptyFileFail() throws Exception {
        attach();
        // Five NAKs in a row end the transfer, and no packet is recorded as received.
        terminal.naks = 5;
        Activity activity = open(download(file("CB00100.bin", random(100)), 1, 201), 115200);
        terminal.receiveFile(1);
        terminal.send("CC");
        waitFor(() -> top(activity).equals(activity.getString(R.string.cmt_down_failed)));
        assertTrue(terminal.packets.isEmpty());
        terminal.hangUp();

        // A fresh attach gives a new terminal for the empty-file case; it is never armed with
        // receiveFile, and the empty file fails on the C bytes alone.
        attach();
        Activity empty = open(download(file("CB00200.bin", new byte[0]), 1, 201), 115200);
        terminal.send("CC");
        waitFor(() -> top(empty).equals(empty.getString(R.string.cmt_down_failed)));
    }

    @Test
    public void cancelWithPortOpenEndsOnDetach() throws Exception {
        attach();
        // downloadStatus is static, so it is cleared before the activity sets it.
        TerminalScanner.downloadStatus = 0;
        Activity activity = open(download(file("CB00100.bin", random(100)), 1, 201), 115200);
        activity.findViewById(R.id.btn_cancel).performClick();
        // With the port still open, cancel only asks for the cable to be pulled and keeps the
        // activity running.
        assertEquals(activity.getString(R.string.cmt_need_usb_close), top(activity));
        assertTrue(!activity.isFinishing());

        // The terminal hangs up after 300 ms and the detach broadcast names the same accessory;
        // the activity then finishes with status 4003.
        terminal.hangUpAfter(300);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
        waitFor(activity::isFinishing);
        assertEquals(4003, TerminalScanner.downloadStatus);
    }

    @Test
    public void noAccessoryShowsRetryThatFindsItAgain() throws Exception {
        TerminalScanner.downloadStatus = 0;
        // No attach has run, so the downloader finds no accessory and offers retry.
        Activity activity = Robolectric.buildActivity(AppDownloaderActivity.class,
                download(file("CB00100.bin", random(100)), 1, 201)).setup().get();
        waitFor(() -> top(activity).equals(activity.getString(R.string.cmt_usb_close)));
        Button retry = activity.findViewById(R.id.btn_retry);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals("재시도", retry.getText().toString());

        // Another maker's demo accessory of version 1.0 is not the terminal's link.
        attach();
        UsbAccessory other = new UsbAccessory("Other", "FTDIUARTDemo", "demo", "1.0", "", "0002");
        shadowOf(usb).setAttachedUsbAccessory(other);
        shadowOf(usb).grantPermission(other);
        retry.performClick();
        // Idling the main looper runs the retry's work before the top text is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.cmt_usb_close), top(activity));

        // The terminal's accessory keeps the permission granted in attach, so the next retry opens
        // the port.
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        retry.performClick();
        waitFor(() -> top(activity).equals(activity.getString(R.string.cmt_need_downmode)));
        // Reads off the config bytes that opening the port wrote.
        terminal.read(8);

        // Cancelled, then the cable is pulled: the port error is the result.
        activity.findViewById(R.id.btn_cancel).performClick();
        terminal.hangUp();
        waitFor(activity::isFinishing);
        // Hanging up instead of sending the detach broadcast ends with 4002, not the 4003 of
        // cancelWithPortOpenEndsOnDetach.
        assertEquals(4002, TerminalScanner.downloadStatus);
    }

    @Test
    public void stmsButtonRelaysTerminalToHost() throws Exception {
        // The STMS button at position 0 opens the downloader in relay mode at 115200.
        Activity activity = openFromButton(R.id.btn_stms_mode, "STMS로 다운로드 시작", 0, 115200);
        assertEquals(activity.getString(R.string.cmt_need_stms_downmode), top(activity));
        assertEquals(activity.getString(R.string.cmt_need_stms_new_downmode_detail1), text(activity, R.id.tv_status_bottom));

        sendAfterResets(1, "%127000000001" + startHost() + "%");
        waitFor(() -> top(activity).equals(activity.getString(R.string.cmt_stms_downloading)));
        // The host's greeting reaches the terminal through the relay.
        assertEquals("HELLO", new String(terminal.read(5), StandardCharsets.US_ASCII));
        terminal.send("FRAME1");
        // FRAME1 reaches the host, which echoes it back to the terminal.
        assertEquals("FRAME1", hostReads.poll(10, TimeUnit.SECONDS));
        assertEquals("FRAME1", new String(terminal.read(6), StandardCharsets.US_ASCII));
        // The test expects the counters at 6 and 6 after this exchange, in exactly this format.
        waitFor(() -> text(activity, R.id.tv_status_bottom_second).equals("(송신 6/ 수신 6)"));

        // A single byte 4 from the terminal ends the session with the complete message.
        terminal.send((byte) 4);
        waitFor(() -> top(activity).equals(activity.getString(R.string.cmt_stms_download_complete)));
    }

    @Test
    public void relayDropsRefusedHostsAndCutAddressLines() throws Exception {
        // SMTCOMM runs through the same relay and status texts as STMS.
        Activity activity = openFromButton(R.id.btn_smtcomm_mode, "SMTCOMM 모드 시작", 0, 115200);
        assertEquals(activity.getString(R.string.cmt_need_smtcomm_need_new_setting_detail), text(activity, R.id.tv_status_bottom));
        int closedPort;
        // Binding and then closing a probe yields a port with nothing listening, so the relay's
        // connect is refused.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = probe.getLocalPort();
        }
        sendAfterResets(1, "%127000000001" + closedPort + "%");
        // A refused host still shows the downloading text, and a second reset follows before the
        // relay takes a new address line.
        waitFor(() -> top(activity).equals(activity.getString(R.string.cmt_stms_downloading)));

        // A cut address, a byte 16 and a line too short for an address all come before the full
        // line; only the full line connects, as the greeting shows.
        sendAfterResets(2, "%12700");
        terminal.send((byte) 16);
        terminal.send("%12700%");
        terminal.send("%127000000001" + startHost() + "%");
        assertEquals("HELLO", new String(terminal.read(5), StandardCharsets.US_ASCII));
    }

    @Test
    public void cancelWhileTheHostIsSilentReturnsAtOnce() throws Exception {
        Activity activity = openFromButton(R.id.btn_stms_mode, "STMS로 다운로드 시작", 0, 115200);
        // The silent host accepts but never writes, so the relay waits in a read; the 10 s timeout
        // only bounds accept in case the relay never connects.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(10000);
            sendAfterResets(1, "%127000000001" + silent.getLocalPort() + "%");
            silent.accept();
            long start = System.currentTimeMillis();
            activity.findViewById(R.id.btn_cancel).performClick();
            // Cancel must come back within 3 s although the relay's socket has nothing to read.
            assertTrue(System.currentTimeMillis() - start < 3000);
        }
    }

    @Test
    public void oldTerminalGets38400AndA300msFrameGap() throws Exception {
        // Cover flow position 7 is the terminal whose config is expected at 38400.
        Activity activity = openFromButton(R.id.btn_smtcomm_mode, "SMTCOMM 모드 시작", 7, 38400);
        assertEquals(activity.getString(R.string.cmt_need_smtcomm_need_setting_detail_old), text(activity, R.id.tv_status_bottom));
        sendAfterResets(1, "%127000000001" + startHost() + "%");
        assertEquals("HELLO", new String(terminal.read(5), StandardCharsets.US_ASCII));
        terminal.send("AB");
        // The 150 ms pause is shorter than the 300 ms frame gap, so the test expects AB and CD to
        // reach the host in a single read.
        Thread.sleep(150);
        terminal.send("CD");
        assertEquals("ABCD", hostReads.poll(10, TimeUnit.SECONDS));
    }
}
