/*
 * Shows the user's orders in six tabbed fragments and drives a Bluetooth LE exchange with a device
 * for one order. The "code" extra picks the opening tab. Order data arrives as a sticky EventBus
 * JSONObject kept in data. A sticky EventCoust with code 33 starts the Bluetooth path: it checks
 * the adapter, binds and starts BleService, registers BleReceiver, then scans for up to 10 seconds
 * for a device whose name contains code_name. The service's broadcasts then drive BleReceiver,
 * which writes a frame built from pwd and later one built from time, so the JSONObject event must
 * have been delivered before code 33 is acted on.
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
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dravavel.client.R;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.base.BaseActivity;
import com.dravavel.client.ui.main.MainActivity;
import com.dravavel.client.ui.order.fragemnt.PageFive;
import com.dravavel.client.ui.order.fragemnt.PageFour;
import com.dravavel.client.ui.order.fragemnt.PageOne;
import com.dravavel.client.ui.order.fragemnt.PageSix;
import com.dravavel.client.ui.order.fragemnt.PageThree;
import com.dravavel.client.ui.order.fragemnt.PageTwo;
import com.dravavel.client.ui.user.fragemnt.ForHelpPagerAdapter;
import com.dravavel.client.utils.EventCoust;
import com.dravavel.client.utils.ble.BleService;
import com.dravavel.client.utils.ble.ByteUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MyOrderActivity extends BaseActivity {

	private TabLayout tabLayout;
	private ViewPager viewPager;
	private List<Fragment> fragments;
	private BluetoothAdapter mBtAdapter;
	private BleService mBleService;
	/**
	 * Request code for the enable-Bluetooth dialog; onActivityResult matches it to start the scan
	 * once the user has accepted.
	 */
	private final int REQUEST_ENABLE_BT = 0x1;
	/**
	 * Last order delivered to getData; the scan callback reads code_name from it and the receiver
	 * reads pwd and time.
	 */
	private JSONObject data;
	/**
	 * code selects the opening tab in initData, for example 2 opens the third tab.
	 */
	public static void newInstance(Context context, int code) {
        Intent intent = new Intent(context, MyOrderActivity.class);
        intent.putExtra("code", code);
        context.startActivity(intent);
    }

	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_my_order);
	}

	@Override
	protected void initView() {
		// Registering here delivers any sticky JSONObject or EventCoust already posted straight
		// away on the main thread; onDestroy unregisters.
		EventBus.getDefault().register(this);
		setcontentTitle("我的订单");
		setleftback();
		setStatusBar();
		tabLayout=findViewById(R.id.tablayout);
		viewPager=findViewById(R.id.viewpager);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling, MainActivity is started explicitly, so leaving this
		// screen always lands there.
		startActivity(new Intent(MyOrderActivity.this, MainActivity.class));
		finish();
	}

	@Override
	protected void initData() {
		fragments = new ArrayList<>();
		fragments.add(PageOne.newInstance());
		fragments.add(PageTwo.newInstance());
		fragments.add(PageThree.newInstance());
		fragments.add(PageFour.newInstance());
		fragments.add(PageFive.newInstance());
		fragments.add(PageSix.newInstance());
		List<String> list = new ArrayList<>();
		list.add("全部");
		list.add("未付款");
		list.add("服务中");
		list.add("待评价");
		list.add("已完成");
		list.add("已退款");
		// Titles pair with fragments by index: six titles and six fragments, "全部" (all) first.
		ForHelpPagerAdapter adapter = new ForHelpPagerAdapter(getSupportFragmentManager(),fragments,list);
		viewPager.setAdapter(adapter);
		tabLayout.setupWithViewPager(viewPager);
		// Codes 1 to 5 open the tab of that index and anything else, a missing extra included,
		// opens tab 0; for example code 3 opens "待评价" and code 9 opens "全部". The false argument
		// jumps without a scroll animation.
		if (getIntent().getIntExtra("code",0)==1){
			viewPager.setCurrentItem(1,false);
		}else if (getIntent().getIntExtra("code",0)==2){
			viewPager.setCurrentItem(2,false);
		}else if (getIntent().getIntExtra("code",0)==3){
			viewPager.setCurrentItem(3,false);
		}else if (getIntent().getIntExtra("code",0)==4){
			viewPager.setCurrentItem(4,false);
		}else if (getIntent().getIntExtra("code",0)==5){
			viewPager.setCurrentItem(5,false);
		}else {
			viewPager.setCurrentItem(0,false);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Subscribe(
			sticky = true,       //是否为粘性事件
			threadMode = ThreadMode.MAIN
	)
	public void getData(JSONObject data) {
		this.data = data;
		// Logs the same frame that BleReceiver sends once services are discovered, built from this
		// order's pwd.
		Log.i("1111111111", "" + ByteUtils.hexStr2Byte("AA09E101" + ZTools.digitsToHex(this.data.optString("pwd")) + "FF"));

	}
	/**
	 * 接收事件
	 */
	@Subscribe(
			sticky = true,       //是否为粘性事件
			threadMode = ThreadMode.MAIN
	)
	public void getRun(EventCoust coust) {
		// Only code 33 acts. Removing the sticky event stops it from being delivered again and
		// rerunning the Bluetooth path on a later registration.
		if (coust.getCode() == 33) {
			EventBus.getDefault().removeStickyEvent(coust);
			Log.i("1111111111", "" + coust.getCode());
			//执行发送数据
			initBle();
			// A later code 33 reuses the receiver and binding of the first.
			if (mBleReceiver == null) {
				registerBleReceiver();
			}
			// Without an adapter nothing scans; with Bluetooth off the scan starts from
			// onActivityResult once the user has switched it on.
			if (mBtAdapter != null && mBtAdapter.isEnabled()) {
				scanBleDevice();
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A refused enable request gets no scan.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
			scanBleDevice();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		//回收服务
		if (mBleService != null) {
			mBleService.disconnect();
			mBleService.release();
			mBleService = null;
		}
		//注销广播
		// The binding and the started service came with the receiver, so they end with it.
		if (mBleReceiver != null) {
			unregisterReceiver(mBleReceiver);
			mBleReceiver = null;
			unbindService(mServiceConnection);
			stopService(new Intent(this, BleService.class));
		}
		//释放连接回调
		if (mServiceConnection != null) {
			mServiceConnection = null;
		}
	}

	//-----------------------------蓝牙相关 start------------------------

	/**
	 * 初始化
	 */
	private void initBle() {
		// Fetched again on each code-33 event; a null adapter leaves mBtAdapter null, which getRun
		// checks before scanning.
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		//蓝牙不可用
		if (mBtAdapter == null) {
			Toast.makeText(this, "蓝牙不可用", Toast.LENGTH_LONG).show();
			return;
		}
		//蓝牙是否启用
		if (!mBtAdapter.isEnabled()) {
			// The request is asynchronous; its result comes back through onActivityResult.
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
	}

	/**
	 * 扫描蓝牙设备
	 */
	private void scanBleDevice() {
		// Always called on the main thread, so the Handler posts to the main looper. The delayed
		// stop still runs 10 seconds (10 * 1000 ms) later even if onLeScan has already stopped the
		// scan on a match.
		mBtAdapter.startLeScan(mLeScanCallback);
		//设置一段时间停止扫描
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mBtAdapter.stopLeScan(mLeScanCallback);
			}
		}, 10 * 1000);
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// A device matches when its advertised name contains code_name from the order data.
			// Devices without a name are ignored, and so is every device until the binding has
			// delivered mBleService: the scan goes on and the next advertisement matches.
			if (mBleService != null && device.getName() != null && device.getName().contains(data.optString("code_name"))) {
				// Scanning stops before connecting, so later advertisements from the same device
				// do not start a second connect.
				mBtAdapter.stopLeScan(mLeScanCallback);
				if (device.getAddress() != null) {
					mBleService.connect(mBtAdapter, device.getAddress());
				}
			}
		}
	};

	/**
	 * 注册接收
	 */
	private void registerBleReceiver() {
		Intent bindIntent = new Intent(MyOrderActivity.this, BleService.class);
		// The binding delivers mBleService through mServiceConnection. startService keeps the
		// service running apart from this binding, until onDestroy stops it.
		bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);
		startService(bindIntent);

		IntentFilter filter = new IntentFilter();
		// These actions are the ones BleReceiver maps to states; an action outside this set is
		// never delivered.
		filter.addAction("com.yl.ble.ACTION_GATT_CONNECTED");
		filter.addAction("com.yl.ble.ACTION_GATT_DISCONNECTED");
		filter.addAction("com.yl.ble.ACTION_GATT_SERVICES_DISCOVERED");
		filter.addAction("com.yl.ble.ACTION_DATA_AVAILABLE");
		filter.addAction("com.yl.ble.ACTION_CONNECTING_FAIL");
		mBleReceiver = new BleReceiver();
		registerReceiver(mBleReceiver, filter);
	}

	/**
	 * 管理Service生命周期
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder is cast to BleService.LocalBinder; once mBleService is set, onLeScan
			// starts accepting matches.
			mBleService = ((BleService.LocalBinder) iBinder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Called when the service is lost; from then on the scan callback ignores devices
			// again.
			mBleService = null;
		}
	};

	//用于接收广播
	private BroadcastReceiver mBleReceiver;

	// 用于接收服务发送的广播，根据命令回应做处理UI处理
	private class BleReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (TextUtils.isEmpty(action)) return;
			// Two steps: the action is first mapped to a number, and the number then selects the
			// handling. -1 means no case applies.
			int conState = -1;
			switch (action) {
				case "com.yl.ble.ACTION_GATT_CONNECTED"://0
					conState = 0;
					break;
				case "com.yl.ble.ACTION_GATT_DISCONNECTED"://1
					conState = 1;
					break;
				case "com.yl.ble.ACTION_GATT_SERVICES_DISCOVERED"://2
					conState = 2;
					break;
				case "com.yl.ble.ACTION_CONNECTING_FAIL"://3
					conState = 3;
					break;
				case "com.yl.ble.ACTION_DATA_AVAILABLE"://4
					conState = 4;
					break;
			}
			switch (conState) {
				case 0:
					//蓝牙连接成功
					ZTools.toasts(mCxt,"蓝牙已连接");
					break;
				case 1:
					//蓝牙连接断开
					mBleService.release();
					break;
				case 2:
					//发现服务
					mBleService.sendData(ByteUtils.hexStr2Byte("AA09E101" + ZTools.digitsToHex(data.optString("pwd")) + "FF"));
					break;
				case 3:
					//蓝牙连接失败
					ZTools.toasts(mCxt,"蓝牙断开");
					mBleService.release();
					break;
				case 4:
					//蓝牙数据返回
					final byte[] data = intent.getByteArrayExtra("com.yl.ble.EXTRA_DATA");
					Log.i("蓝牙", "收到的数据：" +   ByteUtils.byteArrayToHexString(data) );
					// Compares the received bytes, in hex, with one fixed reply; any other reply
					// is only logged.
					if ("E001E1FF0000".equals(ByteUtils.byteArrayToHexString(data))){
						// Order minutes are converted to seconds before ZTools.toHex: for example
						// time 15 gives 900. The result is appended to a fixed prefix.
						mBleService.sendData(ByteUtils.hexStr2Byte("AA05E20100" + ZTools.toHex(MyOrderActivity.this.data.optInt("time")*60)));
					}
					break;
			}
		}
	}
}
