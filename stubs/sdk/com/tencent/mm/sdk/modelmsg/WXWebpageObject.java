// Stand-in for the WeChat SDK: a web page shared by its address.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements IMediaObject {
    public String webpageUrl;
}
