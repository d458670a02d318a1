package com.belnetix.livebox.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Gson target for the data of Live/V1/getActivityInfo (HttpLive, method 2): one event, with the
 * keys of an ActivityListEntity.ParamBean. Only the values the event edit screen shows are read.
 */
public class ActivityEntity {
    @SerializedName("name")
    private String name;
    @SerializedName("event_summary")
    private String eventSummary;

    public String getName() {
        return name;
    }

    public String getEventSummary() {
        return eventSummary;
    }
}
