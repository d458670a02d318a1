// Stand-in for the WeChat SDK: the base of every request sent through IWXAPI.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
