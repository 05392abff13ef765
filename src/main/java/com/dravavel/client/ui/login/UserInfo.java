/*
 * Singleton that stores login state through ZSpUtil using the application instance, so
 * AppApplication.onCreate must have run first. The auto-login flag is saved as the text "true" or
 * "false".
 */
package com.dravavel.client.ui.login;

import com.dravavel.client.app.AppApplication;
import com.dravavel.client.utils.ZSpUtil;

/**
 * 登录状态：令牌即 ZHttpUtil 发送的 TOKEN，自动登录开关也存在 SharedPreferences。
 */
public class UserInfo {

    private static final UserInfo INSTANCE = new UserInfo();

    private UserInfo() {
    }

    public static UserInfo getInstance() {
        return INSTANCE;
    }

    public void setToken(String token) {
        ZSpUtil.putString(AppApplication.getInstance(), "TOKEN", token);
    }

    public void setAutoLogin(boolean autoLogin) {
        ZSpUtil.putString(AppApplication.getInstance(), "AUTO_LOGIN", String.valueOf(autoLogin));
    }
}
