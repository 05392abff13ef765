/*
 * Receives the WeChat SDK's payment result and reacts to it: on success it posts a sticky EventBus
 * event and opens the order screen, otherwise it shows a toast, and onResp finishes the activity
 * in every case. The api is created in initView and handles both the launching intent and later
 * ones from onNewIntent, each routed into onResp. onResp also parses the payment's extData into
 * the data field, whose name entry is what the Bluetooth LE scan callback matches device names
 * against. The lower part holds BLE helpers: an adapter check, a time-limited scan, binding to
 * BleService, and a receiver for its connection broadcasts.
 */
package com.dravavel.client.wxapi;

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
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dravavel.client.app.AppApplication;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.base.BaseActivity;
import com.dravavel.client.ui.order.MyOrderActivity;
import com.dravavel.client.utils.EventCoust;
import com.dravavel.client.utils.ble.BleService;
import com.dravavel.client.utils.ble.ByteUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private static final String TAG = WXPayEntryActivity.class.getSimpleName();
    private IWXAPI api;
    private HashMap instance;
    /**
     * Replaced on each pay response with an object holding a single name entry taken from extData;
     * read by mLeScanCallback.
     */
    private JSONObject data;

    @Override
    protected void initView() {
        // Creates the api with the application's app id and dispatches the launching intent to
        // onResp or onReq.
        api = WXAPIFactory.createWXAPI(this, ((AppApplication) getApplication()).getAppid());
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void initData() {

        Log.i("蓝牙", "sdfsdfsdsdf");
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Pay results delivered to the already running activity go through the same dispatch.
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay responses are interpreted; any other type goes straight to finish.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            String extData = ((PayResp) resp).extData; //这个是相当于Data
            // extData is spliced into the JSON text unescaped, so it is parsed as a JSON value: an
            // extData of "A1" with its quotes yields data {"name":"A1"}.
            String extJson = "{\"data\":{\"name\":" + extData + "}}";
            try {
                data = new JSONObject(extJson).optJSONObject("data");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK://  正常返回，即支付成功
                    EventCoust coust = new EventCoust(33);
                    // Posting sticky keeps the event for subscribers that register after this
                    // point.
                    EventBus.getDefault().postSticky(coust);
                    // Opens the order screen with argument 2 just before this activity finishes.
                    MyOrderActivity.newInstance(mCxt, 2);
                    break;
                case BaseResp.ErrCode.ERR_COMM://  错误
                    ZTools.toasts(mCxt, "支付失败-1，准备连接蓝牙...");
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL://  用户取消
                    ZTools.toasts(this, "取消支付");
                    break;
                default:
                    ZTools.toasts(this, "支付失败");
                    break;
            }
        }
        // Runs for every response, whether or not it was a payment.
        finish();
    }

    /******************************支付之后的蓝牙连接*************************************/
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, final byte[] scanRecord) {
            if (device.getName() != null && device.getName().contains(data.optString("name"))) {
                mBtAdapter.stopLeScan(mLeScanCallback);
                if (device.getAddress() != null) {
                    mBleService.connect(mBtAdapter, device.getAddress());
                }
            }
        }
    };

    private void scanBleDevice() {
        mBtAdapter.startLeScan(mLeScanCallback);
        // A Handler on the calling thread's looper stops the scan after 10000 ms (10 s), whether
        // or not a match already stopped it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mBtAdapter.stopLeScan(mLeScanCallback);
            }
        }, 10000);
    }

    private BroadcastReceiver mBleReceiver;
    private BluetoothAdapter mBtAdapter;
    private BleService mBleService;
    private final int REQUEST_ENABLE_BT = 1;

    private void initBle() {
        // 检查蓝牙可用性
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without a Bluetooth adapter gets a toast and no further setup.
        if (mBtAdapter == null) {
            Toast.makeText(this, "蓝牙不可用", Toast.LENGTH_LONG).show();
            return;
        }
        // 打开蓝牙
        if (!mBtAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Asks the system to turn Bluetooth on; the answer arrives as an activity result
            // tagged REQUEST_ENABLE_BT.
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    private void registerBleReceiver() {
        // 注册蓝牙
        Intent gattServiceIntent = new Intent(this, BleService.class);
        // Binding delivers the BleService instance to mServiceConnection; starting it as well
        // keeps it running apart from this binding.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        startService(gattServiceIntent);
        //注册广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.yl.ble.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.yl.ble.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.yl.ble.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.yl.ble.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.yl.ble.ACTION_CONNECTING_FAIL");
        // Listens for the five connection and data actions broadcast under the com.yl.ble prefix.
        mBleReceiver = new BleReceiver();
        registerReceiver(mBleReceiver, intentFilter);
    }

    private class BleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "com.yl.ble.ACTION_GATT_CONNECTED":
                    // 蓝牙已连接
                    ZTools.toasts(mCxt, "蓝牙连接002");
                    break;
                case "com.yl.ble.ACTION_GATT_DISCONNECTED":
                    // 蓝牙已断开
                    mBleService.release();
                    break;
                case "com.yl.ble.ACTION_DATA_AVAILABLE":
                    // 收到数据
                    byte[] value = intent.getByteArrayExtra("com.yl.ble.EXTRA_DATA");
                    // Received bytes are only logged, as hex.
                    Log.i("蓝牙", "收到的数据：" + ByteUtils.byteArrayToHexString(value));
                    break;
                case "com.yl.ble.ACTION_CONNECTING_FAIL":
                    ZTools.toasts(mCxt, "蓝牙断开002");
                    mBleService.release();
                    break;
                default:
                    break;
            }
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is BleService.LocalBinder, giving direct access to the service object;
            // the reference is cleared again on disconnect.
            mBleService = ((BleService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleService = null;
        }
    };
    /************************************支付之后的蓝牙连接end*************************************/
}
