/*
 * Wallet top-up screen: it shows the saved avatar and balance, loads preset amounts from the
 * recharge list, and sends a recharge request with the amount and the chosen payment channel.
 * Tapping a preset copies its money value into the amount field, and rows r1 and r2 act as a radio
 * pair over cb1 and cb2. When the server accepts, a checked cb1 turns the returned pay object into
 * a WeChat PayReq, while a checked cb2 hands the returned order string to Alipay's PayTask on a
 * worker thread whose result reaches mHandler on the main thread. It also adds window flags
 * depending on whether a soft navigation bar exists, and lets AutoSize scale its layout against a
 * 640 dp design height.
 */
package com.dravavel.client.ui.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alipay.sdk.app.PayTask;
import com.dravavel.client.R;
import com.dravavel.client.app.AppApplication;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.order.pay.AuthResult;
import com.dravavel.client.ui.order.pay.PayResult;
import com.dravavel.client.ui.user.adpter.WalletAdpter;
import com.dravavel.client.utils.ZImgUtil;
import com.dravavel.client.utils.ZSpUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import me.jessyan.autosize.internal.CustomAdapt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWalletActivity extends AppCompatActivity implements View.OnClickListener, CustomAdapt {
    /**
     * WeChat API handle; an app id is registered on it only when a recharge response brings one.
     */
    private IWXAPI api;
    private Button sumbit;
    private RelativeLayout r1;
    private RelativeLayout r2;
    private CheckBox cb1;
    private CheckBox cb2;
    private EditText edit_money;
    private TextView balance;
    private RecyclerView recyclerView;
    private ImageView head;
    private WalletAdpter walletAdpter;
    /**
     * Request parameters shared by the list request and the recharge request; cleared once before
     * the list request, after which each submit overwrites money and pay_type.
     */
    private HashMap instance;
    private int currentPosition = 0;
    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there; the Alipay worker thread posts its result here so toasts run on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is the map returned by payV2; PayResult reads the status and memo
                    // from it.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ZTools.toasts(MyWalletActivity.this, "支付成功");
                    } else {
                        // Any other status shows the memo carried in the payment result.
                        ZTools.toasts(MyWalletActivity.this, payResult.getMemo());
                    }
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        // Both the success and failure toasts include the auth code.
                        ZTools.toasts(MyWalletActivity.this, "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()));

                    } else {
                        // 其他状态值则为授权失败
                        ZTools.toasts(MyWalletActivity.this, "授权失败" + String.format("authCode:%s", authResult.getAuthCode()));

                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * Values of Message.what that choose the branch in mHandler.
     */
    private static final int SDK_AUTH_FLAG = 2;
    private static final int SDK_PAY_FLAG = 1;

    public static void newInstance(Context context) {
        Intent intent = new Intent(context, MyWalletActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet);
        initview();
        transportStatus(this);
    }

    /**
     * Decides whether the device shows a soft navigation bar. It starts from the framework boolean
     * resource config_showNavigationBar, false if that resource is not found, then lets the system
     * property qemu.hw.mainkeys override it: "1" forces false, "0" forces true, and any other
     * value keeps the resource result.
     */
    public static boolean isHaveNavigationBar(Context context) {
        Resources resources = context.getResources();
        int id = resources
                .getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNav = false;
        if (id > 0) {
            hasNav = resources.getBoolean(id);
        }
        // SystemProperties is a hidden framework class, so it is reached by reflection; any
        // failure is only logged and the resource value stands.
        try {
            @SuppressLint("PrivateApi")
            Class<?> systemPropertiesClass = Class
                    .forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(
                    systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNav = false;
            } else if ("0".equals(navBarOverride)) {
                hasNav = true;
            }
        } catch (Exception e) {
            Log.w("TAG", e);
        }
        return hasNav;

    }

    /**
     * Static and usable with any Activity: on KitKat and later it adds the lock-while-screen-on
     * flag, and it adds the translucent-navigation flag only when isHaveNavigationBar returns
     * false.
     */
    public static void transportStatus(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isHaveNavigationBar(activity)) {
            activity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * Looks up the views, wires the click handlers and the preset adapter, then starts initData;
     * it depends on setContentView having run first.
     */
    private void initview() {
        api = WXAPIFactory.createWXAPI(this, null);
        Button bt = findViewById(R.id.bt);
        LinearLayout iv_back = findViewById(R.id.iv_back);
        sumbit = findViewById(R.id.submit);
        r1 = findViewById(R.id.r1);
        r2 = findViewById(R.id.r2);
        cb1 = findViewById(R.id.cb1);
        cb2 = findViewById(R.id.cb2);
        head = findViewById(R.id.head);
        edit_money = findViewById(R.id.else_money);
        balance= findViewById(R.id.num);
        recyclerView = findViewById(R.id.recycler_view);

        walletAdpter = new WalletAdpter(this);
        instance = ZTools.getInstance();
        recyclerView.setAdapter(walletAdpter);
        walletAdpter.setOnItemClickListener(new WalletAdpter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // jsonArray is the list set by initData's response, the same array passed to the
                // adapter, so position indexes it directly; the amount lands in the editable
                // field, so the user can still change it.
                edit_money.setText(jsonArray.optJSONObject(position).optString("money"));
                walletAdpter.notifyDataSetChanged();
            }
        });
        bt.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        r1.setOnClickListener(this);
        r2.setOnClickListener(this);
        sumbit.setOnClickListener(this);
        initData();
    }

    private void initData() {
        ZImgUtil.circleImageLoader(this, ZSpUtil.getString(this, "AVATAR", ""), R.mipmap.icon_app, R.mipmap.icon_app, head);
        // The balance text comes from the saved "MOENY" value, not from the recharge list
        // response.
        balance.setText(ZSpUtil.getString(this,"MOENY",""));
        // Cleared so the list request goes out with no parameters.
        instance.clear();
        ZHttpUtil.onCacheRequestget(this, "/api/User/rechargeList", instance, new ZRequestListener() {
            @Override
            public void onSuccess(int statusCode, Object response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    int code = jsonObject.optInt("code", 0);
                    String msg = jsonObject.optString("msg", "获取数据错误");
                    if (code == 1) {
                        jsonArray = jsonObject.optJSONObject("data").optJSONArray("list");
                        // An empty list returns early and leaves the adapter as it was; jsonArray
                        // still holds the empty array.
                        if (jsonArray.length() == 0) {
                            return;
                        } else {
                            walletAdpter.refreshData(jsonArray);
                        }
                    } else {
                        ZTools.toast(MyWalletActivity.this, msg);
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

    /**
     * Preset amounts from the last recharge list response; null until that response arrives.
     */
    private JSONArray jsonArray;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt:
                AccountActivity.newInstance(this);
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.r1:
                // Tapping a row checks its own box and clears the other one.
                cb1.setChecked(true);
                cb2.setChecked(false);
                break;
            case R.id.r2:
                cb1.setChecked(false);
                cb2.setChecked(true);
                break;
            case R.id.submit:
                String money = edit_money.getText().toString().trim();
                if (TextUtils.isEmpty(money)) {
                    ZTools.toasts(this, "你的充值金额为空");
                } else {
                    // The amount is parsed as a double and truncated, so "50.8" is sent as 50 and
                    // "0.5" as 0; text that is not a number makes Double.valueOf throw
                    // NumberFormatException.
                    instance.put("money", Double.valueOf(money).intValue());
                    // pay_type follows cb1 alone: checked sends "wxpay", unchecked sends "alipay"
                    // even when cb2 is also unchecked.
                    if (cb1.isChecked()) {
                        instance.put("pay_type", "wxpay");
                    } else {
                        instance.put("pay_type", "alipay");
                    }
                    ZHttpUtil.onNoCacheRequestPost(MyWalletActivity.this, "/api/User/recharge", instance, new ZRequestListener() {
                        @Override
                        public void onSuccess(int statusCode, Object response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.toString());
                                int code = jsonObject.optInt("code", 0);
                                String msg = jsonObject.optString("msg", "获取数据错误");
                                if (code == 1) {
                                    // The channel is read from the boxes again when the answer
                                    // arrives, not from the sent pay_type; with neither box
                                    // checked the request goes out as alipay and the answer falls
                                    // through to the final else, which shows msg.
                                    if (cb1.isChecked()) {
                                        JSONObject wxJson = jsonObject.optJSONObject("data").optJSONObject("pay");
                                        String appid = wxJson.optString("appid");
                                        // Without an appid in data.pay no request is sent to
                                        // WeChat and no message is shown.
                                        if (!TextUtils.isEmpty(appid)) {
                                            ((AppApplication) getApplication()).setAppid(appid);
                                            // Each PayReq field is copied from the matching
                                            // lowercase key of data.pay, for example partnerid
                                            // into partnerId and package into packageValue.
                                            PayReq request = new PayReq();
                                            request.appId = wxJson.optString("appid");
                                            request.partnerId = wxJson.optString("partnerid");
                                            request.prepayId = wxJson.optString("prepayid");
                                            request.packageValue = wxJson.optString("package");
                                            request.nonceStr = wxJson.optString("noncestr");
                                            request.timeStamp = wxJson.optString("timestamp");
                                            request.sign = wxJson.optString("sign");
                                            // The id is registered before sendReq hands the
                                            // request to the WeChat app.
                                            api.registerApp(appid);
                                            api.sendReq(request);
                                        }
                                    } else if (cb2.isChecked()) {
                                        // For Alipay, data.pay.pay holds the order string, passed
                                        // unchanged to payV2.
                                        String orderinfo = jsonObject.optJSONObject("data").optJSONObject("pay").optString("pay");
                                        Runnable payRunnable =  new Runnable() {

                                            @Override
                                            public void run() {
                                                PayTask alipay = new PayTask(MyWalletActivity.this);
                                                // payV2 blocks until the Alipay flow ends, which is
                                                // why it runs on its own thread rather than on the
                                                // UI thread.
                                                Map<String, String> result = alipay.payV2(orderinfo, true);
                                                Message msg = new Message();
                                                // Tagged SDK_PAY_FLAG so mHandler builds a PayResult
                                                // from the map.
                                                msg.what = SDK_PAY_FLAG;
                                                msg.obj = result;
                                                mHandler.sendMessage(msg);
                                            }
                                        };
                                        Thread payThread = new Thread(payRunnable);
                                        payThread.start();
                                    } else {
                                        ZTools.toast(MyWalletActivity.this, msg);
                                    }
                                } else {
                                    ZTools.toast(MyWalletActivity.this, msg);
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
                break;
        }
    }

    @Override
    public float getSizeInDp() {
        // Because isBaseOnWidth returns false, AutoSize scales the layout so that 640 dp spans the
        // screen height.
        return 640;
    }

    @Override
    public boolean isBaseOnWidth() {
        return false;
    }
}
