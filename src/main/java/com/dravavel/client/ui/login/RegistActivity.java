/*
 * Registers a new account from a phone number, an SMS code and a password typed twice, with an
 * agreement checkbox that has to be ticked. The code button asks the server to send an SMS code
 * and, on success, starts a countdown driven by mHandler: each tick decrements mCount and
 * reschedules itself one second later until the count reaches zero, then the button is re-enabled
 * and mCount is reset. A registration whose response has code 1 stores the returned profile and
 * token fields and opens the main screen; other codes show the server's message. The to_login
 * button opens the sign-in screen and closes this one, and xieyi opens the agreement screen on
 * top.
 */
package com.dravavel.client.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dravavel.client.R;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.base.BaseActivity;
import com.dravavel.client.ui.main.MainActivity;
import com.dravavel.client.ui.user.XieyiActivity;
import com.dravavel.client.utils.ZSpUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends BaseActivity {
  private EditText phone,code,repass,repass1;
  private TextView btcode,tologin,xieyi;
  private Button login;
  private HashMap instance;
  private CheckBox check;
  /**
   * Message id used only for countdown ticks, so removeMessages(MSG_WHAT) drops nothing else.
   */
  private static final int MSG_WHAT=273;
  /**
   * Countdown length in one-second ticks; mCount restarts from this value after each countdown
   * ends.
   */
  private int MSG_TIME=60;
  /**
   * Seconds left, shown on the code button; set to MSG_TIME in initView and lowered by one per
   * tick.
   */
  private int mCount;

  public static void newInstance (Context context){
    Intent intent = new Intent(context, RegistActivity.class);
    context.startActivity(intent);
  }

  @Override
  protected void onActivityCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_regist);
  }

  @Override
  protected void initView() {
    phone=findViewById(R.id.rephone);
    code=findViewById(R.id.recode);
    btcode=findViewById(R.id.code);
    repass=findViewById(R.id.repassword);
    repass1=findViewById(R.id.repassword1);
    login=findViewById(R.id.login);
    tologin = findViewById(R.id.to_login);
    check = findViewById(R.id.check);
    xieyi = findViewById(R.id.xieyi);
    mCount=MSG_TIME;

  }

  @Override
  protected void initData() {
    // Request map reused by both requests; each clears it before putting its own keys.
    instance=ZTools.getInstance();
    login.setOnClickListener(this);
    tologin.setOnClickListener(this);
    btcode.setOnClickListener(this);
    xieyi.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    switch (v.getId()) {
      case R.id.login:
        String phones=phone.getText().toString().trim();
        String input_code=code.getText().toString().trim();
        String pwd1=repass.getText().toString().trim();
        String pwd2=repass1.getText().toString().trim();
        // The checks run in order: all four fields non-empty, then phone format, then matching
        // passwords, then the checkbox. Only the first failing check shows its message, and
        // nothing is sent.
        if (!phones.isEmpty()&&!input_code.isEmpty()&&!pwd1.isEmpty()&&!pwd2.isEmpty()){
          if(ZTools.isMobile(phones)){
            if(pwd1.equals(pwd2)){
              if (check.isChecked()) {
                instance.clear();
                instance.put("mobile",phones);
                instance.put("code",input_code);
                instance.put("pwd1",pwd1);
                instance.put("pwd2",pwd2);
                // Both passwords are sent as pwd1 and pwd2, although they have already been
                // checked equal here.
                ZHttpUtil.onNoCacheRequestlo(this,"/api/UserLogin/register",instance, new ZRequestListener() {
                  @Override
                  public void onSuccess(int code, Object response) {
                    try {
                      JSONObject json = new JSONObject(response.toString());
                      // A missing "code" defaults to 0, which takes the failure branch and shows
                      // msg.
                      int resultCode = json.optInt("code", 0);
                      String msg = json.optString("msg", "获取数据错误");
                      Log.i("json",String.valueOf(resultCode));
                      if (resultCode==1){
                        JSONObject jsonObject = json.optJSONObject("data");
                        ZTools.toast(RegistActivity.this,"注册成功");
                        ZSpUtil.putString(mCxt,"NAME",jsonObject.optString("nickname"));
                        ZSpUtil.putString(mCxt,"AVATAR",jsonObject.optString("avatar"));
                        // Missing location and address fields are stored as a fixed placeholder
                        // string instead of empty.
                        ZSpUtil.putString(mCxt,"PROVICE",jsonObject.optString("province","无"));
                        ZSpUtil.putString(mCxt,"CITY",jsonObject.optString("city","无"));
                        ZSpUtil.putString(mCxt,"COUNTY",jsonObject.optString("county","无"));
                        ZSpUtil.putString(mCxt,"TOKEN",jsonObject.optString("token"));
                        ZSpUtil.putString(mCxt,"MOENY",jsonObject.optString("money"));
                        ZSpUtil.putString(mCxt,"ADDRESS",jsonObject.optString("address","无"));
                        // Unlike the sign-in screen, the returned mobile is not saved under
                        // "Moblie" here, so the sign-in prefill keeps whatever value was stored
                        // before.
                        ZSpUtil.putString(mCxt,"pass",jsonObject.optString("im_account"));
                        finish();
                        MainActivity.newInstance(mCxt);
                      }else {
                        ZTools.toast(RegistActivity.this,msg);
                      }
                    } catch (JSONException e) {
                      e.printStackTrace();
                    }
                  }

                  @Override
                  public void onFailure() {

                  }
                });


              } else {
                ZTools.toast(this, "请勾选协议");
              }
            }else {
              ZTools.toast(this, "密码输入不一致");
            }
          }else {
            ZTools.toast(this, "你的手机号格式不正确");
          }
        }else {
          ZTools.toast(this, "手机号或者密码和验证码不能为空");
        }
       break;
      case R.id.to_login:
        LoginActivity.newInstance(this);
        finish();
        break;
      case R.id.code:
        // This value is not trimmed, unlike the register path, so surrounding spaces reach
        // isMobile.
        String mobile = phone.getText().toString();
        if (TextUtils.isEmpty(mobile)) {
          ZTools.toast(this, "你的手机号不能为空");
        } else {
          if (ZTools.isMobile(mobile)) {
            instance.clear();
            instance.put("mobile",mobile);
            // The type UserRegister is sent with the mobile for the SMS code request.
            instance.put("type","UserRegister");
            ZHttpUtil.onNoCacheRequestlo(this,"/api/Common/sendMobileCode",instance, new ZRequestListener() {
              @Override
              public void onSuccess(int code, Object response) {
                try {
                  JSONObject json = new JSONObject(response.toString());
                  int resultCode = json.optInt("code", 0);
                  String msg = json.optString("msg", "获取数据错误");
                  Log.i("json",json.toString());
                  if (resultCode==1){
                    // The button stays disabled until mHandler finishes the countdown, so no
                    // second code can be requested meanwhile; its text shows mCount through the
                    // text_time format.
                    btcode.setEnabled(false);
                    btcode.setText(getString(R.string.text_time, mCount));
                    btcode.setTextColor(ContextCompat.getColor(RegistActivity.this, R.color.btn_bg_blue));
                    // Pending ticks are removed first, so two tick chains never run together and
                    // the count never falls twice per second.
                    mHandler.removeMessages(MSG_WHAT);
                    // The first tick fires one second later; mCount is not lowered until then, so
                    // 60 is shown for that first second.
                    mHandler.sendEmptyMessageDelayed(MSG_WHAT, 1000);
                  }else {
                    ZTools.toast(RegistActivity.this,msg);
                  }
                } catch (JSONException e) {
                  e.printStackTrace();
                }
          }

          @Override
          public void onFailure() {

          }
        });
      } else {
          ZTools.toast(this, "你的手机号码格式不正确");
        }
      }
        break;
      case R.id.xieyi:
        XieyiActivity.newInstance(mCxt);
        break;
    }
  }


  /**
   * Built with no explicit Looper while the activity is constructed, so ticks arrive on the main
   * thread and can update the button directly.
   */
  private Handler mHandler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      if (msg.what == MSG_WHAT) {
        // Starting from 60, the first tick shows 59 and the sixtieth tick brings mCount to 0,
        // which restores the button text and resets mCount to 60.
        mCount--;
        if (mCount > 0) {
          btcode.setText(getString(R.string.text_time, mCount));
          mHandler.sendEmptyMessageDelayed(MSG_WHAT, 1000);
        } else {
          btcode.setEnabled(true);
          btcode.setText("验证码");
          btcode.setTextColor(ContextCompat.getColor(RegistActivity.this, R.color.btn_bg_blue));
          mCount = MSG_TIME;
        }
      }
      // Returning false leaves the message unhandled, so the Handler's own handleMessage also
      // runs; the base Handler's version does nothing.
      return false;
    }
  });

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Pending ticks are dropped so they never touch the views of a destroyed activity.
    mHandler.removeCallbacksAndMessages(null);
  }
}
