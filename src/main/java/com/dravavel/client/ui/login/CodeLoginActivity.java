/*
 * Runs phone login by SMS verification code. A click on the code button validates the number and
 * asks the server for a code; on success, a Handler ticks once a second to count the button down
 * from MSG_TIME and then enables it again. A click on login posts the number and code, saves the
 * returned profile fields and token with ZSpUtil, and opens MainActivity. A click on the WeChat
 * control fetches a login config from the server, stores its appid and state on the application,
 * and sends an auth request through the SDK. All requests share one parameter map that is cleared
 * before each use.
 */
package com.dravavel.client.ui.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dravavel.client.R;
import com.dravavel.client.app.AppApplication;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.base.BaseActivity;
import com.dravavel.client.ui.main.MainActivity;
import com.dravavel.client.utils.ZSpUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeLoginActivity extends BaseActivity {

    private ImageView wxlog;
    private TextView tologin;
    /**
     * Message what value for the countdown ticks; it is removed before a new countdown starts, so
     * only one chain of ticks runs.
     */
    private static final int MSG_WHAT = 273;
    /**
     * Countdown length in one-second ticks; mCount starts again from this value whenever a
     * countdown ends.
     */
    private int MSG_TIME=60;
    private int mCount;
    private Button login;
    private Button bt_code;
    private EditText phone;
    private EditText pass;
    /**
     * Request parameters for every call in this activity; each branch clears the map before
     * filling it, so keys from one request never carry into the next.
     */
    private HashMap instance;

    /**
     * Created in initView and detached in onDestroy.
     */
    private IWXAPI api;

    public static void newInstance(Context context) {
        Intent intent = new Intent(context, CodeLoginActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        // Goes through the BaseActivity override, so this layout is placed inside the base frame's
        // scroll view.
        setContentView(R.layout.activity_code_login);
    }

    @Override
    protected void initView() {
        setStatusBar();
        // Created without an app id; the id is registered later in getWxLogin, once the server has
        // returned it.
        api = WXAPIFactory.createWXAPI( this, null);
        phone = findViewById(R.id.phone);
        pass = findViewById(R.id.password);
        bt_code = findViewById(R.id.bt_code);
        instance = ZTools.getInstance();
        login = findViewById(R.id.login);
        wxlog = findViewById(R.id.wx_login);
        tologin = findViewById(R.id.Login_pass);
        // Starts the countdown at its full length.
        mCount=MSG_TIME;

    }

    @Override
    protected void initData() {
        bt_code.setOnClickListener(this);
        login.setOnClickListener(this);
        wxlog.setOnClickListener(this);
        tologin.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Lets BaseActivity handle the back control before the cases below run.
        super.onClick(v);
        switch (v.getId()){
            case R.id.bt_code:
                String mobile = phone.getText().toString();
                if (TextUtils.isEmpty(mobile)) {
                    ZTools.toast(this, "你的手机号不能为空");
                    return;
                }
                if (!ZTools.isMobile(mobile)) {
                    ZTools.toast(this, "你的手机号码格式不正确");
                    return;
                }
                //发送验证码
                instance.clear();
                instance.put("mobile", mobile);
                // Tells the server which kind of code to send; FindPassActivity sends a different
                // type for password reset.
                instance.put("type", "UserMobileLogin");
                ZHttpUtil.onNoCacheRequestlo(CodeLoginActivity.this, "/api/Common/sendMobileCode", instance, new ZRequestListener() {
                    @Override
                    public void onSuccess(int statusCode, Object json) {
                        try {
                            JSONObject jsonObject = new JSONObject(json.toString());
                            int code = jsonObject.optInt("code", 0);
                            String msg = jsonObject.optString("msg", "获取数据错误");
                            Log.i("json", jsonObject.toString());
                            // Only code 1 counts as success; a missing code reads as 0, and the
                            // toast then shows msg, or the fallback text when msg is absent.
                            if (code == 1) {
                                bt_code.setEnabled(false);
                                // Shows the full count first, and the first tick one second later
                                // shows one less.
                                bt_code.setText(getString(R.string.text_time, mCount));
                                bt_code.setTextColor(ContextCompat.getColor(mCxt,R.color.white));
                                // Dropping any queued tick stops a second countdown chain from
                                // running alongside the first if a code is requested again.
                                mHandler.removeMessages(MSG_WHAT);
                                mHandler.sendEmptyMessageDelayed(MSG_WHAT, 1000);
                            }else {
                                ZTools.toast(mCxt, msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure() {

                    }
                });
                break;

            case R.id.Login_pass:
                LoginActivity.newInstance(this);
                finish();
                break;
            case R.id.login:
            String num = phone.getText().toString().trim();
            String input_code = pass.getText().toString().trim();
            // Both fields are trimmed here, so input made only of spaces counts as empty.
            if (num.isEmpty()||input_code.isEmpty()){
                ZTools.toast(mCxt,"你的手机号或者验证码不能为空");
                return;
            }
            if (!ZTools.isMobile(num)){
                ZTools.toast(mCxt,"你的手机号格式不正确");
                return;
            }
            instance.clear();
            instance.put("mobile",num);
            instance.put("code",input_code);
            ZHttpUtil.onNoCacheRequestlo(CodeLoginActivity.this, "/api/UserLogin/mobileLogin", instance, new ZRequestListener() {
                @Override
                public void onSuccess(int statusCode, Object json) {
                    try {
                        JSONObject jsonObject=new JSONObject(json.toString());
                        int code = jsonObject.optInt("code", 0);
                        String msg = jsonObject.optString("msg", "获取数据错误");
                        if (code==1){
                            //登陆成功
                            JSONObject data = jsonObject.optJSONObject("data");
                            // The profile is saved under fixed keys spelled exactly as written,
                            // such as PROVICE and MOENY, so anything reading them must use the
                            // same spellings. The province, city, county and address entries fall
                            // back to a default text when absent, and im_account is stored under
                            // the key pass.
                            ZSpUtil.putString(mCxt, "NAME", data.optString("nickname"));
                            ZSpUtil.putString(mCxt, "AVATAR", data.optString("avatar"));
                            ZSpUtil.putString(mCxt, "PROVICE", data.optString("province", "无"));
                            ZSpUtil.putString(mCxt, "CITY", data.optString("city", "无"));
                            ZSpUtil.putString(mCxt, "COUNTY", data.optString("county", "无"));
                            ZSpUtil.putString(mCxt, "TOKEN", data.optString("token"));
                            ZSpUtil.putString(mCxt, "MOENY", data.optString("money"));
                            ZSpUtil.putString(mCxt, "ADDRESS", data.optString("address", "无"));
                            ZSpUtil.putString(mCxt, "pass", data.optString("im_account"));
                            // Finished so that it leaves the back stack; mCxt still refers to this
                            // activity and is used on the next line to start MainActivity.
                            finish();
                            MainActivity.newInstance(mCxt);
                        }else {
                            ZTools.toast(mCxt,msg);
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Unlike the send-code callback, a parse error here also shows the
                        // fallback message to the user.
                        ZTools.toast(mCxt,"获取数据错误");
                    }
                }

                @Override
                public void onFailure() {

                }
            });
                break;
            case R.id.wx_login:
                getWxLogin();
                break;
            default:
                break;
        }


    }
    private void getWxLogin() {
        instance.clear();
        instance.put("type","user");
        // Uses onNoCacheRequestl, not the onNoCacheRequestlo used by the other requests in this
        // activity.
        ZHttpUtil.onNoCacheRequestl(CodeLoginActivity.this, "/api/Common/getWxLoginConfig", instance, new ZRequestListener() {
            @Override
            public void onSuccess(int statusCode, Object json) {
                try {
                    JSONObject jsonObject=new JSONObject(json.toString());
                    int code = jsonObject.optInt("code", 0);
                    String msg = jsonObject.optString("msg", "获取数据错误");
                    if (code==1){
                        JSONObject data = jsonObject.optJSONObject("data");
                        String appid = data.optString("appid");
                        // An empty appid ends the flow with a toast before anything is stored or
                        // registered.
                        if (!TextUtils.isEmpty(appid)) {

                            AppApplication appApplication = (AppApplication) getApplication();
                            // The appid and state are kept on the application object, which lives
                            // longer than this activity.
                            appApplication.setAppid(appid);
                            appApplication.setState(data.optString("state"));

                            // The SDK instance was created without an app id, so the id is
                            // registered here, before sendReq.
                            api.registerApp(appid);
                            // 获取用户信息
                            SendAuth.Req req = new SendAuth.Req();
                            req.scope = data.optString("scope");
                            // Both scope and state come from the server response, and the same
                            // state value was also saved on the application above.
                            req.state = data.optString("state");
                            api.sendReq(req);
                        }else {
                            ZTools.toasts(mCxt, "appId为空");
                        }
                    }else {
                        ZTools.toast(mCxt,msg);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {

            }
        });
    }
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_WHAT) {
                // Trace from 60: the ticks show 59 down to 1, and the sixtieth tick reaches 0,
                // enables the button again and resets the count to MSG_TIME.
                mCount--;
                if (mCount > 0) {
                    bt_code.setText(getString(R.string.text_time, mCount));
                    // Each tick posts the next one, so the chain stops only when the count reaches
                    // zero or when the messages are removed.
                    mHandler.sendEmptyMessageDelayed(MSG_WHAT, 1000);
                } else {
                    bt_code.setEnabled(true);
                    bt_code.setText("验证码");
                    bt_code.setTextColor(ContextCompat.getColor(mCxt,R.color.white));
                    mCount=MSG_TIME;
                }
            }
            // Returning false also lets the Handler's own handleMessage run, and that method does
            // nothing here.
            return false;
        }
    });
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every queued message and callback, which ends any countdown still running.
        mHandler.removeCallbacksAndMessages(null);
        if (api != null) {
            // Releases the WeChat API instance created in initView.
            api.detach();
        }
    }
}
