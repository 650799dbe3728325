/*
 * Runs a serial link over an FTDI FT312D-type USB accessory. resumeAccessory finds a matching
 * accessory the app already has permission for and stores it. openCommPort then opens its
 * descriptor, sends an 8-byte configuration, registers a detach receiver and starts ReadThread,
 * which copies incoming bytes into the shared rxBuffer queue. Callers poll hasRxData and readByte,
 * and write with sendBytes or writeBytes. Progress is reported to the handler as empty messages
 * with codes 5001 to 5006 and -1. destroyAccessory, also run when the accessory is detached,
 * closes the port, unregisters the receiver and stops the reader.
 */
package com.dranodex.soldev.comm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

@TargetApi(12)
public class UsbAccessoryComm {
    private Context context = null;
    private UsbManager usbManager = null;
    private UsbAccessory accessory = null;
    private PendingIntent permissionIntent = null;
    private ParcelFileDescriptor fileDescriptor = null;
    private Handler handler = null;
    private FileInputStream inputStream = null;
    private FileOutputStream outputStream = null;
    /**
     * Filled by ReadThread and drained by readByte callers; every access locks on the queue
     * itself. It stays null until flushComm creates it.
     */
    private Queue<Byte> rxBuffer = null;
    /**
     * Cleared by closeCommPort, including when the reader closes the port after repeated
     * end-of-stream reads.
     */
    private boolean portOpened = false;
    /**
     * Keeps unregisterReceiver from being called before registration.
     */
    private boolean receiverRegistered = false;
    private long baudRate = 115200L;
    private UsbAccessoryComm.ReadThread readThread = null;
    /**
     * Acts only when the detached accessory equals the one held here; other accessories are
     * ignored.
     */
    private BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        public void onReceive(Context receiverContext, Intent intent) {
            if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(intent.getAction())) {
                UsbAccessory usbAccessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                if (usbAccessory.equals(UsbAccessoryComm.this.accessory)) {
                    DebugLog.log("USB Accessory removed!");
                    UsbAccessoryComm.this.destroyAccessory();
                }
            }

        }
    };

    @TargetApi(12)
    public UsbAccessoryComm(Activity activity, Handler Handler) {
        this.initHandler(activity, 115200L, Handler);
    }

    public UsbAccessoryComm(Activity activity, long baudRate, Handler Handler) {
        this.initHandler(activity, baudRate, Handler);
    }

    private void initHandler(Activity activity, long baudRate, Handler Handler) {
        DebugLog.log("METHOD: initUSBHandler()");
        this.context = activity;
        this.handler = Handler;
        this.baudRate = baudRate;
    }

    /**
     * Reads into the whole buffer from index 0. The result is whatever readBytes returns: a byte
     * count, -1 at end of stream, -4 on IOException, or 0 when no stream is open.
     */
    private int readAvailable(byte[] Buffer) {
        return this.readBytes(Buffer, 0, Buffer.length);
    }

    private void sendConfigValue() {
        DebugLog.log("METHOD: SendConfigValue()");
        // The rate is sent little-endian in the first four bytes, followed by the fixed bytes 8,
        // 1, 0, 0. For 115200 (0x0001C200) the first four bytes are 0x00, 0xC2, 0x01, 0x00.
        byte[] configData = new byte[]{(byte) (this.baudRate & 255L), (byte) (this.baudRate >> 8 & 255L), (byte) (this.baudRate >> 16 & 255L), (byte) (this.baudRate >> 24 & 255L), 8, 1, 0, 0};
        this.sendBytes(configData);
    }

    public void sendBytes(byte[] Buffer) {
        this.writeBytes(Buffer, 0, Buffer.length);
    }

    /**
     * Length is the count handed to write. With no open output stream the call only logs. An
     * IOException is logged and not rethrown, so the call returns normally.
     */
    public void writeBytes(byte[] Buffer, int Offset, int Length) {
        DebugLog.log("METHOD: SendBytes()");

        try {
            if (this.outputStream != null && Buffer != null) {
                DebugLog.log("Send Length = " + (Length - Offset));
                synchronized (Buffer) {
                    this.outputStream.write(Buffer, Offset, Length);
                }
            } else {
                DebugLog.log("m_OutputStream Or Buffer are NULL!");
            }
        } catch (IOException e) {
            DebugLog.log(e.toString());
            for (StackTraceElement item : e.getStackTrace()) {
                DebugLog.log(item.toString());
            }

            e.printStackTrace();
        }

    }

    public boolean hasRxData() {
        if (this.rxBuffer != null) {
            synchronized (this.rxBuffer) {
                return this.rxBuffer.size() > 0;
            }
        } else {
            return false;
        }
    }

    @SuppressLint({"DefaultLocale"})
    public int readBytes(byte[] Buffer, int Offset, int Length) {
        DebugLog.log("METHOD: ReadBytes()");
        int receiveLength = 0;

        try {
            if (this.inputStream != null && Buffer != null) {
                synchronized (Buffer) {
                    receiveLength = this.inputStream.read(Buffer, Offset, Length);
                }

                DebugLog.log("Recevied Length = " + receiveLength);
            } else {
                DebugLog.log("m_InputStream Or Buffer are NULL!");
            }
        } catch (IOException e) {
            DebugLog.log(e.toString());
            for (StackTraceElement item : e.getStackTrace()) {
                DebugLog.log(item.toString());
            }

            e.printStackTrace();
            return -4;
        }

        return receiveLength;
    }

    /**
     * Creates the queue when it is null and otherwise empties it. openCommPort relies on this to
     * create the queue before the first reader starts.
     */
    public void flushComm() {
        DebugLog.log("METHOD: CommFlush()");
        if (this.rxBuffer != null) {
            synchronized (this.rxBuffer) {
                this.rxBuffer.clear();
            }
        } else {
            this.rxBuffer = new LinkedList<>();
        }

    }

    /**
     * Gives the next queued byte as a signed value from -128 to 127. It gives -1 when the queue is
     * null or empty, or when polling fails.
     */
    public int readByte() {
        try {
            if (this.rxBuffer != null && this.hasRxData()) {
                synchronized (this.rxBuffer) {
                    return this.rxBuffer.poll().intValue();
                }
            }
        } catch (Exception e) {
            DebugLog.log(e.toString());
            for (StackTraceElement item : e.getStackTrace()) {
                DebugLog.log(item.toString());
            }

            e.printStackTrace();
        }

        return -1;
    }

    public boolean isCommPortOpened() {
        DebugLog.log("METHOD: isCommPortOpened()");
        DebugLog.log("isCommPortOpened() = " + this.portOpened);
        return this.portOpened;
    }

    /**
     * The configuration is sent before the detach receiver is registered and the reader starts. On
     * reopen, a port still open is closed and the old reader is stopped and joined before the new
     * descriptor is opened, so the old reader never reads the new streams; rxBuffer keeps its
     * contents. rxBuffer is only cleared or created when no reader existed yet. Returns false when
     * no accessory is held or openAccessory returns null.
     */
    public boolean openCommPort() {
        DebugLog.log("METHOD: CommPortOpen()");
        // Cleared first so that every failure path below reports a closed port.
        this.portOpened = false;

        try {
            DebugLog.log("m_USBAccessory = " + this.accessory);
            if (this.accessory == null) {
                this.portOpened = false;
                return false;
            }

            if (this.fileDescriptor != null) {
                this.closeCommPort();
            }
            if (this.readThread != null) {
                this.readThread.stopThread();
                // An interrupted join falls into the catch below, which sends 5004.
                this.readThread.join();
            }

            this.fileDescriptor = this.usbManager.openAccessory(this.accessory);
            DebugLog.log("m_Filedescriptor = " + this.fileDescriptor);
            // When openAccessory returns null, the method falls through to return false without
            // sending any message to the handler.
            if (this.fileDescriptor != null) {
                this.inputStream = new FileInputStream(this.fileDescriptor.getFileDescriptor());
                this.outputStream = new FileOutputStream(this.fileDescriptor.getFileDescriptor());
                if (this.inputStream == null || this.outputStream == null) {
                    DebugLog.log("Input Or Output Stream Allocate Failed!!");
                    this.portOpened = false;
                    return this.portOpened;
                }

                this.sendConfigValue();
                this.receiverRegistered = true;
                this.context.registerReceiver(this.detachReceiver, new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
                if (this.readThread == null) {
                    this.flushComm();
                }
                this.readThread = new UsbAccessoryComm.ReadThread();

                this.readThread.start();
                if (this.handler != null) {
                    this.handler.sendEmptyMessage(5003);
                }

                this.portOpened = true;
                return this.portOpened;
            }
        } catch (Exception e) {
            this.handler.sendEmptyMessage(5004);
            DebugLog.showToast(this.context, "USB 연결에 실패하였습니다.");
            DebugLog.log(e.toString());
            for (StackTraceElement item : e.getStackTrace()) {
                DebugLog.log(item.toString());
            }

            e.printStackTrace();
        }

        this.portOpened = false;
        return this.portOpened;
    }

    /**
     * Does not stop the reader or unregister the receiver. Once the input stream is null,
     * readBytes returns 0 and the reader keeps looping until stopThread. An exception from any
     * close is logged, and the steps after it are skipped.
     */
    public void closeCommPort() {
        DebugLog.log("METHOD: CommPortClose()");
        this.portOpened = false;

        try {
            if (this.fileDescriptor != null) {
                DebugLog.log("File Descriptor Remove Completed...");
                this.fileDescriptor.close();
            }

            this.fileDescriptor = null;
            if (this.inputStream != null) {
                this.inputStream.close();
                DebugLog.log("Input Stream Remove Completed...");
                this.inputStream = null;
            }

            if (this.outputStream != null) {
                this.outputStream.close();
                DebugLog.log("Output Stream Remove Completed...");
                this.outputStream = null;
            }
        } catch (Exception e) {
            DebugLog.log(e.toString());
            for (StackTraceElement item : e.getStackTrace()) {
                DebugLog.log(item.toString());
            }

            e.printStackTrace();
        }

    }

    /**
     * The manager and the permission intent are created once and reused until destroyAccessory
     * clears the manager. The first matching accessory that already has permission is stored and
     * 5001 is sent. A matching accessory without permission gets a permission request and the
     * search goes on. With no accessory stored, 5002 is sent, so a later call is needed to pick up
     * a permission granted afterwards.
     */
    public void resumeAccessory() {
        DebugLog.log("METHOD: ResumeAccessory()");

        try {
            if (this.usbManager == null && this.context != null) {
                this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
                this.permissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent("com.UARTTest.USB_PERMISSION"), 0);
            }

            UsbAccessory[] accessoryList = this.usbManager.getAccessoryList();
            if (accessoryList != null) {
                int count = accessoryList.length;
                int index = 0;

                while (true) {
                    if (index >= count) {
                        this.accessory = null;
                        this.handler.sendEmptyMessage(5002);
                        break;
                    }

                    UsbAccessory item = accessoryList[index];
                    DebugLog.logFormatted("ResumeAccessory() Accessoryies : %s", item.toString());
                    // The maker must be FTDI, the model one of the two FT312D names and the version
                    // 1.0.
                    if (item.toString().contains("mManufacturer=FTDI") && (item.toString().contains("mModel=FTDIUARTDemo") || item.toString().contains("mModel=Android Accessory FT312D")) && item.toString().contains("mVersion=1.0")) {
                        DebugLog.log("ResumeAccessory() Permission = " + this.usbManager.hasPermission(item));
                        if (this.usbManager.hasPermission(item)) {
                            this.accessory = item;
                            this.handler.sendEmptyMessage(5001);
                            break;
                        }

                        this.usbManager.requestPermission(item, this.permissionIntent);
                    }

                    ++index;
                }
            } else {
                // A null accessory list sends -1 and then 5002, the same as the exception path
                // below.
                this.handler.sendEmptyMessage(-1);
                this.accessory = null;
                this.handler.sendEmptyMessage(5002);
            }
        } catch (Exception e) {
            DebugLog.log(e.toString());
            for (StackTraceElement item : e.getStackTrace()) {
                DebugLog.log(item.toString());
            }

            e.printStackTrace();
            this.handler.sendEmptyMessage(-1);
            this.accessory = null;
            this.handler.sendEmptyMessage(5002);
        }

    }

    /**
     * Clears the manager and the accessory first, so resumeAccessory must run again before the
     * next openCommPort. The port is closed before 5005 is sent, then the receiver is removed and
     * the reader is stopped and joined.
     */
    public void destroyAccessory() {
        DebugLog.log("METHOD: DestoryAccessory()");
        this.usbManager = null;
        this.accessory = null;

        try {
            if (this.isCommPortOpened()) {
                this.closeCommPort();
            }

            this.handler.sendEmptyMessage(5005);
            if (this.receiverRegistered) {
                this.context.unregisterReceiver(this.detachReceiver);
                this.receiverRegistered = false;
            }

            if (this.readThread != null) {
                this.readThread.stopThread();
                this.readThread.join();
            }

            this.readThread = null;
            System.gc();
        } catch (Exception e) {
            DebugLog.log(e.toString());
            for (StackTraceElement item : e.getStackTrace()) {
                DebugLog.log(item.toString());
            }

            e.printStackTrace();
        }

    }

    /**
     * Loops until stopThread is called or end-of-stream reads pile up. A result of 0 or -4 is
     * ignored, and the next read is tried at once.
     */
    private class ReadThread extends Thread {
        private volatile boolean running = false;

        public void stopThread() {
            this.running = false;
        }

        public void run() {
            byte[] readBuffer = new byte[4096];
            this.running = true;
            int errorReadCount = 0;

            while (this.running) {
                int receiveLength = UsbAccessoryComm.this.readAvailable(readBuffer);
                if (receiveLength == -1) {
                    // the count is checked before it is incremented
                    if (errorReadCount > 3) {
                        UsbAccessoryComm.this.handler.sendEmptyMessage(5006);
                        this.running = false;
                        UsbAccessoryComm.this.closeCommPort();
                    }
                    ++errorReadCount;
                } else if (receiveLength > 0) {
                    for (int index = 0; index < receiveLength; ++index) {
                        // The lock is taken once per byte, so a reader on another thread can take
                        // bytes while a chunk is still being added.
                        synchronized (UsbAccessoryComm.this.rxBuffer) {
                            UsbAccessoryComm.this.rxBuffer.add(readBuffer[index]);
                        }
                    }
                }
            }

        }
    }
}
