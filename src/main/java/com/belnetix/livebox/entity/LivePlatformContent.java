/*
 * Serializable holder for a live platform's numeric id, its page URL and its stream push URL,
 * filled by the full constructor or field by field.
 */
package com.belnetix.livebox.entity;

import java.io.Serializable;

public class LivePlatformContent implements Serializable {
    public int platformId;
    public String platformUrl;
    public String pushUrl;

    public LivePlatformContent() {
    }

    public LivePlatformContent(int platformId, String platformUrl, String pushUrl) {
        this.platformId = platformId;
        this.platformUrl = platformUrl;
        this.pushUrl = pushUrl;
    }
}
