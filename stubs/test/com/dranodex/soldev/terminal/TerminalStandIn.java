// Stand-in for the payment terminal on the FT312D USB accessory link: a device, not rebuilt, and
// compiled for tests and runs only. socat joins the file that Robolectric's UsbManager opens as the
// accessory to a pty that this class works as the terminal would: it reads the port config, sends
// "CC" when ready, checks each download packet (protocol 1: 0x02, block number and complement,
// 1024 data bytes, CRC-16 high then low; other protocols: 0x02 0x20 0x20 index, 128 data bytes,
// 0x00 0x03, XOR), answers ACK or NAK, keeps the data it got and sees the closing 0x04. For the
// relay it sends and reads raw bytes. hangUp() is the cable pulled out.
package com.dranodex.soldev.terminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TerminalStandIn {
    private static final int ACK = 0x06;
    private static final int NAK = 0x15;

    private final Process socat;
    private final RandomAccessFile port;
    private final BlockingQueue<Integer> fromApp = new LinkedBlockingQueue<>();
    /** The file data taken from acknowledged packets. */
    public final ByteArrayOutputStream data = new ByteArrayOutputStream();
    /** Each acknowledged packet as it came, and the window index of the 135-byte ones. */
    public final List<byte[]> packets = new ArrayList<>();
    public final List<Integer> windowIndexes = new ArrayList<>();
    public volatile int naks;
    public volatile boolean endSeen;

    /** appEnd: the path that the app opens as the accessory. */
    public TerminalStandIn(Path appEnd) throws Exception {
        Path ownEnd = appEnd.resolveSibling("terminal-end");
        Files.deleteIfExists(appEnd);
        Files.deleteIfExists(ownEnd);
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + appEnd, "pty,raw,echo=0,link=" + ownEnd)
                .inheritIO().start();
        for (int i = 0; !(Files.exists(appEnd) && Files.exists(ownEnd)); i++) {
            if (i > 200) throw new IOException("socat made no pty pair");
            Thread.sleep(10);
        }
        port = new RandomAccessFile(ownEnd.toFile(), "rw");
        Thread reader = new Thread(() -> {
            try {
                for (int b; (b = port.read()) >= 0; ) fromApp.add(b);
            } catch (IOException hungUp) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public int readByte() throws Exception {
        Integer b = fromApp.poll(10, TimeUnit.SECONDS);
        if (b == null) throw new IOException("the app sent nothing");
        return b;
    }

    public byte[] read(int length) throws Exception {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) bytes[i] = (byte) readByte();
        return bytes;
    }

    public void send(byte... bytes) throws IOException {
        port.write(bytes);
    }

    public void send(String text) throws IOException {
        send(text.getBytes(StandardCharsets.US_ASCII));
    }

    /** Takes a file as the terminal does, in a thread of its own, until the closing 0x04. */
    public void receiveFile(int protocol) {
        Thread receiver = new Thread(() -> {
            try {
                int block = 1;
                while (true) {
                    int first = readByte();
                    if (first == 0x04) {
                        endSeen = true;
                        return;
                    }
                    byte[] packet = new byte[protocol == 1 ? 1029 : 135];
                    packet[0] = (byte) first;
                    for (int i = 1; i < packet.length; i++) packet[i] = (byte) readByte();
                    boolean good = protocol == 1 ? blockPacketGood(packet, block) : windowPacketGood(packet);
                    if (!good || naks > 0) {
                        if (naks > 0) naks--;
                        send((byte) NAK);
                        continue;
                    }
                    packets.add(packet);
                    if (protocol == 1) {
                        data.write(packet, 3, 1024);
                        block++;
                    } else {
                        data.write(packet, 4, 128);
                        windowIndexes.add((int) packet[3]);
                    }
                    send((byte) ACK);
                }
            } catch (Exception stopped) {
            }
        });
        receiver.setDaemon(true);
        receiver.start();
    }

    private static boolean blockPacketGood(byte[] p, int block) {
        int crc = crc16(p, 3, 1024);
        return p[0] == 0x02 && p[1] == (byte) block && p[2] == (byte) ~block
                && (p[1027] & 0xff) == crc >> 8 && (p[1028] & 0xff) == (crc & 0xff);
    }

    private static boolean windowPacketGood(byte[] p) {
        byte xor = 0;
        for (int i = 4; i < 132; i++) xor ^= p[i];
        return p[0] == 0x02 && p[1] == 0x20 && p[2] == 0x20 && p[132] == 0x00 && p[133] == 0x03 && p[134] == xor;
    }

    /** CRC-16, polynomial 0x1021, start 0, bit by bit. */
    private static int crc16(byte[] bytes, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (bytes[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xffff;
        }
        return crc;
    }

    /** The cable pulled out: the app's end of the link hangs up. */
    public void hangUp() {
        socat.destroy();
        try {
            socat.waitFor(5, TimeUnit.SECONDS);
            port.close();
        } catch (Exception ignored) {
        }
    }

    public void hangUpAfter(long millis) {
        new Thread(() -> {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException ignored) {
            }
            hangUp();
        }).start();
    }
}
