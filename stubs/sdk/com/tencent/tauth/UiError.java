// Stand-in for the QQ SDK: the error handed to IUiListener.onError.
package com.tencent.tauth;

public class UiError {
}
