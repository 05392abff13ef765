/*
 * Receives the WeChat SDK callbacks that arrive after a login or share request and turns them into
 * app actions. The IWXAPI instance built in onCreate from the application's app id hands each
 * incoming intent (launch, new intent, activity result) to the SDK, which calls back onResp. A
 * successful login response carries an authorization code, which is posted with the application's
 * state to the wxLogin endpoint. The returned profile and token are written to shared preferences
 * before MainActivity opens. Denials, cancellations, share success and each login server outcome
 * end by finishing the activity.
 */
package com.dravavel.client.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dravavel.client.app.AppApplication;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.main.MainActivity;
import com.dravavel.client.utils.ZSpUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = WXEntryActivity.class.getSimpleName();
    // IWXAPI 是第三方app和微信通信的openapi接口
    private IWXAPI api;
    /**
     * Compared with resp.getType(), so these must equal the SDK's command type numbers for auth
     * (1) and for sending a message to WeChat (2); in the failure branch, anything that is not
     * type 2 is reported as a login failure.
     */
    private static final int RETURN_MSG_TYPE_LOGIN = 1; //登录
    private static final int RETURN_MSG_TYPE_SHARE = 2; //分享

    private String state;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppApplication application = (AppApplication) getApplication();
        // Without an app id no api is created and api stays null, so the later handlers check for
        // null before using it.
        if (!TextUtils.isEmpty(application.getAppid())) {
            // 通过WXAPIFactory工厂，获取IWXAPI的实例
            api = WXAPIFactory.createWXAPI(this, application.getAppid());
            // handleIntent parses the launch intent and calls back onResp or onReq on this
            // activity.
            api.handleIntent(getIntent(), this);
            state = application.getState();
        }
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent() in step with the response now being
        // handled.
        setIntent(intent);
        if (api != null) {
            api.handleIntent(intent, this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (api != null) {
            // Activity results go through the same handleIntent dispatch as launch and new
            // intents.
            api.handleIntent(data, this);
        }
    }

    // 在微信处理完(调用url或分享给微信好友、朋友圈)之后的回调
    @Override
    public void onResp(BaseResp resp) {
        // Denied or cancelled requests show a failure toast chosen by response type and close the
        // screen; ERR_OK branches by type; any other error code finishes without a message.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                if (RETURN_MSG_TYPE_SHARE == resp.getType()) {
                    ZTools.toasts(this, "分享失败");
                } else {
                    ZTools.toasts(this, "登录失败");
                }
                finish();
                break;
            case BaseResp.ErrCode.ERR_OK:

                int type = resp.getType();
                switch (type) {
                    case RETURN_MSG_TYPE_LOGIN:
                        // Auth responses are SendAuth.Resp; the code is sent with the
                        // application's state to the login endpoint below.
                        String code = ((SendAuth.Resp) resp).code;
                        HashMap instance = ZTools.getInstance();
                        instance.put("code", code);
                        instance.put("state", ((AppApplication) getApplication()).getState());
                        ZHttpUtil.onNoCacheRequestlo(this, "/api/UserLogin/wxLogin", instance, new ZRequestListener() {
                            @Override
                            public void onSuccess(int statusCode, Object result) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result.toString());
                                    // Only code 1 counts as success; a missing code defaults to 0
                                    // and so takes the error branch, whose toast shows msg or a
                                    // default text.
                                    final int code = jsonObject.optInt("code", 0);
                                    String msg = jsonObject.optString("msg", "获取数据错误");
                                    if (code == 1) {
                                        JSONObject data = jsonObject.optJSONObject("data");

                                        // Profile fields go under fixed preference keys, which
                                        // readers must spell the same way; province, city, county
                                        // and address fall back to a placeholder, the others to an
                                        // empty string when absent.
                                        ZSpUtil.putString(WXEntryActivity.this, "NAME", data.optString("nickname"));
                                        ZSpUtil.putString(WXEntryActivity.this, "AVATAR", data.optString("avatar"));
                                        ZSpUtil.putString(WXEntryActivity.this, "PROVICE", data.optString("province", "无"));
                                        ZSpUtil.putString(WXEntryActivity.this, "CITY", data.optString("city", "无"));
                                        ZSpUtil.putString(WXEntryActivity.this, "COUNTY", data.optString("county", "无"));
                                        ZSpUtil.putString(WXEntryActivity.this, "TOKEN", data.optString("token"));
                                        ZSpUtil.putString(WXEntryActivity.this, "MOENY", data.optString("money"));
                                        ZSpUtil.putString(WXEntryActivity.this, "ADDRESS", data.optString("address", "无"));
                                        ZSpUtil.putString(WXEntryActivity.this, "Moblie", data.optString("mobile"));
                                        ZSpUtil.putString(WXEntryActivity.this, "pass", data.optString("im_account"));

                                        // MainActivity is opened before finish, so the user lands
                                        // there once this bridge screen closes.
                                        MainActivity.newInstance(WXEntryActivity.this);
                                        WXEntryActivity.this.finish();

                                    } else {
                                        ZTools.toast(WXEntryActivity.this, msg);
                                        WXEntryActivity.this.finish();
                                    }
                                } catch (JSONException e) {
                                    // Unparseable response text ends here with a generic error
                                    // toast.
                                    e.printStackTrace();
                                    ZTools.toast(WXEntryActivity.this, "获取数据错误");
                                    WXEntryActivity.this.finish();
                                }
                            }

                            @Override
                            public void onFailure() {
                                // A failed request closes the activity without any message.
                                WXEntryActivity.this.finish();
                            }
                        });
                        break;
                    case RETURN_MSG_TYPE_SHARE:
                        // A successful share only shows a toast and closes.
                        ZTools.toasts(this, "分享成功");
                        finish();
                        break;
                }
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the api created in onCreate; skipped when no app id was available.
        if (api != null) {
            api.detach();
        }
    }
}
