/*
 * Plain holder for sharing content: context, target URL, title, description, and a cover as either
 * a bitmap or a network path.
 */
package com.belnetix.livebox.entity;

import android.content.Context;
import android.graphics.Bitmap;

public class ShareEntity {
    public Context context;
    public String targetUrl;
    public String title;
    public String description;
    public Bitmap bmpCover;
    public String coverNetPath;
}
