/*
 * Lists the bonded Bluetooth devices and saves the tapped one's address in LingDianPrint's
 * preferences, where the next print job reads it.
 */
package com.selsaro.btprint;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 选择打印机：列出已配对的蓝牙设备，点选的设备成为打印机
 */
public class BTPrinterActivity extends ListActivity {
    /**
     * Kept in the same order as the labels, so a list position indexes the matching device.
     */
    private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> labels = new ArrayList<String>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no adapter and gets an empty list.
        Set<BluetoothDevice> bonded = adapter == null ? null : adapter.getBondedDevices();
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                devices.add(device);
                labels.add(device.getName() + "\n" + device.getAddress());
            }
        }
        // The empty list is still shown, so the screen stays open with only this hint.
        if (devices.isEmpty()) {
            Toast.makeText(this, "没有已配对的蓝牙设备", Toast.LENGTH_LONG).show();
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        BluetoothDevice device = devices.get(position);
        // The next print job sees the new address and opens a new socket because it differs from
        // the open one.
        getSharedPreferences(LingDianPrint.PREFS, MODE_PRIVATE).edit()
                .putString(LingDianPrint.KEY_ADDRESS, device.getAddress()).apply();
        Toast.makeText(this, "已选择打印机：" + device.getName(), Toast.LENGTH_SHORT).show();
        finish();
    }
}
