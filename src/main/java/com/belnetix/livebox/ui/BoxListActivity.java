/*
 * Shows the user's boxes as fetched from the server and marks which of them are nearby by running
 * timed Bluetooth LE scans. Each fetch rebuilds the application-wide box store and the list rows,
 * then starts a scan. A scan marks every row as scanning, and the scan callback marks a row found
 * when a device address equals its box serial. After SCAN_PERIOD the scan stops and rows that were
 * not found are marked not found. Fetches rerun on swipe and on OK results from the add, control
 * and login screens. BluetoothService runs from loadData until onDestroy.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnetix.livebox.R;
import com.belnetix.livebox.application.LiveBoxApplication;
import com.belnetix.livebox.http.HttpBase;
import com.belnetix.livebox.http.HttpUserBoxGet;
import com.belnetix.livebox.service.BluetoothService;
import com.belnetix.livebox.ui.adapter.BoxListAdapter;
import com.belnetix.livebox.utils.FileUtils;
import com.belnetix.livebox.utils.LogUtils;
import com.belnetix.livebox.utils.RequestCodeGenerate;
import com.belnetix.livebox.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class BoxListActivity extends BaseActivity {
    private final String TAG = "BoxListActivity";
    /**
     * onActivityResult tells the three returning screens apart by these codes.
     */
    private static final int REQUEST_ADD_BOX = RequestCodeGenerate.getInstance().generate();
    private static final int REQUEST_BOX_CONTROL = RequestCodeGenerate.getInstance().generate();
    private static final int REQUEST_LOGIN = RequestCodeGenerate.getInstance().generate();
    private final int WHAT_UPDATE_LISTVIEW = 1;
    /**
     * Scan length in milliseconds: a scan started at t=0 is stopped by scanRunnable at t=3000.
     */
    private final int SCAN_PERIOD = 3000;
    private BoxListAdapter mBoxListAdapter;
    private List<BoxListAdapter.ViewContent> mViewContentList;
    private ListView listView;
    private Button btnAddBox;
    private SwipeRefreshLayout refreshLayout;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True between a scan start and the next stop; the refresh text reads it to decide whether a
     * tap stops or starts a scan.
     */
    private boolean isScanning;
    // 扫描Ble设备回调
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            LogUtils.d(TAG,
                    "Ble设备 name:" + device.getName() + ", address:" + device.getAddress() + ", type:" + device.getType() + ", rssi:" + rssi);
            // The row is changed in place, and the redraw is posted through mHandler, which was
            // created with the activity and runs its messages on that thread instead of in this
            // callback.
            for (int i = 0; i < mViewContentList.size(); i++) {
                BoxListAdapter.ViewContent viewContent = mViewContentList.get(i);
                // 状态2：在线
                if (viewContent.boxSn.equals(device.getAddress()) && viewContent.boxState != BoxListAdapter.STATE_HAVE_FOUND) {
                    viewContent.boxState = BoxListAdapter.STATE_HAVE_FOUND;
                    mHandler.obtainMessage(WHAT_UPDATE_LISTVIEW).sendToTarget();
                    break;
                }
            }
        }
    };
    // 关闭BLE搜索
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
        }
    };
    private TextView txtRefresh;
    /**
     * Active only between onResume and onPause. When scanLeDevice finds the adapter off it only
     * asks to enable it, and the STATE_ON broadcast received here is what then starts the scan.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                scanLeDevice(true);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                scanLeDevice(true);
            }
        }
    };
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == WHAT_UPDATE_LISTVIEW) {
                mBoxListAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * 启动Activity
     *
     * @param from 来源Activity
     */
    public static void start(Activity from) {
        Intent intent = new Intent(from, BoxListActivity.class);
        from.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result, such as a cancelled login, leaves the list as it is.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_ADD_BOX || requestCode == REQUEST_BOX_CONTROL) {
                httpRequestBox();
            } else if (requestCode == REQUEST_LOGIN) {
                httpRequestBox();
            }
        }
    }

    @Override
    protected void initVariables() {
        // The adapter is given this same list object, which is never replaced, so every update
        // mutates it in place and then notifies the adapter.
        mViewContentList = new ArrayList<>();
        mBoxListAdapter = new BoxListAdapter(mViewContentList, getApplicationContext(), BoxListAdapter.TYPE_BOX_LIST);
        initBluetooth();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_box_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                httpRequestBox();
            }
        });
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(mBoxListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's box serial is what BoxActivity receives as its box code.
                gotoBoxActivity(mViewContentList.get(position).boxSn);
            }
        });
        listView.setEmptyView(findViewById(R.id.txtEmpty));
        btnAddBox = (Button) findViewById(R.id.btnAddBox);
        btnAddBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoAddBox();
            }
        });
        txtRefresh = (TextView) findViewById(R.id.txtRefresh);
        txtRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears every row's state to 0, then toggles the scan: a running scan is stopped,
                // otherwise a new one starts.
                for (int i = 0; i < mViewContentList.size(); i++) {
                    BoxListAdapter.ViewContent viewContent = mViewContentList.get(i);
                    viewContent.boxState = 0;
                }
                mBoxListAdapter.notifyDataSetChanged();
                if (isScanning) {
                    scanLeDevice(false);
                } else {
                    scanLeDevice(true);
                }
            }
        });
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        // The fetch starts the first scan once boxes arrive.
        httpRequestBox();
        Intent intent = new Intent(getApplicationContext(), BluetoothService.class);
        startService(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            gotoAbout();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
        // Stopping also removes the pending scanRunnable, so no delayed stop fires while the
        // activity is paused.
        scanLeDevice(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Intent intent = new Intent(getApplicationContext(), BluetoothService.class);
        stopService(intent);
        // The service started in loadData is stopped and temporary files are removed only when the
        // activity is destroyed.
        FileUtils.clearTempPath(getApplicationContext());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The key is consumed, so only the dialog's confirm closes the app.
            displayExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void gotoAbout() {
        AboutActivity.start(BoxListActivity.this);
    }

    private void gotoAddBox() {
        AddBoxActivity.startForResult(BoxListActivity.this, REQUEST_ADD_BOX);
    }

    private void gotoBoxActivity(String boxCode) {
        BoxActivity.startForResult(BoxListActivity.this, boxCode, REQUEST_BOX_CONTROL);
    }

    private void displayExitDialog() {
        new AlertDialog.Builder(BoxListActivity.this).setTitle(R.string.notice)
                .setMessage(R.string.exit_app)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LiveBoxApplication.destroyActivityList();
                    }
                })
                .show();
    }

    private void httpRequestBox() {
        HttpUserBoxGet volley = new HttpUserBoxGet(getApplicationContext(), "server.example");
        volley.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                List<HttpUserBoxGet.BoxInfo> boxInfoList = volley.getBoxInfoList();
                // An empty result clears the stored boxes and the rows; no scan starts.
                if (boxInfoList.size() == 0) {
                    LiveBoxApplication.clearBoxList();
                    updateUi(boxInfoList);
                    Toast.makeText(getApplicationContext(), R.string.user_do_not_have_box, Toast.LENGTH_SHORT).show();
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                } else {
                    // The store is rebuilt from scratch on each fetch, so boxes gone from the
                    // server disappear from it.
                    LiveBoxApplication.clearBoxList();
                    for (int i = 0; i < boxInfoList.size(); i++) {
                        HttpUserBoxGet.BoxInfo boxInfo = boxInfoList.get(i);
                        LiveBoxApplication.addBox(boxInfo.boxCode, boxInfo.boxName, boxInfo.isLiveOpen);
                    }
                    updateUi(boxInfoList);
                    // Every non-empty fetch, including each swipe refresh, checks again which
                    // boxes are nearby.
                    scanLeDevice(true);
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            }

            @Override
            public void error(String result) {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void cookieError() {
                Toast.makeText(getApplicationContext(), R.string.cookie_expired_notice, Toast.LENGTH_SHORT).show();
                // After a login that returns RESULT_OK, onActivityResult fetches the list again.
                LoginActivity.startForResult(BoxListActivity.this, REQUEST_LOGIN);
            }
        });
        volley.start();
    }

    /**
     * Replaces every row with one per server entry, keeping the list object the adapter holds,
     * then resizes the list view to fit its rows.
     */
    private void updateUi(List<HttpUserBoxGet.BoxInfo> boxInfoList) {
        mViewContentList.clear();
        mBoxListAdapter.notifyDataSetChanged();
        for (int i = 0; i < boxInfoList.size(); i++) {
            HttpUserBoxGet.BoxInfo boxInfo = boxInfoList.get(i);
            BoxListAdapter.ViewContent viewContent = new BoxListAdapter.ViewContent(boxInfo.boxName, boxInfo.boxCode);
            mViewContentList.add(viewContent);
        }
        mBoxListAdapter.notifyDataSetChanged();
        Utils.setListViewHeight(listView);
    }

    /**
     * Starting a scan marks every row as scanning. Stopping marks every row that was not found as
     * not found, so found rows keep their mark until the next scan start.
     */
    private void updateUi(boolean isSearching) {
        if (isSearching) {
            txtRefresh.setText(R.string.searching);
        } else {
            txtRefresh.setText(R.string.search);
        }
        for (int i = 0; i < mViewContentList.size(); i++) {
            BoxListAdapter.ViewContent viewContent = mViewContentList.get(i);
            // 状态：1离线，2在线，3搜索中
            if (isSearching) {
                viewContent.boxState = BoxListAdapter.STATE_SCANNING;
            } else {
                if (viewContent.boxState != BoxListAdapter.STATE_HAVE_FOUND) {
                    viewContent.boxState = BoxListAdapter.STATE_NOT_FOUND;
                }
            }
        }
        mBoxListAdapter.notifyDataSetChanged();
    }

    /**
     * 初始化蓝牙设备
     */
    private void initBluetooth() {
        // 初始化蓝牙设备
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    /**
     * 扫描ble设备
     *
     * @param enable true开始扫描，false停止扫描
     */
    private void scanLeDevice(boolean enable) {
        // Without an adapter nothing happens. With Bluetooth off, a start or a stop only requests
        // enabling, and the scan waits for the receiver's STATE_ON.
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
                LogUtils.d(TAG, "bluetooth is disabled");
            } else {
                LogUtils.d(TAG, "scanLeDevice:".concat(String.valueOf(enable)));
                if (enable) {
                    // Stopping first drops any pending scanRunnable and any running scan. A
                    // restart at t=1000 then stops at t=4000, not at the earlier timer's t=3000.
                    scanLeDevice(false);
                    isScanning = true;
                    updateUi(isScanning);
                    mHandler.postDelayed(scanRunnable, SCAN_PERIOD);
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                } else {
                    mHandler.removeCallbacks(scanRunnable);
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    isScanning = false;
                    updateUi(isScanning);
                }
            }
        }
    }
}
