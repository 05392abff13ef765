// Stand-in for TUIKit's IUIKitCallBack: the answer to TUIKit.login, on the main thread.
package com.tencent.qcloud.tim.uikit.base;

public interface IUIKitCallBack {

    void onSuccess(Object data);

    void onError(String module, int errCode, String errMsg);
}
