/*
 * Resets a password through an SMS code. The code control checks the number, asks the server for a
 * UserFindPwd code and, on success, starts a one-second Handler countdown that keeps the control
 * disabled until it reaches zero. The submit button checks that all four fields are filled, that
 * the number is valid and that both passwords match, then posts them with the code. On success it
 * shows a toast, opens LoginActivity and finishes. The link back to login opens LoginActivity and
 * finishes this screen.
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dravavel.client.R;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.base.BaseActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPassActivity extends BaseActivity {


    /**
     * Message what value for the countdown ticks; it is removed before each new countdown and on
     * destroy.
     */
    private static final int MSG_WHAT = 273;
    private int MSG_TIME=60;
    private int mCount;
    private TextView tologin;
    private EditText phone;
    /**
     * The password and its repeat, which must match before submitting; both values are still sent.
     */
    private EditText repass,repass1;
    private TextView btcode;
    private Button login;
    /**
     * Holds the typed code; inside the request callbacks, a local int named code hides this field.
     */
    private EditText code;
    /**
     * Shared parameter map, cleared before each request.
     */
    private HashMap instance;

    public static void newInstance(Context context) {
        Intent intent = new Intent(context, FindPassActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_find_pass);
    }

    @Override
    protected void initView() {
        tologin = findViewById(R.id.to_login);
        phone = findViewById(R.id.rephone);
        code = findViewById(R.id.recode);
        btcode = findViewById(R.id.code);
        repass = findViewById(R.id.repassword);
        repass1 = findViewById(R.id.repassword1);
        login = findViewById(R.id.login);
        mCount=MSG_TIME;

    }

    @Override
    protected void initData() {
        // Set before the listeners are attached on the next lines, so no click can reach onClick
        // while the map is still null.
        instance=ZTools.getInstance();
        tologin.setOnClickListener(this);
        login.setOnClickListener(this);
        btcode.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Keeps the BaseActivity back handling.
        super.onClick(v);
        switch (v.getId()){
            case R.id.to_login:
                LoginActivity.newInstance(this);
                finish();
                break;
            case R.id.code:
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
                // Asks for a code meant for password reset rather than for login.
                instance.put("type", "UserFindPwd");
                ZHttpUtil.onNoCacheRequestlo(FindPassActivity.this, "/api/Common/sendMobileCode", instance, new ZRequestListener() {
                    @Override
                    public void onSuccess(int statusCode, Object json) {
                        try {
                            JSONObject jsonObject = new JSONObject(json.toString());
                            int code = jsonObject.optInt("code", 0);
                            String msg = jsonObject.optString("msg", "获取数据错误");
                            Log.i("json", jsonObject.toString());
                            // A code of 1 is success; anything else, including a missing code read
                            // as 0, shows the server msg or the fallback text.
                            if (code == 1) {
                                btcode.setEnabled(false);
                                btcode.setText(getString(R.string.text_time, mCount));
                                // The control keeps the same colour while disabled and after it is
                                // enabled again, since both cases use btn_bg_blue.
                                btcode.setTextColor(ContextCompat.getColor(mCxt,R.color.btn_bg_blue));
                                // Clearing queued ticks first keeps a repeated success from
                                // running two countdowns at once.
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
            case R.id.login:
                String num = phone.getText().toString().trim();
                String input_code = code.getText().toString().trim();
                String pwd1 = repass.getText().toString().trim();
                String pwd2 = repass1.getText().toString().trim();
                // The trimmed values are checked, so fields holding only spaces count as empty.
                if (num.isEmpty()||input_code.isEmpty()||pwd1.isEmpty()||pwd2.isEmpty()){
                    ZTools.toast(this,"手机号或者密码和验证码不能为空");
                    return;
                }
                if (!ZTools.isMobile(num)){
                    ZTools.toast(this,"你的手机号格式不正确");
                    return;
                }
                // The passwords are compared after trimming, so entries that differ only in
                // surrounding spaces count as a match.
                if (!pwd1.equals(pwd2)){
                    ZTools.toast(this,"密码输入不一致");
                    return;
                }
                instance.clear();
                instance.put("mobile",num);
                instance.put("code",input_code);
                instance.put("pwd1",pwd1);
                // Both copies of the password are sent along with the number and the code.
                instance.put("pwd2",pwd2);
                ZHttpUtil.onNoCacheRequestlo(FindPassActivity.this, "/api/UserLogin/findPwd", instance, new ZRequestListener() {
                    @Override
                    public void onSuccess(int statusCode, Object json) {
                        try {
                            JSONObject jsonObject=new JSONObject(json.toString());
                            // This local int hides the EditText field of the same name for the
                            // rest of the callback.
                            int code = jsonObject.optInt("code", 0);
                            String msg = jsonObject.optString("msg", "获取数据错误");
                            Log.i("json", jsonObject.toString());
                            if (code==1){
                                ZTools.toast(mCxt, "密码修改成功");
                                // On success the login screen opens and this one finishes, so
                                // going back does not return to the reset form.
                                LoginActivity.newInstance(mCxt);
                                finish();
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

                break;

            default:
        }
    }
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_WHAT) {
                // Trace from 60: the ticks show 59 down to 1, and the sixtieth brings mCount to 0,
                // enables the control again and restores MSG_TIME for the next request.
                mCount--;
                if (mCount > 0) {
                    btcode.setText(getString(R.string.text_time, mCount));
                    mHandler.sendEmptyMessageDelayed(MSG_WHAT, 1000);
                } else {
                    btcode.setEnabled(true);
                    btcode.setText("验证码");
                    btcode.setTextColor(ContextCompat.getColor(mCxt,R.color.btn_bg_blue));
                    mCount=MSG_TIME;
                }
            }
            // Returning false also lets the Handler's default handleMessage run, which does
            // nothing.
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
