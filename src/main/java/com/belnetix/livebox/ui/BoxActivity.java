/*
 * Ties one box, known by boxCode, to three sources: the shared BoxModel in LiveBoxApplication, the
 * EventModel that loads and times its events, and EventBus messages carrying its Bluetooth state.
 * It subscribes only while resumed and asks for the connection state then. A disconnected reply
 * requests a connection, a connected one enables polling, and a not-found one shows a notice. Each
 * update handler ignores other addresses. onDestroy stops playback and the event timers and
 * releases the box's connection.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnetix.livebox.R;
import com.belnetix.livebox.application.LiveBoxApplication;
import com.belnetix.livebox.entity.BoxEvent;
import com.belnetix.livebox.entity.EventEntity;
import com.belnetix.livebox.ijkplayer.widget.media.IjkVideoView;
import com.belnetix.livebox.model.BoxModel;
import com.belnetix.livebox.model.EventModel;
import com.belnetix.livebox.model.PlayModel;
import com.belnetix.livebox.service.BluetoothService;
import com.belnetix.livebox.ui.adapter.EventListAdapter;
import com.belnetix.livebox.utils.LogUtils;
import com.belnetix.livebox.utils.RequestCodeGenerate;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The page of one box: its live state and events, and the way to its settings. The box is
 * polled while the page is in front (StateEnableSet PAGE_MAIN); the events come from the cloud,
 * their plan goes to the box, and a started event's live switch turns the box's live on and off
 * and plays its stream.
 */
public class BoxActivity extends BaseActivity implements EventModel.EventListener {
    private final String TAG = "BoxActivity";

    private static final String PARAM_BOX_CODE = "box_code";
    private static final String PARAM_UNBOUND = "unbound";
    private static final String PARAM_NAME_CHANGED = "name_changed";
    private static final String PARAM_FINISH_EVENT_ID = "finish_event_id";

    /**
     * These codes are taken from the shared generator when the class loads and are used to tell
     * the three child screens' results apart.
     */
    private static final int REQUEST_CODE_SETTINGS = RequestCodeGenerate.getInstance().generate();
    private static final int REQUEST_CODE_CREATE_EVENT = RequestCodeGenerate.getInstance().generate();
    private static final int REQUEST_CODE_EDIT_EVENT = RequestCodeGenerate.getInstance().generate();

    private String boxCode;
    private Toolbar toolbar;
    private ListView listView;
    private TextView txtLiveState, txtBattery, txtRssi, txtBandwidth, txtSignalState, txtCodingState;

    private EventModel eventModel;
    private List<EventEntity> eventList;
    private EventListAdapter eventListAdapter;
    private PlayModel playModel;
    /**
     * Set and cleared by the player callbacks and by switching live off; the video tap reads it to
     * choose pause or resume.
     */
    private boolean isPlaying;

