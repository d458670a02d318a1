package com.belnetix.livebox.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson target for the data of Live/V1/getEventsList: {"param": [event, ...]}. The list stays null
 * when the key is absent.
 */
public class ActivityListEntity {

    private List<ParamBean> param;

    public List<ParamBean> getParam() {
        return param;
    }

    /**
     * One event. Every value is kept as a String (Gson also accepts a JSON number for it);
     * start_time and end_time are Unix seconds.
     */
    public static class ParamBean {
        @SerializedName("id")
        private String id;
        @SerializedName("name")
        private String name;
        @SerializedName("event_summary")
        private String eventSummary;
        @SerializedName("event_cover")
        private String eventCover;
        @SerializedName("h5_url")
        private String h5Url;
        @SerializedName("push_url")
        private String pushUrl;
        @SerializedName("live_platform_url")
        private String livePlatformUrl;
        @SerializedName("live_platform_id")
        private String livePlatformId;
        @SerializedName("start_time")
        private String startTime;
        @SerializedName("end_time")
        private String endTime;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getEventSummary() {
            return eventSummary;
        }

        public String getEventCover() {
            return eventCover;
        }

        public String getH5Url() {
            return h5Url;
        }

        public String getPushUrl() {
            return pushUrl;
        }

        public String getLivePlatformUrl() {
            return livePlatformUrl;
        }

        public String getLivePlatformId() {
            return livePlatformId;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getEndTime() {
            return endTime;
        }
    }
}
