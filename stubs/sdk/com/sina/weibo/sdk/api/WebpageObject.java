// Stand-in for the Weibo SDK: a web page shared by its address.
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {
    public String defaultText;
}
