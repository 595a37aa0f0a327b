/*
 * Robolectric tests for printing receipts over Bluetooth. choosePrinter makes a fake paired
 * device, opens the device list through startBa and taps the device, which the app then remembers.
 * Text must reach the socket as GBK after an ESC @ reset. A QR code is sent as an ESC/POS raster
 * image, and the test decodes it back with ZXing. The result is reported to the page as
 * javascript:getPrintInfo('id','true' or 'false'), which printResult waits for by polling
 * AppStart.lastPageCall().
 */
package com.selsaro.btprint;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.selsaro.FoodBeverage.AppStart;
import com.selsaro.FoodBeverage.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {

    /** The page taps the printer in the list of paired devices; returns the printer's socket. */
    private BluetoothSocket choosePrinter(MainActivity main) throws IOException {
        // A fake device with a fixed address, so the list row text can be asserted exactly.
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("小票机");
        // Makes it the only bonded device, so it fills row 0.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        AppStart.service().startBa();
        ShadowLooper.idleMainLooper();
        // The list activity is built from the intent that startBa started.
        BTPrinterActivity list = Robolectric.buildActivity(BTPrinterActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView devices = list.getListView();
        // Each row shows the name, a newline, then the address.
        assertEquals("小票机\n00:11:22:33:44:55", devices.getAdapter().getItem(0));
        shadowOf(devices).performItemClick(0);
        // Choosing a device finishes the list activity.
        assertTrue(list.isFinishing());
        return printer.createRfcommSocketToServiceRecord(UUID.randomUUID()); // the one socket a device has here
    }

    /**
     * Checks every 10 ms, up to 500 times (about 5 seconds), for a page call that starts with
     * getPrintInfo and this order id. Returns null on timeout, so the caller's assertEquals fails.
     */
    private static String printResult(String orderId) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            String call = AppStart.lastPageCall();
            if (call.startsWith("javascript:getPrintInfo('" + orderId)) {
                return call;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void textReachesTheRememberedPrinterInGbk() throws Exception {
        BluetoothSocket socket = choosePrinter(AppStart.launch().get());
        // The printer is not chosen again after this launch, so the print relies on the stored
        // choice.
        AppStart.launch(); // the app started again remembers the printer
        AppStart.service().printText("桌号3 宫保鸡丁", "A001");
        assertEquals("javascript:getPrintInfo('A001','true')", printResult("A001"));
        InputStream printer = shadowOf(socket).getOutputStreamSink();
        // Expects 0x1B 0x40 (ESC @) and then the text and newline in GBK; available() reads
        // everything written so far.
        assertArrayEquals("\u001b@桌号3 宫保鸡丁\n".getBytes("GBK"), printer.readNBytes(printer.available()));
    }

    @Test
    public void qrCodeIsPrintedAsARasterImageOfTheContent() throws Exception {
        InputStream printer = shadowOf(choosePrinter(AppStart.launch().get())).getOutputStreamSink();
        AppStart.service().printQRcord("https://order.example/A002", "A002");
        // The ten bytes are ESC @, then GS v 0 with mode 0, then the width in bytes and the height
        // in dots, both low byte first.
        byte[] head = printer.readNBytes(10);
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1D, 0x76, 0x30, 0}, java.util.Arrays.copyOf(head, 6));
        // For example, bytes 0x20 0x00 give 32 bytes per row, which is 256 dots.
        int rowBytes = (head[6] & 0xff) | (head[7] & 0xff) << 8, height = (head[8] & 0xff) | (head[9] & 0xff) << 8;
        byte[] dots = printer.readNBytes(rowBytes * height + 1);
        int[] pixels = new int[rowBytes * 8 * height];
        for (int i = 0; i < pixels.length; i++) {
            // Bits are read most significant first and a set bit is black. For pixel 10 the test
            // masks byte 1 with 0x80 >> 2 = 0x20.
            pixels[i] = (dots[i / 8] & 0x80 >> i % 8) != 0 ? 0xff000000 : 0xffffffff;
        }
        // The dots are rebuilt as an ARGB image, binarised, and decoded to check they hold the
        // original content.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(rowBytes * 8, height, pixels)));
        assertEquals("https://order.example/A002", new QRCodeReader().decode(image).getText());
        assertEquals("javascript:getPrintInfo('A002','true')", printResult("A002"));
    }

    @Test
    public void pageIsToldFalseWithoutAPrinterOrWhenTheConnectionFails() throws Exception {
        MainActivity main = AppStart.launch().get();
        // No printer has been chosen in this test, so the page must get false.
        AppStart.service().printText("桌号3", "A003");
        assertEquals("javascript:getPrintInfo('A003','false')", printResult("A003"));

        // Closing the shadow socket before printing makes the app's connection fail.
        choosePrinter(main).close(); // the printer refuses the connection
        AppStart.service().printText("桌号3", "A004");
        assertEquals("javascript:getPrintInfo('A004','false')", printResult("A004"));
    }
}
