/*
 * Shows the user's orders filtered by status 1 in a pull-to-refresh list that loads ten per page,
 * and lets a tapped order be paid again. The request map `instance` is shared by onStart,
 * onRefresh and onLoadMore, while `page`, `total` and `isLoadMore` decide whether a response
 * replaces or extends the list. A tap stores the order and asks the server for payment data, which
 * starts either an Alipay task on a worker thread or a WeChat pay request. The Alipay result comes
 * back through mHandler on the main thread, where success sends a fixed Bluetooth command and
 * opens the order detail. Bluetooth LE helpers bind BleService, relay its broadcasts to handleMsg,
 * and send or close the connection from the EventBus subscriber and onStop.
 */
package com.dravavel.client.ui.order.fragemnt;

import android.app.Service;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.alipay.sdk.app.PayTask;
import com.dravavel.client.R;
import com.dravavel.client.app.AppApplication;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.base.BaseFragment;
import com.dravavel.client.ui.order.OrderDetailActivity;
import com.dravavel.client.ui.order.pay.AuthResult;
import com.dravavel.client.ui.order.pay.PayResult;
import com.dravavel.client.utils.ble.BleService;
import com.dravavel.client.utils.ble.ByteUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import razerdp.basepopup.BasePopupSDK;

/**
 * Implements the pull/load listener so that onRefresh and onLoadMore drive the paging of the order
 * list.
 */
public class PageTwo extends BaseFragment implements PullLoadMoreRecyclerView.PullLoadMoreListener {
    private IWXAPI api;
    /**
     * The order JSON tapped last; its "code_name" filters scanned device names and its "time"
     * builds the command sent in onStop.
     */
    private JSONObject data;
    private BluetoothAdapter mBtAdapter;
    /**
     * Set only by onServiceConnected and cleared on disconnect or destroy, so it is null until the
     * service has been bound.
     */
    private BleService mBleService;
    private BroadcastReceiver mBleReceiver;
    private final int REQUEST_ENABLE_BT = 1;
    private View inflate;
    private PullLoadMoreRecyclerView mPullLoadMoreRecyclerView;
    private RecyclerView recyclerView;
    private boolean isLoadMore;
    private PageFragmentAdpter pageFragmentAdpter;
    /**
     * Query parameters for the order request ("size", "page", "status"), kept between calls so
     * that paging only has to change "page".
     */
    private HashMap instance;
    /**
     * Reused for each tap and cleared first, so only the tapped order's id is sent.
     */
    private HashMap<String, Object> rePayParams;
    /**
     * Highest page loaded so far, counted from 1, with ten orders per page.
     */
    private int page = 1;
    /**
     * Order count reported by the last successful response; onLoadMore compares it with page * 10.
     */
    private int total;
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    /**
     * Id of the tapped order, passed to the detail screen after a successful Alipay payment.
     */
    private String ordrId;

    public static PageTwo newInstance() {
        return new PageTwo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        inflate = inflater.inflate(R.layout.fragment_page2, container, false);
        return inflate;
    }

    @Override
    public void initView() {
        // Created without an app id; the id the server returns is registered just before each
        // WeChat pay request.
        api = WXAPIFactory.createWXAPI(mCxt, null);

        mPullLoadMoreRecyclerView = inflate.findViewById(R.id.recycler_view2);
        // onStart writes into these maps, so they must exist before the fragment starts.
        instance = new HashMap();
        rePayParams = new HashMap<>();
    }

    @Override
    public void initData() {
        // The spinner stays up until either callback of MyOrder calls setPullLoadMoreCompleted.
        mPullLoadMoreRecyclerView.setRefreshing(true);
        mPullLoadMoreRecyclerView.setFooterViewText("加载更多");
        mPullLoadMoreRecyclerView.setFooterViewTextColor(R.color.white);
        mPullLoadMoreRecyclerView.setColorSchemeResources(android.R.color.holo_red_dark,
                android.R.color.holo_blue_dark);
        mPullLoadMoreRecyclerView.setFooterViewBackgroundColor(R.color.btn_bg_blue);
        mPullLoadMoreRecyclerView.setLinearLayout();
        mPullLoadMoreRecyclerView.setOnPullLoadMoreListener(this);
        pageFragmentAdpter = new PageFragmentAdpter(getActivity());
        mPullLoadMoreRecyclerView.setAdapter(pageFragmentAdpter);
        // The first request asks for page 1 of ten orders with status 1.
        instance.clear();
        instance.put("size", 10);
        instance.put("page", 1);
        instance.put("status", 1);
    }

