/*
 * Fetches a device's event list over HTTP, turns each record into an EventEntity, and announces
 * each event's start and end when their times arrive. A successful fetch runs eventUpdate, which
 * swaps the list in, cancels any timer and schedules one for the first event's beginTs. That timer
 * marks the event started and reschedules itself for the same event's endTs; at the end it removes
 * the event and schedules the next one. Timer threads post through EventHandler, so start and
 * finish callbacks run on the Looper thread that built this model, while this object's lock guards
 * the list.
 */
package com.belnetix.livebox.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.belnetix.livebox.R;
import com.belnetix.livebox.entity.ActivityListEntity;
import com.belnetix.livebox.entity.EventEntity;
import com.belnetix.livebox.http.HttpBase;
import com.belnetix.livebox.http.HttpLive;
import com.belnetix.livebox.http.HttpLiveList;
import com.belnetix.livebox.utils.LogUtils;
import com.belnetix.livebox.utils.LongUtils;
import com.belnetix.livebox.utils.StringUtils;
import com.belnetix.livebox.utils.VolleyUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EventModel{
    private final String TAG = "EventModel";

    private Context context;
    private EventListener listener;

    private String sn;
    /**
     * A fresh Timer is built for each deadline and discarded by stopTimer, so at most one start or
     * end task is pending at any time.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Pending events in the order the server returned them. The timer only handles index 0, and
     * ended events are removed from the front.
     */
    private List<EventEntity> eventEntityList = new ArrayList<>();

    public EventModel(Context context, String sn) {
        this.context = context;
        this.sn = sn;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    private void setEvent(List<EventEntity> eventEntityList) {
        this.eventEntityList = eventEntityList;
    }

    public List<EventEntity> getEvent() {
        return eventEntityList;
    }

    /**
     * Returns null when no events remain, for example before the first fetch or after every event
     * has ended.
     */
    public synchronized EventEntity getLastEventEntity() {
        EventEntity eventEntity;
        if (eventEntityList.size() == 0) {
            eventEntity = null;
        } else {
            eventEntity = eventEntityList.get(eventEntityList.size() - 1);
        }
        return eventEntity;
    }

    private void runTask() {
        if (eventEntityList.size() > 0) {
            startTimer(true);
        }
    }

    public synchronized void stopTask() {
        stopTimer();
    }

    /**
     * On success the parsed list replaces the current one via eventUpdate. On error only a toast
     * is shown, and the list and timer stay as they were.
     */
    public void httpRequestEvent() {
        final HttpLiveList volley = new HttpLiveList(context, "server.example", sn);

        volley.setCallBack(new HttpBase.CallBack() {

            @Override
            public void success() {

                eventUpdate(parseResult(volley.getActivityListEntity()));
            }

            @Override
            public void cookieError() {

            }

            @Override
            public void error(String msg) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });

        volley.start();
    }

    /**
     * On success this refetches the list, so the timer and listener pick up the changed set.
     */
    public void httpRequestFinishEvent(final String id) {
        final HttpLive volley = new HttpLive(context, "server.example", 4);

        volley.setParam(id);
        volley.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                Toast.makeText(context, context.getString(R.string.finish_success), Toast.LENGTH_SHORT).show();
                httpRequestEvent();
            }

            @Override
            public void cookieError() {

            }

            @Override
            public void error(String msg) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });

        volley.start();
    }

    /**
     * Start and end times are treated as seconds and multiplied by 1000 for Date, so 90 becomes
     * 90000 ms. A missing platform id defaults to 1. A null param list yields an empty list, which
     * leaves no timer running.
     */
    private List<EventEntity> parseResult(ActivityListEntity activityListEntity) {
        List<EventEntity> eventEntities = new ArrayList<>();

        if (activityListEntity.getParam() != null) {
            for (int i = 0; i < activityListEntity.getParam().size(); i++) {
                ActivityListEntity.ParamBean paramBean = activityListEntity.getParam().get(i);
                EventEntity eventEntity = new EventEntity();

                eventEntity.name = StringUtils.parseObject(paramBean.getName());
                eventEntity.summary = StringUtils.parseObject(paramBean.getEventSummary());
                eventEntity.coverNetPath = StringUtils.parseObject(paramBean.getEventCover());
                eventEntity.h5Url = StringUtils.parseObject(paramBean.getH5Url());
                eventEntity.pushUrl = StringUtils.parseObject(paramBean.getPushUrl());
                eventEntity.isStart = false;
                if (paramBean.getLivePlatformId() != null) {
                    eventEntity.platformId = Integer.valueOf(paramBean.getLivePlatformId());
                } else {
                    eventEntity.platformId = 1;
                }
                eventEntity.platformUrl = StringUtils.parseObject(paramBean.getLivePlatformUrl());
                eventEntity.beginTs = LongUtils.parseObject(paramBean.getStartTime()) * 1000;
                eventEntity.endTs = LongUtils.parseObject(paramBean.getEndTime()) * 1000;
                eventEntity.id = paramBean.getId();
                eventEntities.add(eventEntity);
            }
        }
        return eventEntities;
    }

    /**
     * The scheduled task runs on the Timer's own thread. If the Date has already passed,
     * java.util.Timer fires at once, so an event fetched after its start announces its start
     * immediately. Every caller makes sure the list is non-empty before calling.
     */
    private void startTimer(final boolean isStart) {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The list is shared with the main thread, which replaces and reads it.
                synchronized (EventModel.this) {
                    if (eventEntityList.size() > 0) {
                        EventEntity eventEntity = eventEntityList.get(0);
                        // With no listener set, the task does nothing, so the event stays at index
                        // 0 and no further timer is scheduled until the next fetch.
                        if (listener != null) {
                            if (isStart) {
                                eventEntityList.get(0).isStart = true;
                                eventStart(eventEntity.name);
                                LogUtils.d(TAG, "活动(%s)开始时间到了(%s), actionId:%s", eventEntity.name, eventEntity.beginTs, eventEntity.id);
                                // A task may cancel its own Timer from inside run. The new timer
                                // then waits for the same event's endTs.
                                stopTimer();
                                startTimer(false);
                            } else {
                                // The event leaves the list before its finish is posted, and the
                                // next one, now at index 0, gets a start timer. With events A and
                                // B the notices run start A, end A, start B, end B. When no events
                                // are left, the chain stops.
                                eventEntityList.remove(0);
                                eventFinish(eventEntity.name);
                                LogUtils.d(TAG, "活动(%s)结束时间到了(%s)", eventEntity.name, eventEntity.endTs);
                                stopTimer();
                                if (eventEntityList.size() > 0) {
                                    startTimer(true);
                                }

                            }
                        }
                    }
                }
            }
        };

        if (isStart) {
            timer.schedule(timerTask, new Date(eventEntityList.get(0).beginTs));
        } else {
            timer.schedule(timerTask, new Date(eventEntityList.get(0).endTs));
        }
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs
     * EventModel. That thread therefore needs a Looper, and it is where the listener calls run.
     */
    private EventHandler handler = new EventHandler();

    private class EventHandler extends Handler {
        public static final int WHAT_EVENT_START = 1;
        public static final int WHAT_EVENT_FINISH = 2;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_EVENT_START:
                    eventStart(msg.obj);
                    break;
                case WHAT_EVENT_FINISH:
                    eventFinish(msg.obj);
                    break;
            }
        }

        private void eventStart(Object obj) {
            if (listener != null) {
                listener.eventStart(obj.toString());
            }
        }

        private void eventFinish(Object obj) {
            if (listener != null) {
                listener.eventFinish(obj.toString());
            }
        }
    }

    /**
     * Called from the timer thread. The message carries only the event's name to the handler.
     */
    private void eventStart(String name) {
        handler.obtainMessage(EventHandler.WHAT_EVENT_START, name).sendToTarget();
    }

    private void eventFinish(String name) {
        handler.obtainMessage(EventHandler.WHAT_EVENT_FINISH, name).sendToTarget();
    }

    /**
     * Holds the lock so that a firing timer task waits until the old timer is cancelled and the
     * new list is scheduled. The listener gets the same list object that the timer later shrinks,
     * and it may get it before the covers arrive.
     */
    private synchronized void eventUpdate(final List<EventEntity> eventEntityList) {
        loadCover(eventEntityList);
        setEvent(eventEntityList);
        stopTask();
        runTask();

        if (listener != null) {
            listener.eventUpdate(eventEntityList);
            LogUtils.d(TAG, eventEntityList.toString());
        }
    }

    /**
     * Each non-empty cover URL is requested with 120 by 120 size limits in RGB_565, and the bitmap
     * is stored on its entity when it arrives. There is no error listener, so a failed download
     * leaves bmpCover unset.
     */
    private void loadCover(final List<EventEntity> eventEntityList) {
        for (int i = 0; i < eventEntityList.size(); i++) {
            // The event itself, not its index: the timer may remove events before the cover comes.
            final EventEntity eventEntity = eventEntityList.get(i);
            if (eventEntityList.get(i).coverNetPath.isEmpty()) {
                continue;
            }

            ImageRequest volley = new ImageRequest(eventEntityList.get(i).coverNetPath, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    System.out.println("loadCover:" + eventEntity.coverNetPath);
                    eventEntity.bmpCover = response;
                }
            }, 120, 120, ImageView.ScaleType.CENTER, Bitmap.Config.RGB_565, null);
            VolleyUtil.getRequestQueue().add(volley);
        }

    }

    /**
     * eventUpdate is called directly from the fetch's success path, while eventStart and
     * eventFinish arrive through EventHandler.
     */
    public interface EventListener {
        void eventStart(String name);

        void eventFinish(String name);

        void eventUpdate(List<EventEntity> eventEntityList);
    }
}
