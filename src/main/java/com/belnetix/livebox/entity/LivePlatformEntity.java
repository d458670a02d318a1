/*
 * Gson model of a live platform list: content holds one ContentBean per platform, and each bean
 * reads its fields from differently named JSON keys.
 */
package com.belnetix.livebox.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LivePlatformEntity {

    private List<ContentBean> content;

    public List<ContentBean> getContent() {
        return content;
    }

    public void setContent(List<ContentBean> content) {
        this.content = content;
    }

    public static class ContentBean {
        /**
         * Gson fills these fields from the JSON keys id, name and location. Renaming the Java
         * fields is harmless, but changing the annotation strings changes which keys are read.
         */
        @SerializedName("id")
        private String livePlatformId;
        @SerializedName("name")
        private String livePlatformName;
        @SerializedName("location")
        private String livePlatformUrl;

        public String getLivePlatformId() {
            return livePlatformId;
        }

        public void setLivePlatformId(String livePlatformId) {
            this.livePlatformId = livePlatformId;
        }

        public String getLivePlatformName() {
            return livePlatformName;
        }

        public void setLivePlatformName(String livePlatformName) {
            this.livePlatformName = livePlatformName;
        }

        public String getLivePlatformUrl() {
            return livePlatformUrl;
        }

        public void setLivePlatformUrl(String livePlatformUrl) {
            this.livePlatformUrl = livePlatformUrl;
        }
    }
}