    private void initBle() {
        // A null adapter means the device has no Bluetooth, so nothing further is tried.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            Toast.makeText(mCxt, "蓝牙不可用", Toast.LENGTH_LONG).show();
            return;
        }

        if (!mBtAdapter.isEnabled()) {
            // Only asks the system to turn Bluetooth on; the call returns at once, so Bluetooth
            // may still be off when this method ends.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    private void scanBleDevice() {
        // The scan ends at the first matching device or after 10000 ms, whichever comes first.
        mBtAdapter.startLeScan(mLeScanCallback);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mBtAdapter.stopLeScan(mLeScanCallback);
            }
        }, 10000);
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // optString returns an empty string when "code_name" is missing, and every name
            // contains the empty string, so in that case the first named device matches.
            if (device.getName() != null && device.getName().contains(data.optString("code_name"))) {
                // The scan stops before connecting, so at most one connect is attempted per scan.
                mBtAdapter.stopLeScan(this);
                if (device.getAddress() != null) {
                    mBleService.connect(mBtAdapter, device.getAddress());
                }
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // mBleService is usable only after this callback, not right after bindService returns.
            mBleService = ((BleService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleService = null;
        }
    };

    private void registerBleReceiver() {
        Intent intent = new Intent(getActivity(), BleService.class);
        // Binding gives the fragment the service object; starting the service as well keeps it
        // running after it is unbound.
        getActivity().bindService(intent, mServiceConnection, Service.BIND_AUTO_CREATE);

        getActivity().startService(intent);
        IntentFilter intentFilter = new IntentFilter();
        // ACTION_GATT_SERVICES_DISCOVERED is registered, but BleReceiver has no case for it, so it
        // is dropped.
        intentFilter.addAction("com.yl.ble.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.yl.ble.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.yl.ble.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.yl.ble.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.yl.ble.ACTION_CONNECTING_FAIL");
        mBleReceiver = new BleReceiver();
        getActivity().registerReceiver(mBleReceiver, intentFilter);
    }

    /**
     * Turns each broadcast action into a code from 0 to 3 for handleMsg; an empty or unknown
     * action does nothing.
     */
    private class BleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    case "com.yl.ble.ACTION_GATT_CONNECTED":
                        handleMsg(0, intent);
                        break;
                    case "com.yl.ble.ACTION_GATT_DISCONNECTED":
                        handleMsg(1, intent);
                        break;
                    case "com.yl.ble.ACTION_CONNECTING_FAIL":
                        handleMsg(2, intent);
                        break;
                    case "com.yl.ble.ACTION_DATA_AVAILABLE":
                        handleMsg(3, intent);
                        break;
                }
            }
        }
    }

    /**
     * Codes are 0 connected (log only), 1 disconnected (release), 2 connection failed (toast and
     * disconnect), and 3 data received (logged as hex).
     */
    private void handleMsg(int what, Intent intent) {
        switch (what) {
            case 0:
                Log.i("蓝牙", "蓝牙连接成功001");
                break;
            case 1:
                Log.i("蓝牙", "蓝牙连接断开002");
                mBleService.release();
                break;
            case 2:
                ZTools.toasts(mCxt, "蓝牙断开");
                mBleService.disconnect();
                break;
            case 3:
                String text;
                // The byte payload rides in the broadcast extra, and this local hides the `data`
                // field for the rest of the case.
                byte[] data = intent.getByteArrayExtra("com.yl.ble.EXTRA_DATA");
                text = ByteUtils.byteArrayToHexString(data);
                Log.i("蓝牙", "收到的数据：" + text);
                break;
        }
    }

    /**
     * Being sticky, this also receives the last posted int as soon as onStart registers the
     * fragment; only code 0 sends the fixed command.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getErrCode(int code) {
        if (code == 0) {
            Log.i("1111111111", "" + code);
            mBleService.sendData(ByteUtils.hexStr2Byte("AA09E101010203040506FF"));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start reloads the pages loaded so far in one request from page 1, replacing the
        // list, then puts the paging keys back for load-more.
        isLoadMore = false;
        instance.put("page", 1);
        // Example: with page 3 loaded this asks for page 1 with size 30, restoring all three pages
        // in one response; the next two lines put back size 10 and page 3, so the next load-more
        // asks for page 4.
        instance.put("size", page * 10);
        MyOrder(instance);
        instance.put("size", 10);
        instance.put("page", page);
        // Registration comes after the request has been sent, so a sticky event delivered here
        // sees the state onStart has just set.
        EventBus.getDefault().register(this);
        Log.i("12121212", "2222");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the register in onStart, so events are handled only while the fragment is
        // started.
        EventBus.getDefault().unregister(this);
        if (mBleService != null) {
            Log.i("12121212", "4444");
            // The command ends with the tapped order's "time" times 60, converted by ZTools.toHex;
            // for example, a time of 5 gives 300. It is sent before disconnect and release,
            // because after those the link is closed.
            mBleService.sendData(ByteUtils.hexStr2Byte("AA05E20100" + ZTools.toHex(data.optInt("time") * 60)));
            mBleService.disconnect();
            mBleService.release();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only when registerBleReceiver has run, and clears the field so a second
        // destroy does nothing.
        if (mBleReceiver != null) {
            getActivity().unregisterReceiver(mBleReceiver);
            mBleReceiver = null;
        }

        if (mBleService != null) {
            // Unbinds only while a service object is held; the field is then cleared whether or
            // not it was set.
            getActivity().unbindService(mServiceConnection);
        }
        mBleService = null;
    }

    private void MyOrder(HashMap instance) {
        // Uses the cached GET, while the repay request below bypasses the cache.
        ZHttpUtil.onCacheRequestget(getActivity(), "/api/UserOrder/myOrder", instance, new ZRequestListener() {
            @Override
            public void onSuccess(int statusCode, Object responseStr) {
                // The spinner or footer stops first, whatever the response holds.
                mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
                try {
                    JSONObject json = new JSONObject(responseStr.toString());
                    int code = json.optInt("code", 0);
                    String msg = json.optString("msg", "获取数据错误");

                    // Only code 1 changes the list; any other code leaves it as it was.
                    if (code == 1) {
                        final JSONArray jsonArray = json.optJSONObject("data").optJSONArray("data");
                        total = json.optJSONObject("data").optInt("total");
                        // A total of 0 always replaces the list, even during load-more, so an
                        // empty result clears earlier pages.
                        if (total == 0) {
                            Log.i("12121212", "5555");
                            pageFragmentAdpter.refreshData(jsonArray);
                        } else {
                            if (jsonArray.length() != 0) {
                                Log.i("12121212", "6868686");
                                Log.i("12121212", "6666");
                                // The listener is reset on every non-empty response and reads the
                                // adapter when the tap happens, so it sees the items currently
                                // shown.
                                pageFragmentAdpter.setOnItemClickListener(new PageFragmentAdpter.OnItemClickListener() {
                                    @Override
                                    public void onClick(int position) {
                                        Log.i("12121212", "7777");
                                        // Kept in fields because onStop, the scan callback and
                                        // mHandler use the tapped order after this request has
                                        // finished.
                                        data = pageFragmentAdpter.getItem(position);
                                        ordrId=pageFragmentAdpter.getItem(position).optString("id");
                                        rePayParams.clear();
                                        rePayParams.put("order_id", pageFragmentAdpter.getItem(position).optString("id"));
                                        // Sent without caching, so each tap gets payment data
                                        // fresh from the server.
                                        ZHttpUtil.onNoCacheRequestGET(getActivity(), "/api/UserOrder/rePayOrder", rePayParams, new ZRequestListener() {
                                            @Override
                                            public void onSuccess(int statusCode, Object responseStr) {
                                                try {
                                                    JSONObject json = new JSONObject(responseStr.toString());
                                                    int code = json.optInt("code", 0);
                                                    String msg = json.optString("msg", "获取数据错误");
                                                    if (code == 1) {
                                                        // A non-empty "pay" string other than the text
                                                        // "null" is treated as an Alipay order string;
                                                        // otherwise the "pay" object is read as WeChat
                                                        // parameters.
                                                        final String orderinfo = json.optJSONObject("data").optJSONObject("pay").optString("pay");
                                                        if (!TextUtils.isEmpty(orderinfo) && !"null".equals(orderinfo)) {
                                                            // 模拟支付行为，新建一个线程，不要阻塞主线程
                                                            Runnable payRunnable = new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // payV2 blocks until the payment finishes, so it
                                                                    // runs on its own thread and hands the result map to
                                                                    // mHandler.
                                                                    PayTask alipay = new PayTask(getActivity());
                                                                    Map<String, String> result = alipay.payV2(orderinfo, true);
                                                                    Message msg = new Message();
                                                                    msg.what = SDK_PAY_FLAG;
                                                                    msg.obj = result;
                                                                    mHandler.sendMessage(msg);
                                                                }
                                                            };
                                                            Thread payThread = new Thread(payRunnable);
                                                            payThread.start();
                                                        } else {
                                                            JSONObject jsonObject = json.optJSONObject("data").optJSONObject("pay");
                                                            String appid = jsonObject.optString("appid");
                                                            if (!TextUtils.isEmpty(appid)) {
                                                                AppApplication myApp = (AppApplication) BasePopupSDK.getApplication();
                                                                // The app id is also stored on the application
                                                                // object before the request is sent.
                                                                myApp.setAppid(appid);
                                                                PayReq payReq = new PayReq();
                                                                payReq.appId = jsonObject.optString("appid");
                                                                payReq.partnerId = jsonObject.optString("partnerid");
                                                                payReq.prepayId = jsonObject.optString("prepayid");
                                                                payReq.packageValue = jsonObject.optString("package");
                                                                payReq.nonceStr = jsonObject.optString("noncestr");
                                                                payReq.timeStamp = jsonObject.optString("timestamp");
                                                                payReq.sign = jsonObject.optString("sign");
                                                                // The server's app id is registered before sendReq,
                                                                // and this fragment receives no result for this
                                                                // request here.
                                                                api.registerApp(appid);
                                                                api.sendReq(payReq);
                                                            }
                                                        }
                                                    } else {
                                                        // A code other than 1 shows the server's message, or
                                                        // the default text when "msg" is missing.
                                                        ZTools.toast(getActivity(), msg);
                                                    }
                                                } catch (JSONException e1) {
                                                    e1.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onFailure() {

                                            }
                                        });

                                    }
                                });
                                Log.i("12121212", "8888");
                            }
                            // The same response either extends the list (load-more) or replaces it
                            // (refresh or start).
                            if (isLoadMore) {
                                pageFragmentAdpter.addAllData(jsonArray);
                            } else {
                                pageFragmentAdpter.refreshData(jsonArray);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure() {
                mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
                // Undoes the increment from onLoadMore so the same page is retried; for example, a
                // failed load of page 3 leaves page at 2.
                if (isLoadMore) page--;
            }
        });
    }

    @Override
    public void setListener() {

    }

    @Override
    public void onRefresh() {
        // Refresh goes back to page 1 and replaces the list; size stays at the 10 that onStart
        // restored.
        page = 1;
        isLoadMore = false;
        instance.put("page", page);
        MyOrder(instance);
    }

    @Override
    public void onLoadMore() {
        // Example: with total 25, pages 2 and 3 load (10 < 25, then 20 < 25), and at page 3, 30 >=
        // 25 shows the no-more-data toast.
        if (page * 10 >= total) {
            ZTools.toast(mCxt, "暂无更多数据");
            mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
        } else {
            page++;
            isLoadMore = true;
            instance.put("page", page);
            MyOrder(instance);
        }
    }

    /**
     * The no-argument Handler uses the looper of the thread that creates the fragment, so pay
     * results from the worker thread are handled there.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    Log.i("蓝牙反馈", "callback");
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Log.i("蓝牙反馈", "success");
                        ZTools.toasts(mCxt, "支付成功");
                        // After a successful payment, the fixed command is sent only if the
                        // service is bound, and the detail screen then opens for the stored order
                        // id.
                        if (mBleService != null) {
                            mBleService.sendData(ByteUtils.hexStr2Byte("AA09E101010203040506FF"));
                        }
                        OrderDetailActivity.newInstance(mCxt,ordrId);
                    } else {
                        Log.i("蓝牙反馈", "error");
                        // On failure the toast shows the memo from the pay result.
                        ZTools.toasts(mCxt, payResult.getMemo());
                    }
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();
                    Log.i("蓝牙反馈", "callback2222");
                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        // Both branches show the auth code in a toast; only the wording differs.
                        ZTools.toasts(mCxt, "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()));
                    } else {
                        // 其他状态值则为授权失败
                        ZTools.toasts(mCxt, "授权失败" + String.format("authCode:%s", authResult.getAuthCode()));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
}
