/*
 * Prints to a Bluetooth receipt printer over an RFCOMM serial socket. Text is encoded as GBK and
 * images as an ESC/POS raster, and each job starts with the reset command. Socket work runs in
 * order on one background thread, which printInit must create before any print. The address comes
 * from the preferences written by BTPrinterActivity. The socket opens on first use, is reused
 * while the address is unchanged, and is closed after any failure. Each job ends with
 * MainActivity.sendPrintResult on the UI thread.
 */
package com.selsaro.btprint;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.selsaro.FoodBeverage.MainActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 蓝牙小票打印机 (串口协议 SPP，ESC/POS 指令)；打印结果交给 MainActivity.sendPrintResult
 */
public class LingDianPrint {
    static final String PREFS = "btprint";
    static final String KEY_ADDRESS = "address"; // 选中的打印机，重启后仍然有效
    /**
     * The standard Serial Port Profile service UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * ESC @, which resets the printer's formatting before each job.
     */
    private static final byte[] ESC_INIT = {0x1B, 0x40};
    private final Activity activity;
    /**
     * A single thread, so jobs print in submission order and only that thread touches socket and
     * socketAddress.
     */
    private ExecutorService worker; // 蓝牙读写不在 UI 线程
    private BluetoothSocket socket;
    private String socketAddress;

    public LingDianPrint(Activity activity) {
        this.activity = activity;
    }

    public void printInit() {
        worker = Executors.newSingleThreadExecutor();
    }

    public void printUninit() {
        // Queued behind pending jobs, so they still print before the socket closes; shutdown then
        // refuses new jobs.
        worker.execute(new Runnable() {
            public void run() {
                close();
            }
        });
        worker.shutdown();
    }

    public void startBTPrinterActivity() {
        activity.startActivity(new Intent(activity, BTPrinterActivity.class));
    }

    /**
     * 打印文本 (中文用 GBK)
     */
    public void sendPrintData(String text) {
        // The appended newline makes the printer print and feed the last line.
        send((text + "\n").getBytes(Charset.forName("GBK")));
    }

    /**
     * 打印图片 (ESC/POS 光栅位图 GS v 0)
     */
    public void sendMessage(Bitmap bitmap) {
        send(bitmap == null ? null : raster(bitmap));
    }

    private static byte[] raster(Bitmap bitmap) {
        // Eight pixels per byte, rounded up: width 384 gives 48 bytes per row, width 10 gives 2.
        int width = bitmap.getWidth(), height = bitmap.getHeight(), rowBytes = (width + 7) / 8;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Layout: the 8-byte header, then rowBytes times height bitmap bytes, then one trailing
        // line feed.
        byte[] data = new byte[8 + rowBytes * height + 1];
        // Mode 0, then width in bytes and height in dots, each low byte first: 48 bytes by 300
        // rows gives 48, 0, 44, 1.
        byte[] head = {0x1D, 0x76, 0x30, 0, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8)};
        System.arraycopy(head, 0, data, 0, head.length);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = pixels[y * width + x];
                // A pixel prints when it is more than half opaque and its red, green and blue sum
                // is under 384, about half of 765.
                if (Color.alpha(c) > 127 && Color.red(c) + Color.green(c) + Color.blue(c) < 384) { // 深色点
                    // The leftmost pixel is the top bit: x = 10 sets 0x20 in byte 1 of the row.
                    data[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        data[data.length - 1] = '\n';
        return data;
    }

    private void send(final byte[] data) {
        worker.execute(new Runnable() {
            public void run() {
                boolean ok = false;
                try {
                    if (data == null) {
                        throw new IOException("无打印内容");
                    }
                    // Connecting blocks, so it happens here on the worker thread, only when a job
                    // needs it.
                    OutputStream out = connect().getOutputStream();
                    out.write(ESC_INIT);
                    out.write(data);
                    out.flush();
                    ok = true;
                } catch (IOException e) {
                    Log.w("LingDianPrint", "打印失败", e);
                    // Closing after a failure makes the next job reconnect instead of reusing a
                    // broken socket.
                    close();
                }
                final boolean printed = ok;
                // Every job reports a result, including jobs with no content or no chosen printer.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        MainActivity.sendPrintResult(printed);
                    }
                });
            }
        });
    }

    private BluetoothSocket connect() throws IOException {
        String address = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ADDRESS, null);
        if (address == null) {
            throw new IOException("未选择打印机");
        }
        // A new socket is made when none is open or the chosen printer changed; the old one is
        // closed first.
        if (socket == null || !address.equals(socketAddress)) {
            close();
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                    .createRfcommSocketToServiceRecord(SPP_UUID);
            // Set before connect; if connect throws, send closes the socket, so the address is
            // never paired with a dead socket.
            socketAddress = address;
            socket.connect();
        }
        return socket;
    }

    private void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }
            socket = null;
        }
    }
}
