/*
 * Serializable record of one live event: its name, id and summary, its local and network cover
 * paths, its begin and end times, start and notify flags, page and push URLs, and target platform.
 */
package com.belnetix.livebox.entity;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * bmpCover is an android.graphics.Bitmap, which is not Serializable: it is transient, so a
 * serialized copy (the event handed to EventEditActivity) comes without it.
 */
public class EventEntity implements Serializable {
    public String name;

    public String id;

    public String summary;

    public String coverLocalPath;

    public String coverNetPath;

    /**
     * Declared as ArrayList, a Serializable type, since the whole entity is serialized.
     */
    public ArrayList<String> leadPathUrl;

    public long beginTs;

    public long endTs;

    public boolean isStart;

    public boolean isNotify;

    public String h5Url;

    public String pushUrl;

    public int platformId;

    public String platformUrl;

    public transient Bitmap bmpCover;

    @Override
    public String toString() {
        // Prints every field except the transient bmpCover.
        return "EventEntity{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", summary='" + summary + '\'' +

                ", coverLocalPath='" + coverLocalPath + '\'' +
                ", coverNetPath='" + coverNetPath + '\'' +

                ", leadPathUrl=" + leadPathUrl +
                ", beginTs=" + beginTs +
                ", endTs=" + endTs +
                ", isStart=" + isStart +
                ", isNotify=" + isNotify +
                ", h5Url='" + h5Url + '\'' +
                ", pushUrl='" + pushUrl + '\'' +
                ", platformUrl='" + platformUrl + '\'' +
                ", platformId='" + platformId + '\'' +
                '}';
    }
}