    public static void startForResult(Activity activity, String boxCode, int requestCode) {
        Intent intent = new Intent(activity, BoxActivity.class);
        intent.putExtra(PARAM_BOX_CODE, boxCode);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The result the settings screen gives: the box was unbound, or its name changed.
     */
    public static Intent getBoxActivityIntent(boolean unbound, boolean nameChanged) {
        Intent intent = new Intent();
        intent.putExtra(PARAM_UNBOUND, unbound);
        intent.putExtra(PARAM_NAME_CHANGED, nameChanged);
        return intent;
    }

    /**
     * The result the event screen gives when the user finishes an event.
     */
    public static Intent getFinishEventIntent(String eventId) {
        Intent intent = new Intent();
        intent.putExtra(PARAM_FINISH_EVENT_ID, eventId);
        return intent;
    }

    @Override
    protected void initVariables() {
        boxCode = getIntent().getStringExtra(PARAM_BOX_CODE);

        // The box may be missing from the application's map; the list then starts with live
        // treated as off.
        BoxModel boxModel = LiveBoxApplication.getBoxModel(boxCode);
        eventList = new ArrayList<>();
        eventListAdapter = new EventListAdapter(this, eventList, boxModel != null && boxModel.isLiveOpen());
        eventListAdapter.setLiveControlListener(new EventListAdapter.LiveControlListener() {
            @Override
            public void liveControl(boolean isOpen, int position) {
                // The switch only asks the box for a state; the box's answer returns as
                // LiveStateUpdate, which updates the label and the switches.
                EventBus.getDefault().post(new BoxEvent.LiveStateSet(isOpen, boxCode));
                // The event whose switch turned live on is the stream to watch.
                if (isOpen) {
                    // position indexes eventList, the adapter's list, so the row's pushUrl becomes
                    // the RTMP address played.
                    playModel.setRtmpUrl(eventList.get(position).pushUrl);
                    playModel.play();
                } else {
                    playModel.stop();
                    isPlaying = false;
                }
            }
        });

        // The listener is set here, before loadData sends the first request.
        eventModel = new EventModel(getApplicationContext(), boxCode);
        eventModel.setListener(this);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_box);
        toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        findViewById(R.id.txtSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveBoxSetActivity.startForResult(BoxActivity.this, boxCode, getBoxName(), REQUEST_CODE_SETTINGS);
            }
        });

        txtLiveState = (TextView) findViewById(R.id.txtLiveState);
        txtBattery = (TextView) findViewById(R.id.txtBattery);
        txtRssi = (TextView) findViewById(R.id.txtRssi);
        txtBandwidth = (TextView) findViewById(R.id.txtBandwidth);
        txtSignalState = (TextView) findViewById(R.id.txtSignalState);
        txtCodingState = (TextView) findViewById(R.id.txtCodingState);

        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(eventListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The edit screen gets the row's entity; its result returns under
                // REQUEST_CODE_EDIT_EVENT.
                EventEditActivity.startForResult(BoxActivity.this, eventList.get(position), REQUEST_CODE_EDIT_EVENT);
            }
        });

        findViewById(R.id.btnCreateEvent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new event begins no earlier than now and than the end of the last one.
                long minTs = System.currentTimeMillis();
                EventEntity lastEvent = eventModel.getLastEventEntity();
                // Example: if the last event ends an hour from now, that end is the earliest start
                // offered; if it ended already, now is used.
                if (lastEvent != null && lastEvent.endTs > minTs) {
                    minTs = lastEvent.endTs;
                }
                EventCreateActivity.startForResult(BoxActivity.this, boxCode, minTs, REQUEST_CODE_CREATE_EVENT);
            }
        });

        IjkVideoView videoView = (IjkVideoView) findViewById(R.id.videoView);
        // PlayModel drives the video view; the listener below keeps isPlaying in step with what
        // the player reports.
        playModel = new PlayModel(videoView);
        playModel.setOnPlayListener(new PlayModel.OnPlayListener() {
            @Override
            public void onStart() {
                isPlaying = true;
            }

            @Override
            public void onStop() {
                isPlaying = false;
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onError(int errCode) {
                isPlaying = false;
            }

            @Override
            public void onBufferingStart() {
            }

            @Override
            public void onBufferingEnd() {
            }

            @Override
            public void onBufferingUpdate(int percent) {
            }
        });
        // A tap pauses the stream, the next one resumes it.
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying) {
                    playModel.pause();
                } else {
                    playModel.resume();
                }
            }
        });
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        // Through the action bar: a title set on the toolbar itself gives way to the window title.
        getSupportActionBar().setTitle(getBoxName());
        // Starts loading the events; the results come back through the EventListener methods
        // below.
        eventModel.httpRequestEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so updates reach the page only while
        // it is in front.
        EventBus.getDefault().register(this);
        // Posted after register so the connection-state reply reaches this page.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new BoxEvent.BluetoothConnectStateGet(boxCode));
            }
        }, 200);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        // Polling stops when the page leaves the front; the next connected reply after resuming
        // turns it back on.
        EventBus.getDefault().post(new BoxEvent.StateEnableSet(BoxEvent.StateEnableSet.PAGE_NONE));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback is stopped before the page goes away.
        playModel.stop();
        // The closed page lets go of its event timers and its box, so the next box's screens get
        // their connection state and connect their own box.
        eventModel.setListener(null);
        eventModel.stopTask();
        EventBus.getDefault().post(new BoxEvent.BluetoothConnectStateSet(false, boxCode));
    }

    @Override
    public void eventStart(String name) {
        LogUtils.d(TAG, "eventStart " + name);
        // Only redraws the rows; the list content is not changed here.
        eventListAdapter.notifyDataSetChanged();
    }

    @Override
    public void eventFinish(String name) {
        LogUtils.d(TAG, "eventFinish " + name);
        // The event is over: the cloud stops it, and the list reloads without it.
        for (EventEntity eventEntity : eventList) {
            // The callback passes only a name, so events are matched by name, and only the first
            // match is finished.
            if (eventEntity.name.equals(name)) {
                eventModel.httpRequestFinishEvent(eventEntity.id);
                break;
            }
        }
    }

    @Override
    public void eventUpdate(List<EventEntity> eventEntityList) {
        // Refilled in place because the adapter holds this same list.
        eventList.clear();
        eventList.addAll(eventEntityList);
        eventListAdapter.notifyDataSetChanged();
        // The box runs the plan: it streams each event from its begin to its end.
        EventBus.getDefault().post(new BoxEvent.LiveEventSet(eventEntityList));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BoxEvent.BluetoothConnectStateUpdate bluetoothConnectStateUpdate) {
        // Messages for other boxes share the bus and are skipped, as in every update handler
        // below.
        if (boxCode.equals(bluetoothConnectStateUpdate.addr)) {
            if (bluetoothConnectStateUpdate.leStatus == BluetoothService.LE_STATUS_DISCONNECTED) {
                // Disconnected: a connection is requested, and a later connected update enables
                // polling.
                EventBus.getDefault().post(new BoxEvent.BluetoothConnectStateSet(true, boxCode));
            } else if (bluetoothConnectStateUpdate.leStatus == BluetoothService.LE_STATUS_CONNECTED) {
                EventBus.getDefault().post(new BoxEvent.StateEnableSet(BoxEvent.StateEnableSet.PAGE_MAIN));
            } else if (bluetoothConnectStateUpdate.leStatus == BluetoothService.LE_STATUS_NOT_FOUND) {
                Toast.makeText(getApplicationContext(), R.string.live_box_not_found_notice, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BoxEvent.LiveStateUpdate liveStateUpdate) {
        if (boxCode.equals(liveStateUpdate.addr)) {
            txtLiveState.setText(liveStateUpdate.isOpen ? R.string.box_live_on : R.string.box_live_off);
            BoxModel boxModel = LiveBoxApplication.getBoxModel(boxCode);
            if (boxModel != null) {
                // Stored on the shared model so a new page for this box starts its switches in
                // this state (see initVariables).
                boxModel.setLiveOpen(liveStateUpdate.isOpen);
            }
            // The rows' switches follow the state the box reports.
            eventListAdapter.setLiveOpen(liveStateUpdate.isOpen);
            // Only the visible rows exist as child views, so each one is updated directly instead
            // of rebuilding the list.
            for (int i = 0; i < listView.getChildCount(); i++) {
                eventListAdapter.updateLiveControlView(listView.getChildAt(i));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BoxEvent.BatteryUpdate batteryUpdate) {
        if (boxCode.equals(batteryUpdate.addr)) {
            // The format takes the battery level first and the available time second.
            txtBattery.setText(getString(R.string.box_battery, batteryUpdate.batteryLevel, batteryUpdate.availableTime));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BoxEvent.RssiUpdate rssiUpdate) {
        if (boxCode.equals(rssiUpdate.addr)) {
            txtRssi.setText(getString(R.string.box_rssi, rssiUpdate.rssiLevel));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BoxEvent.NetWorkBwUpdate netWorkBwUpdate) {
        if (boxCode.equals(netWorkBwUpdate.addr)) {
            txtBandwidth.setText(getString(R.string.box_bandwidth, netWorkBwUpdate.upwardBw));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BoxEvent.SignalStateUpdate signalStateUpdate) {
        if (boxCode.equals(signalStateUpdate.addr)) {
            // Any nonzero state counts as on.
            txtSignalState.setText(signalStateUpdate.state != 0 ? R.string.box_signal_on : R.string.box_signal_off);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BoxEvent.CodingStateUpdate codingStateUpdate) {
        if (boxCode.equals(codingStateUpdate.addr)) {
            // As with the signal, any nonzero state means on.
            txtCodingState.setText(codingStateUpdate.state != 0 ? R.string.box_coding_on : R.string.box_coding_off);
        }
    }

    private String getBoxName() {
        BoxModel boxModel = LiveBoxApplication.getBoxModel(boxCode);
        // Falls back to the code when the box is not in the application's map.
        return boxModel != null ? boxModel.getName() : boxCode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The flags are read from data, so an OK result without data is ignored.
        if (requestCode == REQUEST_CODE_SETTINGS && resultCode == RESULT_OK && data != null) {
            // The box list reloads on OK; an unbound box has no page left to show.
            setResult(RESULT_OK, data);
            if (data.getBooleanExtra(PARAM_UNBOUND, false)) {
                finish();
            } else if (data.getBooleanExtra(PARAM_NAME_CHANGED, false)) {
                getSupportActionBar().setTitle(getBoxName());
            }
        } else if ((requestCode == REQUEST_CODE_CREATE_EVENT || requestCode == REQUEST_CODE_EDIT_EVENT) && resultCode == RESULT_OK) {
            // Only the edit screen's finish confirm sets this extra; a create result or any other
            // edit reloads the list instead.
            if (data != null && data.hasExtra(PARAM_FINISH_EVENT_ID)) {
                // Finishing refreshes the list once the cloud has stopped the event.
                eventModel.httpRequestFinishEvent(data.getStringExtra(PARAM_FINISH_EVENT_ID));
            } else {
                eventModel.httpRequestEvent();
            }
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
