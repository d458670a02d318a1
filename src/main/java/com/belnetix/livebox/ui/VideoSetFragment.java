/*
 * Lists the live video quality choices for one box and sends the chosen one to it over the event
 * bus. Row labels come from one resource array and quality values from another, matched by
 * position, so both must keep the same length and order. While resumed, the fragment is subscribed
 * to the bus, asks for the box's Bluetooth state after a short delay, and reacts to state and
 * quality updates for its own address. When the fragment pauses, the marked row's value is saved
 * as the box's quality.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belnetix.livebox.R;
import com.belnetix.livebox.entity.BoxEvent;
import com.belnetix.livebox.service.BluetoothService;
import com.belnetix.livebox.ui.adapter.VideoModeAdapter;
import com.belnetix.livebox.utils.LogUtils;
import com.belnetix.livebox.utils.SharedPrefUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 直播视频画质选择界面
 *
 */
public class VideoSetFragment extends BaseFragment {
    private final String TAG = "VideoSetFragment";
    private static final String ARG_ADDR = "addr";
    private String addr;
    private View rootView;
    private ListView listView;
    /**
     * Quality values by row: tapping row i sends qualityArray[i]. The array is filled in
     * onActivityCreated, after the list has been built.
     */
    private int[] qualityArray;
    private VideoModeAdapter adapter;
    public static VideoSetFragment newInstance(String addr){
        VideoSetFragment fragment = new VideoSetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ADDR,addr);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            addr = getArguments().getString(ARG_ADDR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_video_set,container,false);
        listView = (ListView) rootView.findViewById(R.id.listView);
        initListView();
        return rootView;
    }

    private void initListView() {
        List<VideoModeAdapter.ViewContent> viewContentList = new ArrayList<>();
        String[] modeArray = getResources().getStringArray(R.array.video_mode_describe);
        // One row per entry of the describe array, in the same order.
        for(int i = 0; i < modeArray.length; i++){
            VideoModeAdapter.ViewContent viewContent = new VideoModeAdapter.ViewContent(modeArray[i]);
            viewContentList.add(viewContent);
        }
        adapter = new VideoModeAdapter(getActivity().getApplicationContext(),viewContentList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showLoadWindow(getString(R.string.live_quality_setting_notice));
                // The tapped position indexes the value array. The load window stays up until a
                // quality update or a connected state for this box dismisses it.
                setVideoMode(qualityArray[position]);
            }
        });
    }

    @Override
    protected String getSn() {
        return addr;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        qualityArray = getActivity().getResources().getIntArray(R.array.video_mode_value);
        // Marks the row whose value equals the quality saved for this box; if none matches, no row
        // is marked.
        for(int i = 0; i < qualityArray.length; i++){
            if(SharedPrefUtils.getLiveQuality(addr) == qualityArray[i]){
                adapter.choose(i);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // The state request goes out 200 ms after resuming. The reply arrives in the
        // BluetoothConnectStateUpdate handler below.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new BoxEvent.BluetoothConnectStateGet(addr));
            }
        },200);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A negative index means no row is marked, and then nothing is saved.
        int index = adapter.getChoose();
        if(index >= 0){
            SharedPrefUtils.setLiveQuality(addr,qualityArray[index]);
        }
        // Pairs with the register call in onResume, so bus events are handled only while the
        // screen is resumed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 处理视频画质更新事件
     * @param liveQuality 收到的视频画质事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BoxEvent.LiveQualityUpdate liveQuality) {
        // Events for other boxes are ignored. The box's answer dismisses the load window, also
        // when the reported quality is the marked row.
        if(liveQuality.addr.equals(addr)) {
            dismissPopupWindow();
            // The first row whose value matches the reported quality is marked. A value not in the
            // array leaves the mark as it was.
            for (int i = 0; i < qualityArray.length; i++) {
                if (qualityArray[i] == liveQuality.quality) {
                    if (adapter.getChoose() != i) {
                        adapter.choose(i);
                    }
                    break;
                }
            }
        }
    }

    /**
     * 处理蓝牙连接状态更新事件
     * @param bluetoothConnectStateUpdate 蓝牙连接状态更新事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BoxEvent.BluetoothConnectStateUpdate bluetoothConnectStateUpdate) {
        if(bluetoothConnectStateUpdate.addr.equals(addr)){
            int leStatus = bluetoothConnectStateUpdate.leStatus;
            // A disconnected box triggers a connect request. A connected box dismisses the load
            // window and enables the quality page. The scan, connecting and not-found states show
            // the matching status from the base class.
            if(leStatus == BluetoothService.LE_STATUS_DISCONNECTED){
                LogUtils.d(TAG,"直播盒子未连接");
                EventBus.getDefault().post(new BoxEvent.BluetoothConnectStateSet(true,addr));
            }else if(leStatus == BluetoothService.LE_STATUS_CONNECTED){
                LogUtils.d(TAG,"直播盒子已连接");
                dismissPopupWindow();
                EventBus.getDefault().post(new BoxEvent.StateEnableSet(BoxEvent.StateEnableSet.PAGE_QUALITY_SET));
            }else if(leStatus == BluetoothService.LE_STATUS_NOT_FOUND){
                showDeviceNotFound();
            }else if(leStatus == BluetoothService.LE_STATUS_START_SCAN){
                showStartScan();
            }else if(leStatus == BluetoothService.LE_STATUS_CONNECTING){
                showStartConnecting();
            }
        }
    }

    private void setVideoMode(int mode) {
        EventBus.getDefault().post(new BoxEvent.LiveQualitySet(mode,addr));
        // The result is set as soon as a quality is requested, before the box answers, so the
        // caller sees RESULT_OK even if no update arrives.
        getActivity().setResult(Activity.RESULT_OK);
    }
}
