/*
 * Shares an invitation link through WeChat. Pressing share first asks the server for the WeChat
 * app id with type "user"; only when that id comes back non-empty is it stored on the application,
 * registered with the WeChat API object and used to open a web share with the app icon as
 * thumbnail. The API object is created in initView and detached in onDestroy.
 */
package com.dravavel.client.ui.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dravavel.client.R;
import com.dravavel.client.app.AppApplication;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.base.BaseActivity;
import com.dravavel.client.utils.ShareWx;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteActivity extends BaseActivity {
    private TextView share;
    private HashMap instance;
    /**
     * WeChat API handle created without an app id; the id arrives from the server and is
     * registered on each share press.
     */
    private IWXAPI api;

    public static void newInstance(Context context) {
        Intent intent = new Intent(context, InviteActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_invite);
    }

    @Override
    protected void initView() {
        setcontentTitle("邀请好友");
        setleftback();
        setStatusBar();
        share = findViewById(R.id.share);
        instance = ZTools.getInstance();
        api = WXAPIFactory.createWXAPI(this, null);
    }

    @Override
    protected void initData() {
        share.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.share:
                // Cleared so this request sends only the type key.
                instance.clear();
                instance.put("type","user");
                ZHttpUtil.onNoCacheRequestl(this, "/api/Common/getWxLoginConfig", instance, new ZRequestListener() {
                    @Override
                    public void onSuccess(int statusCode, Object response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());
                            int code = jsonObject.optInt("code", 0);
                            String msg = jsonObject.optString("msg", "获取数据错误");
                            if (code == 1) {
                                String appid = jsonObject.optJSONObject("data").optString("appid");
                                if (!TextUtils.isEmpty(appid)){
                                    ((AppApplication)getApplication()).setAppid(appid);
                                    // Registers the fetched id with this screen's API object;
                                    // shareWeb receives the same id as its own parameter.
                                    api.registerApp(appid);
                                    // The thumbnail bitmap is decoded from the app icon resource
                                    // on every press.
                                    ShareWx.shareWeb(mCxt,appid,"http://download.example/device","蒸了么","下载蒸了么",BitmapFactory.decodeResource(getResources(), R.mipmap.icon_app));
                                }else {
                                    // A success code with an empty appid shows this toast and
                                    // nothing is shared.
                                    ZTools.toasts(mCxt, "appId为空");
                                }
                            } else {
                                ZTools.toast(mCxt, msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ZTools.toast(mCxt, "获取数据错误");
                        }
                    }

                    @Override
                    public void onFailure() {
                    }
                });

                break;
        }
    }

    private void getWxLogin() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy before initView has set api.
        if(api!=null){
            api.detach();
        }
    }
}
