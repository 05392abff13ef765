// Stand-in for TUIKit's IMEventListener: the IM service's events; only the forced offline is used.
package com.tencent.qcloud.tim.uikit.base;

public abstract class IMEventListener {

    public void onForceOffline() {
    }
}
