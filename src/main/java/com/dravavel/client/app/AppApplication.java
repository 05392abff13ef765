/*
 * Keeps the running Application in a static field for global access, then initialises the HTTP
 * helper and the IM UI kit in onCreate. appid and state are plain in-memory fields that other code
 * sets and reads; they are lost when the process ends.
 */
package com.dravavel.client.app;

import android.app.Application;

import com.dravavel.client.data.http.ZHttpUtil;
import com.tencent.qcloud.tim.uikit.TUIKit;

/**
 * 应用入口：初始化网络与 IM，保存微信 appid 和登录 state。
 */
public class AppApplication extends Application {

    /**
     * Assigned only in onCreate, so getInstance returns null before the application has been
     * created.
     */
    private static AppApplication instance;

    private String appid;
    private String state;

    public static AppApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ZHttpUtil.initNoHttp(this);
        TUIKit.init(this);
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
