/*
 * Scans for nearby Bluetooth LE devices for a fixed period and lists each distinct device once, by
 * name, or by address when it has none. loadData switches Bluetooth on if needed, schedules the
 * stop and starts the scan. Scan results are moved to the main thread through the handler before
 * the list changes. A tap opens BindBoxActivity for that device, and a successful bind ends this
 * screen with RESULT_OK.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belnetix.livebox.R;
import com.belnetix.livebox.model.RemoteDeviceModel;
import com.belnetix.livebox.ui.adapter.BoxListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adding a box: lists the boxes a BLE scan finds nearby and hands the chosen one to BindBoxActivity.
 */
public class AddBoxActivity extends BaseActivity {

    /**
     * Scan length in milliseconds.
     */
    private final int SCAN_PERIOD = 10000;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Remembers the devices already listed by address, so repeated advertisements from the same
     * box add no second row.
     */
    private RemoteDeviceModel remoteDeviceModel;
    private List<BoxListAdapter.ViewContent> viewContentList;
    private BoxListAdapter adapter;
    /**
     * Created on the main thread, so anything posted to it runs where the list and adapter may be
     * changed.
     */
    private Handler handler = new Handler();

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan callbacks may arrive off the main thread; posting keeps the duplicate check and
            // the list changes on one thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!remoteDeviceModel.contain(device.getAddress())) {
                        remoteDeviceModel.addRemoteDevice(device);
                        String name = device.getName() != null ? device.getName() : device.getAddress();
                        viewContentList.add(new BoxListAdapter.ViewContent(name, device.getAddress()));
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    };

    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, AddBoxActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void initVariables() {
        remoteDeviceModel = new RemoteDeviceModel();
        viewContentList = new ArrayList<>();
        adapter = new BoxListAdapter(viewContentList, getApplicationContext(), BoxListAdapter.TYPE_ADD_BOX_LIST);
        bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_box);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.setTitle(R.string.title_add_box);
        setSupportActionBar(toolbar);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setEmptyView(findViewById(R.id.txtEmpty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // boxSn holds the address stored in the scan callback, so the device address is
                // what BindBoxActivity receives.
                BindBoxActivity.startForResult(AddBoxActivity.this, viewContentList.get(position).boxSn);
            }
        });
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
        // The stop is scheduled before the scan starts, so the scan ends after SCAN_PERIOD (10
        // seconds) even if the user stays on the page.
        handler.postDelayed(stopScanRunnable, SCAN_PERIOD);
        bluetoothAdapter.startLeScan(leScanCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the pending stop and stopping the scan here keeps scan results from reaching a
        // destroyed page.
        handler.removeCallbacks(stopScanRunnable);
        bluetoothAdapter.stopLeScan(leScanCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A bound box goes back to the box list, which then reloads.
        if (requestCode == BindBoxActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
