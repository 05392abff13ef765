/*
 * Lets the user sign in with phone and password, or start a WeChat authorization using settings
 * fetched from the server; the other buttons open the code-login, registration and password-reset
 * screens, and each of those closes this one. initView binds the views and creates the WeChat API
 * object. initData prefills the phone field from the saved "Moblie" value and sends every click to
 * onClick. Both network paths reuse one request map, clearing it before adding their own keys.
 * When a sign-in response has code 1, the returned profile and token are saved under string keys
 * and the main screen opens; any other code shows the server's message.
 */
package com.dravavel.client.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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

public class LoginActivity extends BaseActivity {
  /**
   * Request parameter map taken from ZTools.getInstance(); each request path clears it before
   * putting its keys, so fields from an earlier request are not sent again.
   */
  private HashMap instance;
  private Button login;
  private TextView registe,code_login,pass_login;
  private IWXAPI api;
  private EditText phone,password;
  private ImageView wx_login;




  /**
   * Opens the screen in a cleared task, so no earlier screen stays under it.
   */
  public static void newInstance (Context context){
    Intent intent = new Intent(context, LoginActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    context.startActivity(intent);
  }


  @Override
  protected void onActivityCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_login);
  }

  @Override
  protected void initView() {
    login=findViewById(R.id.login);
    registe=findViewById(R.id.registe);
    wx_login=findViewById(R.id.wx_login);
    code_login=findViewById(R.id.code_login);
    pass_login=findViewById(R.id.pass_login);
    phone=findViewById(R.id.phone);
    password=findViewById(R.id.password);
    instance=ZTools.getInstance();
    isTaskRoot();
    // Created with a null app id; the real appid is registered only in getWxLogin, once the server
    // has supplied it.
    api=  WXAPIFactory.createWXAPI(mCxt, null);
  }

  @Override
  protected void initData() {
  // Prefills the last mobile saved after a successful sign-in; the empty default leaves the field
  // blank on first use.
  phone.setText(ZSpUtil.getString(mCxt,"Moblie",""));
  login.setOnClickListener(this);
  registe.setOnClickListener(this);
  wx_login.setOnClickListener(this);
  code_login.setOnClickListener(this);
  pass_login.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.code_login:
        CodeLoginActivity.newInstance(this);
        finish();
        break;
      case R.id.login:
        String mobile=phone.getText().toString().trim();
        String pass=password.getText().toString().trim();
        // Both values are trimmed first, so whitespace-only input counts as empty. The empty check
        // runs before the format check, so an empty phone gets the empty-field message, not the
        // format message.
        if (!mobile.isEmpty()&&!pass.isEmpty()) {
          if (ZTools.isMobile(mobile)) {
            instance.clear();
            instance.put("mobile",mobile);
            instance.put("pwd",pass);
            ZHttpUtil.onNoCacheRequestlo(this, "/api/UserLogin/login", instance, new ZRequestListener() {
              @Override
              public void onSuccess(int code, Object response) {
                try {
                  JSONObject json = new JSONObject(response.toString());
                  // A missing "code" defaults to 0 and takes the failure branch; a missing "msg"
                  // falls back to the fixed default text.
                  int resultCode = json.optInt("code", 0);
                  String msg = json.optString("msg", "获取数据错误");
                  Log.i("id",String.valueOf(resultCode));
                  if (resultCode==1){
                    JSONObject jsonObject = json.optJSONObject("data");
                     ZSpUtil.putString(mCxt,"NAME",jsonObject.optString("nickname"));
                     ZSpUtil.putString(mCxt,"AVATAR",jsonObject.optString("avatar"));
                     // Missing province, city, county and address are stored as a fixed
                     // placeholder string; the other fields fall back to optString's empty string.
                     ZSpUtil.putString(mCxt,"PROVICE",jsonObject.optString("province","无"));
                    ZSpUtil.putString(mCxt,"CITY",jsonObject.optString("city","无"));
                    ZSpUtil.putString(mCxt,"COUNTY",jsonObject.optString("county","无"));
                     ZSpUtil.putString(mCxt,"TOKEN",jsonObject.optString("token"));
                     ZSpUtil.putString(mCxt,"MOENY",jsonObject.optString("money"));
                     ZSpUtil.putString(mCxt,"ADDRESS",jsonObject.optString("address","无"));
                     // The saved mobile comes from the response, not the typed field; it is what
                     // initData prefills next time.
                     ZSpUtil.putString(mCxt,"Moblie",jsonObject.optString("mobile"));
                     ZSpUtil.putString(mCxt,"pass",jsonObject.optString("im_account"));
                    finish();
                      MainActivity.newInstance(mCxt);
                  }else {
                    ZTools.toast(LoginActivity.this,msg);
                  }
                } catch (JSONException e) {
                  e.printStackTrace();
                  ZTools.toast(LoginActivity.this,"获取数据错误");
                }
              }

              @Override
              public void onFailure() {
              }
            });
          } else {
            ZTools.toast(this, "手机号码格式不正确");
          }
        }else {
          ZTools.toast(this,"手机号或者密码不能为空");
        }
        break;
      case R.id.registe:
       RegistActivity.newInstance(this);
       finish();
        break;
      case R.id.wx_login:
        getWxLogin();
        break;
      case R.id.pass_login:
        FindPassActivity.newInstance(this);
        finish();
        break;
    }
  }

  private void getWxLogin() {
    // Only "type" is sent; a successful reply carries appid, state and scope under "data".
    instance.clear();
    instance.put("type","user");
    ZHttpUtil.onNoCacheRequestl(this, "/api/Common/getWxLoginConfig", instance, new ZRequestListener() {
      @Override
      public void onSuccess(int code, Object response) {
        try {
          JSONObject json = new JSONObject(response.toString());
          int resultCode = json.optInt("code", 0);
          String msg = json.optString("msg", "获取数据错误");
           if (resultCode==1){
          JSONObject jsonObject = json.optJSONObject("data");
          // An empty appid stops the flow with a toast, and nothing is registered or sent.
          if (!TextUtils.isEmpty(jsonObject.optString("appid") )) {
            // appid and state are kept on the application object, which outlives this activity
            // because the activity finishes right after sending the request.
            AppApplication app = (AppApplication) getApplication();
            app.setAppid(jsonObject.optString("appid"));
            app.setState(jsonObject.optString("state"));
            // The appid has to be registered before sendReq; scope and state in the request are
            // passed through from the server reply.
            api.registerApp(jsonObject.optString("appid"));
            SendAuth.Req req = new SendAuth.Req();
            req.scope = jsonObject.optString("scope");
            req.state = jsonObject.optString("state");
            api.sendReq(req);
            finish();
          }else {
            ZTools.toasts(mCxt,"appId为空");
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


  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Detaches the SDK object created in initView when the screen goes away.
    if (api!=null){
      api.detach();
    }
  }
}
