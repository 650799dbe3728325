/*
 * Static helpers for user messages (toasts, one progress dialog at a time, one- or two-button
 * alerts) and for debug logging. log writes to logcat only while TerminalScanner.debugMode is set,
 * and also queues the line on the UdpSender thread when one exists; that thread sends each line as
 * a datagram. toggleUdpDebugger has to be called after debugMode changes, since it alone starts or
 * stops the sender. The progress dialog lives in static state, so showing a new one dismisses the
 * old one.
 */
package com.dranodex.soldev.comm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class DebugLog {
    /**
     * Null when no sender thread exists; toggleUdpDebugger is what replaces it.
     */
    private static UdpSender udpSender = null;
    /**
     * The single dialog currently shown, or null after dismissProgress.
     */
    private static ProgressDialog progressDialog = null;

    public static void toggleUdpDebugger() {
        try {
            if (TerminalScanner.debugMode) {
                if (udpSender != null) {
                    udpSender.requestStop();
                    // Joining waits for the old loop to see its stop flag and close its socket, so
                    // two senders never run at once. Lines still queued in the old sender are
                    // dropped, because the new sender starts with its own empty queue.
                    udpSender.join();
                }

                udpSender = new UdpSender();
                udpSender.start();
            } else {
                if (udpSender != null) {
                    udpSender.requestStop();
                    udpSender.join();
                }

                udpSender = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void showToast(Context context, String Msg) {
        Toast.makeText(context, Msg, Toast.LENGTH_LONG).show();
        log(">> Toast Message [" + Msg + "]");
    }

    /**
     * A time of zero or less starts no timer, so the dialog stays until dismissProgress or the
     * next show call. The dialog cannot be cancelled by the user.
     */
    public static void showTimedProgress(Context context, String Msg, long MillisecForTime) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        log(">> Progress Message [" + Msg + "] ShowTime [" + MillisecForTime + "ms]");
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(Msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
        if (MillisecForTime > 0L) {
            final ProgressDialog timedDialog = progressDialog;
            (new CountDownTimer(MillisecForTime, MillisecForTime) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    // A dialog shown since then is not this timer's to close.
                    if (progressDialog == timedDialog) {
                        DebugLog.dismissProgress();
                    }
                }
            }).start();
        }

    }

    /**
     * When RightButtFunc is null, a single button with a fixed label is shown and LeftButtMsg is
     * ignored. LeftButtFunc is run on click in both forms, so it must not be null.
     */
    public static void showDialog(Context context, String Title, String Msg, String LeftButtMsg, String RightButtMsg, final Runnable LeftButtFunc, final Runnable RightButtFunc) {
        if (RightButtFunc == null) {
            (new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK)).setTitle(Title).setMessage(Msg).setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface Dialog, int which) {
                    LeftButtFunc.run();
                    Dialog.dismiss();
                }
            }).show();
        } else {
            (new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK)).setTitle(Title).setMessage(Msg).setPositiveButton(LeftButtMsg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface Dialog, int which) {
                    LeftButtFunc.run();
                    Dialog.dismiss();
                }
            }).setNegativeButton(RightButtMsg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface Dialog, int which) {
                    RightButtFunc.run();
                    Dialog.dismiss();
                }
            }).show();
        }

    }

    /**
     * Null lines are ignored. With debugMode off nothing is written, not even to logcat.
     */
    public static void log(String logString) {
        if (logString != null) {
            if (TerminalScanner.debugMode) {
                Log.i("_DranodexCommon_", logString);
                if (udpSender == null) {
                    return;
                }

                udpSender.enqueue(logString);
            }

        }
    }

    /**
     * String.format uses the default locale and throws on a format that does not match its
     * arguments.
     */
    public static void logFormatted(String format, Object... args) {
        log(String.format(format, args));
    }

    public static void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

    }

    public static void showIndefiniteProgress(Context context, String Msg) {
        showTimedProgress(context, Msg, 0L);
    }

    /**
     * Each logged figure is the value before the collection minus the value after. If free memory
     * grows from 10,000,000 to 14,000,000 bytes, the first line shows -4000000.
     */
    public static void logMemoryUsage() {
        long freeMem = Runtime.getRuntime().freeMemory();
        long maxMem = Runtime.getRuntime().maxMemory();
        long totalMem = Runtime.getRuntime().totalMemory();
        System.runFinalization();
        System.gc();
        log("VM:FreeMemory [" + (freeMem - Runtime.getRuntime().freeMemory()) + "] Free.");
        log("VM:MaxMemory [" + (maxMem - Runtime.getRuntime().maxMemory()) + "] Free.");
        log("VM:TotalMemory [" + (totalMem - Runtime.getRuntime().totalMemory()) + "] Free.");
    }

    /**
     * Background thread that drains its own queue and sends each line as one UDP datagram to host
     * and port.
     */
    private static class UdpSender extends Thread {
        // The debug host is a setting (-Ddebuglog.host); the address given here is its default.
        private final String host = System.getProperty("debuglog.host", "10.10.1.10");
        private final int port = 4010;
        private SimpleDateFormat dateFormat = null;
        private Queue<String> messageQueue = null;
        private volatile boolean stopped = false;

        public UdpSender() {
            this.messageQueue = new LinkedList<>();
            this.dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
        }

        private String timestamp() {
            String curTime = String.valueOf(System.currentTimeMillis());
            // hundreds and tens digits of the milliseconds
            curTime = curTime.substring(curTime.length() - 3, curTime.length() - 1);

            return this.dateFormat.format(new Date()) + "." + curTime;
        }

        public void requestStop() {
            this.stopped = true;
        }

        public void enqueue(String line) {
            // Each line is stamped when it is queued, not when it is sent. The lock is the one
            // that run() polls under, as lines come from more than one thread.
            synchronized (this.messageQueue) {
                this.messageQueue.add("[" + this.timestamp() + "]::" + line);
            }
        }

        public void run() {
            try {
                // An unbound socket is used, so datagrams leave from a system-chosen local port.
                // If the socket cannot be created, the thread ends at once.
                DatagramSocket socket = new DatagramSocket();
                String data = "";
                byte[] buffer = null;
                Log.i("_DranodexCommon_", "UDP Debugger Start!!!");

                // Runs until requestStop. Lines left in the queue at that point are never sent.
                while (!this.stopped) {
                    // The size is read without the lock. If the queue has been emptied meanwhile,
                    // poll returns null, the getBytes call throws inside the catch, and buffer
                    // stays null, so nothing is sent.
                    if (this.messageQueue.size() > 0) {
                        buffer = null;
                        synchronized (this.messageQueue) {
                            try {
                                data = this.messageQueue.poll();
                                // getBytes uses the platform default charset.
                                buffer = data.getBytes();
                            } catch (Exception exc) {
                                exc.printStackTrace();
                            }
                        }

                        if (buffer != null) {
                            try {
                                // The host name is resolved for every packet. A failed send is
                                // printed and the loop goes on with the next line.
                                socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(this.host), this.port));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }

                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
