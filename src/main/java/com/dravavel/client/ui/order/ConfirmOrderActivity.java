/*
 * Shows an order confirmation screen for the meal id passed in the launching intent, lets the user
 * choose a payment method and a coupon, and submits payment. initData sends a GET to
 * /api/UserOrder/order, and its success handler stores the JSON in data, fills the price views and
 * only then wires the pay button, so paying always follows a loaded order. Coupons arrive as
 * sticky EventBus events between onStart and onStop and rewrite the payable amount in car_money2,
 * which the pay click reads when it picks a payment type. payOrder then builds a WeChat pay
 * request, runs an Alipay PayTask on a worker thread that reports to mHandler, or treats the order
 * as paid at once. A bound BleService and a broadcast receiver send a password frame built from
 * data's "pwd" once a device whose name contains data's "code_name" connects.
 */
package com.dravavel.client.ui.order;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dravavel.client.R;
import com.dravavel.client.app.AppApplication;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.base.BaseActivity;
import com.dravavel.client.ui.order.pay.AuthResult;
import com.dravavel.client.ui.order.pay.PayResult;
import com.dravavel.client.ui.user.TarketActivity;
import com.dravavel.client.utils.EventCoust;
import com.dravavel.client.utils.EventTarket;
import com.dravavel.client.utils.ble.BleService;
import com.dravavel.client.utils.ble.ByteUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmOrderActivity extends BaseActivity {

    private TextView car_name,car_money,car_money1,car_money2;
    private Button pay;
    private CheckBox check1,check2,check3;
    private RelativeLayout r1,r2,r3,select;
    /**
     * Parameter map from ZTools.getInstance(), reused for every request here. It is cleared before
     * each use so keys from the previous request are not sent again.
     */
    private HashMap instance;
    /**
     * Order JSON from the server. It stays null until ConfrimOrder succeeds, and the BLE callbacks
     * and the pay click all read it.
     */
    private JSONObject data;
    /**
     * Copied from the latest EventTarket. couponId is sent as coupon_id when paying.
     */
    private String couponName,couponPrice,couponId;
    /**
     * Coupon use type. A value of 2 makes the payable amount "0" and forces wallet payment.
     */
    private int use_type;
    private IWXAPI api;
    private  final int REQUEST_ENABLE_BT=1;
    private BluetoothAdapter mBtAdapter;
    //处理支付宝支付及授权结果
    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Every message shows this toast first, before the switch on msg.what picks the
            // specific result toast.
            ZTools.toasts(mCxt,"支付校验！！！");
            switch (msg.what){
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((Map) msg.obj);
                    // Only result status "9000" takes the success path. It posts a sticky
                    // EventCoust(33) and opens MyOrderActivity with 2, the same steps as the
                    // wallet branch in payOrder.
                    if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                        ZTools.toasts(mCxt, "支付成功");
                        EventCoust eventCoust = new EventCoust(33);
                        EventBus.getDefault().postSticky(eventCoust);
                        MyOrderActivity.newInstance(mCxt,2);
                    } else {
                        ZTools.toasts(mCxt, payResult.getMemo());
                    }
                    break;
                }
                case SDK_AUTH_FLAG: {
                    AuthResult authResult = new AuthResult((Map) msg.obj, true);
                    // Authorization counts as successful only when the status is "9000" and the
                    // result code is "200".
                    if (TextUtils.equals(authResult.getResultStatus(), "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        ZTools.toasts(mCxt, "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()));
                    } else {
                        ZTools.toasts(mCxt, "授权失败" + String.format("authCode:%s", authResult.getAuthCode()));
                    }
                    break;
                }
                default:
                    ZTools.toasts(mCxt, "支付检验");
                    break;
            }
        }
    };
    private BleService mBleService;
    private  BroadcastReceiver mBleReceiver;

    /**
     * These are static constants, so the handler above can use them even though they are declared
     * later.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;

    EventTarket eventTarket;
    /**
     * Only the "id" extra is set here. initData and the pay click also read a "code" extra, which
     * is null for intents built by this method.
     */
    public static void newInstance(Context context,String id) {
        Intent in = new Intent(context,ConfirmOrderActivity.class);
        in.putExtra("id",id);
        context.startActivity(in);
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_confirm_order);
    }

    @Override
    protected void initView() {
        setleftback();
        setcontentTitle("确认订单");
        setStatusBar();
        api= WXAPIFactory.createWXAPI(mCxt,null);
        car_name=findViewById(R.id.car_no);
        car_money=findViewById(R.id.car_money);
        car_money1=findViewById(R.id.car_money1);

        car_money2=findViewById(R.id.car_money2);
        pay=findViewById(R.id.pay);
        check1=findViewById(R.id.check1);
        check2=findViewById(R.id.check2);
        check3=findViewById(R.id.check3);
        r1=findViewById(R.id.r1);
        r2=findViewById(R.id.r2);
        r3=findViewById(R.id.r3);
        select=findViewById(R.id.select);
        instance= ZTools.getInstance();
        eventTarket=new EventTarket();

    }
    /**
     * With no adapter it toasts and stops. With Bluetooth off it asks the user to enable it, and
     * the scan starts from onActivityResult. With Bluetooth already on, this method starts no
     * scan.
     */
    private void initBle(){
        mBtAdapter=BluetoothAdapter.getDefaultAdapter();
        if(mBtAdapter==null){
            Toast.makeText(this,"蓝牙不可用",Toast.LENGTH_LONG).show();
            return;
        }
        if(!mBtAdapter.isEnabled()){
            Intent enableBtIntent=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent,REQUEST_ENABLE_BT);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result is ignored, so declining the enable prompt means no scan starts.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                scanBleDevice();
                break;
        }
    }

    /**
     * Stops at the first device whose name contains data's "code_name" and connects to it through
     * mBleService. For example, "X1" matches a device named "CAR-X1-07". Devices without a name or
     * address are skipped.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback=new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device.getName()!=null) {
                if (device.getName().contains(data.optString("code_name"))) {
                    mBtAdapter.stopLeScan(mLeScanCallback);//停止扫描
                    if(device.getAddress()!=null) {
                        mBleService.connect(mBtAdapter,  device.getAddress());
                    }
                }
            }
        }
    };
    //扫描设备
    private void scanBleDevice(){
        // The scan also stops after 10 seconds through a delayed runnable. The callback may stop
        // it sooner on a match, and the second stop call is harmless.
        mBtAdapter.startLeScan(mLeScanCallback);//开始搜索
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mBtAdapter.stopLeScan(mLeScanCallback);
            }
        }, 10000);


    }
    //蓝牙广播接收器
    private class BleReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            // Actions are mapped to a local code first. Unmatched actions, including
            // ACTION_GATT_SERVICES_DISCOVERED, which the filter accepts, leave conState at -1 and do
            // nothing.
            int conState=-1;
            if(TextUtils.isEmpty(action)){
                return;
            }
            switch (action){
                case "com.yl.ble.ACTION_GATT_CONNECTED":
                    conState=0;
                    break;
                case "com.yl.ble.ACTION_GATT_DISCONNECTED":
                    conState=1;
                    break;
                case "com.yl.ble.ACTION_DATA_AVAILABLE":
                    conState=3;
                    break;
                case "com.yl.ble.ACTION_CONNECTING_FAIL":
                    conState=2;
                    break;
            }
            // On connect, the frame is a fixed hex prefix, then the "pwd" digits converted by
            // ZTools.digitsToHex, then a fixed suffix, all parsed to bytes by hexStr2Byte. After
            // sending, it opens the order list.
            switch (conState){
                case 0:
                    ZTools.toasts(mCxt,"蓝牙连接");
                    mBleService.sendData(ByteUtils.hexStr2Byte("AA09E101"+ZTools.digitsToHex(data.optString("pwd"))+"FF"));
                    Log.i("蓝牙","已发送蓝牙密码信息");
                    MyOrderActivity.newInstance(mCxt,2);
                    break;
                case 1:
                    // A plain disconnect releases the service without a toast, while a connect
                    // failure toasts first and then releases it.
                    mBleService.release();
                    break;
                case 2:
                    ZTools.toasts(mCxt,"蓝牙断开");
                    mBleService.release();
                    break;

                case 3:
                    byte[]datainfo=intent.getByteArrayExtra("com.yl.ble.EXTRA_DATA");
                    Log.i("蓝牙","收到的数据："+ByteUtils.byteArrayToHexString(datainfo));
                    break;
            }
        }
    }
    /**
     * The service is both bound and started, so it keeps running after the activity unbinds.
     * mBleService is assigned later in onServiceConnected, not during this call.
     */
    private void registerBleReceiver(){
        Intent serviceIntent=new Intent(ConfirmOrderActivity.this,BleService.class);
        bindService(serviceIntent,mServiceConnection, Context.BIND_AUTO_CREATE);
        startService(serviceIntent);
        //添加过滤条件并注册广播接收器
        IntentFilter filter=new IntentFilter();
        filter.addAction("com.yl.ble.ACTION_GATT_CONNECTED");
        filter.addAction("com.yl.ble.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.yl.ble.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.yl.ble.ACTION_DATA_AVAILABLE");
        filter.addAction("com.yl.ble.ACTION_CONNECTING_FAIL");

        mBleReceiver=new BleReceiver();
        registerReceiver(mBleReceiver,filter);
    }
    private ServiceConnection mServiceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBleService=((BleService.LocalBinder)service).getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleService=null;
        }
    };
    @Override
    protected void onStart() {
        super.onStart();
        // The coupon label is cleared before registering because registering immediately delivers
        // any stored sticky EventTarket. That event then refills the label and the payable amount.
        car_money1.setText("");
        EventBus.getDefault().register(this);
    }
    /**
     * Computes the payable amount. If use_type is 2, it is "0". Otherwise, if the coupon covers
     * the total, it is "0", or else it is the difference. For example, a total of "30" and a
     * coupon of "5" give "25.0", because float concatenation adds ".0". Both couponPrice and the
     * car_money text must parse as floats, or Float.valueOf throws.
     */
    @Subscribe(sticky = true,threadMode = ThreadMode.MAIN)
    public void getTarketEVent(EventTarket event){
        if (event!=null){
            Log.i("1111111111",event.toString());
            eventTarket=event;
            couponName=event.getName();
            couponPrice=event.getPrice();
            use_type=event.getUse_type();
            couponId=event.getId();
            car_money1.setText(couponName);
            if (use_type==2){
                car_money2.setText("0");
            }else {
               if (Float.valueOf(couponPrice)>=Float.valueOf(car_money.getText().toString())){
                   car_money2.setText("0");
               }else {
                   car_money2.setText(""+(Float.valueOf(car_money.getText().toString())-Float.valueOf(couponPrice)));
               }
            }

        }

    }
    /**
     * Receives int events posted on EventBus. Code 0 resends the same password frame as the
     * connect case in BleReceiver, and all other codes are ignored.
     */
    @Subscribe(sticky = true,threadMode = ThreadMode.MAIN)
    public void getErrCode(int code){
        if (code==0) {
            Log.i("1111111111", "" + code);
            mBleService.sendData(ByteUtils.hexStr2Byte("AA09E101" + ZTools.digitsToHex(data.optString("pwd")) + "FF"));
        }


    }
    @Override
    protected void onStop() {
        super.onStop();
        // Clears the held coupon and resets the amount to pay to the full price. The car_money
        // text must parse as a float here, and unregister pairs with the register in onStart.
        // The price becomes "0", not "": onStart's register hands this sticky coupon back to
        // getTarketEVent, which parses it.
        eventTarket.setName("");
        eventTarket.setId("");
        eventTarket.setPrice("0");
        eventTarket.setUse_type(0);
        // Float formatting changes the text, so a total of "30" becomes "30.0". The pay click
        // compares against exactly "0", so after this reset the checked box decides the payment
        // type.
        car_money2.setText(""+Float.valueOf(car_money.getText().toString()));
        EventBus.getDefault().unregister(this);
        Log.i("蓝牙","over");
    }
    @Override
    protected void initData() {
        // WeChat is preselected, so one box is always checked before the user taps anything.
        check1.setChecked(true);
        r1.setOnClickListener(this);
        r2.setOnClickListener(this);
        r3.setOnClickListener(this);
        select.setOnClickListener(this);
        instance.clear();
        instance.put("meal_id",getIntent().getStringExtra("id"));
        instance.put("code",getIntent().getStringExtra("code"));
        ConfrimOrder(instance);
    }
    /**
     * On code 1 it keeps data, posts it as a sticky event, shows the name and price in both the
     * total and payable views, and only now attaches the pay listener. It hides the third payment
     * row when "pay_type" has fewer than two entries. Other codes toast the server msg, a parse
     * error toasts a generic message, and network failure does nothing.
     */
    private void ConfrimOrder(HashMap instance){
        ZHttpUtil.onNoCacheRequestGET(this, "/api/UserOrder/order", instance, new ZRequestListener() {
            @Override
            public void onSuccess(int statusCode, Object result) {
                try {
                    JSONObject json = new JSONObject(result.toString());
                    int code = json.optInt("code", 0);
                    String msg = json.optString("msg", "获取数据错误");
                    if (code == 1) {
                        data=json.optJSONObject("data");
                        EventBus.getDefault().postSticky(data);
                        car_name.setText(data.optString("name"));
                        car_money.setText(data.optString("price"));
                        car_money2.setText(data.optString("price"));
                        pay.setOnClickListener(ConfirmOrderActivity.this::onClick);
                        if (data.optJSONArray("pay_type").length() < 2) {
                            r3.setVisibility(View.GONE);
                        }
                        Log.i("蓝牙", "蓝牙名称信息：" + data.optString("code_name"));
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
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // r1 to r3 act as a radio group, so each tap leaves exactly one box checked.
        switch (view.getId()){
            case R.id.r1:
                check1.setChecked(true);
                check2.setChecked(false);
                check3.setChecked(false);
                break;
            case R.id.r2:
                check1.setChecked(false);
                check2.setChecked(true);
                check3.setChecked(false);
                break;
            case R.id.r3:
                check1.setChecked(false);
                check2.setChecked(false);
                check3.setChecked(true);
                break;

            case R.id.select:
                // onActivityResult has no case for request code 11, so the chosen coupon only
                // takes effect through the EventTarket subscription.
                startActivityForResult(new Intent(this, TarketActivity.class),11);
                break;
            case R.id.pay:
                // Payment proceeds only when the order's "type" is 1. Otherwise the toast reports
                // that the device is in use.
                if (data.optInt("type")==1) {
                    instance.clear();
                    // The payment type is chosen in this order: use_type 2 gives wallet, then a
                    // payable text of exactly "0" gives wallet, then the checked box. So "0" from
                    // a full-cover coupon uses the wallet, while "25.0" falls through to the
                    // checkbox.
                    if (use_type ==2){
                        instance.put("pay_type", "wallet");
                    }else if (car_money2.getText().toString().equals("0")){
                        instance.put("pay_type", "wallet");
                    }
                    else if (check1.isChecked()) {
                        instance.put("pay_type", "wxpay");

                    } else if (check2.isChecked()) {
                        instance.put("pay_type", "alipay");

                    } else if (check3.isChecked()) {
                        instance.put("pay_type", "wallet");

                    }
                    instance.put("meal_id", getIntent().getStringExtra("id"));
                    instance.put("code", getIntent().getStringExtra("code"));
                    // couponId is taken from the last coupon event and is null if none has arrived.
                    instance.put("coupon_id", couponId);
                    payOrder(instance);
                }else {
                    ZTools.toasts(mCxt, "设备正在使用");
                }
                break;
        }
    }
    /**
     * Branches on the pay_type that was sent. For wxpay it needs a non-empty appid in data.pay,
     * stores it on the application, registers it, then sends the PayReq. For alipay it reads the
     * order string from data.pay.pay. Any other type counts as paid immediately. Non-1 codes toast
     * msg, and network failure does nothing.
     */
    private void payOrder(HashMap instance){
        ZHttpUtil.onNoCacheRequestPost(this, "/api/UserOrder/payOrder", instance, new ZRequestListener() {
            @Override
            public void onSuccess(int statusCode, Object result) {
                try {
                    JSONObject json = new JSONObject(result.toString());
                    int code = json.optInt("code", 0);
                    String msg = json.optString("msg", "获取数据错误");
                    if (code == 1) {
                        if (instance.get("pay_type").toString().equals("wxpay")){
                            JSONObject object = json.optJSONObject("data").optJSONObject("pay");
                            String appid = object.optString("appid");
                            if (!TextUtils.isEmpty(appid)) {
                                AppApplication application = (AppApplication) getApplication();
                                application.setAppid(appid);

                                PayReq payReq = new PayReq();
                                payReq.appId = object.optString("appid");
                                payReq.partnerId = object.optString("partnerid");
                                payReq.prepayId = object.optString("prepayid");
                                payReq.packageValue = object.optString("package");
                                payReq.nonceStr = object.optString("noncestr");
                                payReq.timeStamp = object.optString("timestamp");
                                payReq.sign = object.optString("sign");
                                // The server's device_name rides along with the request in the
                                // extData field.
                                payReq.extData = object.optString("device_name");
                                api.registerApp(appid);
                                api.sendReq(payReq);
                            }
                        }else if (instance.get("pay_type").equals("alipay")){
                            JSONObject object = json.optJSONObject("data").optJSONObject("pay");
                            final String orderinfo = object.optString("pay");
                            Runnable payRunnable = new Runnable() {

                                @Override
                                public void run() {
                                    PayTask alipay = new PayTask(ConfirmOrderActivity.this);
                                    Map<String, String> result = alipay.payV2(orderinfo, true);
                                    Message msg = new Message();
                                    msg.what = SDK_PAY_FLAG;
                                    msg.obj = result;
                                    // mHandler was created on the main thread with the activity,
                                    // so the result toasts and navigation run there rather than on
                                    // the pay thread.
                                    mHandler.sendMessage(msg);
                                }
                            };

                            // 异步调用
                            Thread payThread = new Thread(payRunnable);
                            // payV2 blocks until the user finishes paying, which is why it runs on
                            // its own thread.
                            payThread.start();

                        }
                        else {
                            ZTools.toasts(mCxt, "支付成功");
                            EventCoust eventCoust = new EventCoust(33);
                            EventBus.getDefault().postSticky(eventCoust);
                            MyOrderActivity.newInstance(mCxt,2);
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
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
