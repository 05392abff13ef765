/*
 * Drives the home tab: it shows a banner carousel, finds the device's position, reports it to the
 * server, then lists nearby stores, and it sends taps to the invite, wallet, map, scanner and
 * search screens. initView binds the views and gets the request-parameter map, and initData relies
 * on both when it attaches the adapter and starts the banner and location requests. Location flows
 * from getLocat, through a permission prompt under request code 2 if needed, to getLocationLL,
 * getCoordinate and getnearByStore. A place picked on the map screen (request 10) re-enters at
 * getCoordinate. One parameter map serves every request and is cleared before each refill.
 */
package com.dravavel.client.ui.main.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dravavel.client.R;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.base.BaseFragment;
import com.dravavel.client.ui.login.LoginActivity;
import com.dravavel.client.ui.main.CarActivity;
import com.dravavel.client.ui.main.MapActivity;
import com.dravavel.client.ui.main.adpter.HomeAdpter;
import com.dravavel.client.ui.menu.MenuActivity;
import com.dravavel.client.ui.pop.CouponPop;
import com.dravavel.client.ui.user.InviteActivity;
import com.dravavel.client.ui.user.MyWalletActivity;
import com.dravavel.client.utils.GenerateTestUserSig;
import com.dravavel.client.utils.ZImgUtil;
import com.dravavel.client.utils.ZSpUtil;
import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack;
import com.youth.banner.Banner;
import com.youth.banner.BannerConfig;
import com.youth.banner.Transformer;
import com.yzq.zxinglibrary.android.CaptureActivity;
import com.yzq.zxinglibrary.bean.ZxingConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class HomeFragment extends BaseFragment {
    private View inflate;

    private RecyclerView recyclerView;
    private HomeAdpter homeAdpter;
    private RelativeLayout invite, refill;
    private Banner banner;
    private boolean isLoadMore;
    private CouponPop couponPop;
    private LinearLayout scan, search;//扫描二维码
    private ImageView loction;
    private TextView address;
    private ArrayList<String> imgs;
    /**
     * Parameter map from ZTools.getInstance(), shared by every request in this fragment; each path
     * clears it before putting its own keys, so a call sees only the keys set just before it.
     */
    private HashMap instance;
    /**
     * Request code handed to EasyPermissions when camera or storage access is missing for the
     * scanner.
     */
    public static final int SCAN_PERMISSIONS_REQUEST = 100;
    private ImageView search_img;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because initView looks up every child view through it.
        inflate = inflater.inflate(R.layout.fragment_home, container, false);
        return inflate;
    }

    @Override
    public void initView() {
        couponPop = new CouponPop(mCxt);

        banner = inflate.findViewById(R.id. banner);

        // Set here because initData clears this map and every request reads it; initData would hit
        // a null map if it ran first.
        instance = ZTools.getInstance();
        recyclerView = inflate.findViewById(R.id.recycler_view);

        scan = inflate.findViewById(R.id.scan);
        invite = inflate.findViewById(R.id.car_wash);
        refill = inflate.findViewById(R.id.youhui);
        search_img = inflate.findViewById(R.id.search_img);



        search = inflate.findViewById(R.id. search);
        loction = inflate.findViewById(R.id. loction);
        address = inflate.findViewById(R.id. address);

        // Starts empty each time the view is built; getBanner appends to it without clearing, so
        // the carousel holds only the URLs received since then.
        imgs = new ArrayList<>();

    }

    @Override
    public void initData() {
        loction.setOnClickListener(this);
        search.setOnClickListener(this);
        // The adapter is attached before any request starts, so the later refreshData in
        // getnearByStore always has a target.
        homeAdpter = new HomeAdpter(getActivity());
        recyclerView.setAdapter(homeAdpter);

        // Cleared before getBanner so the banner request is handed an empty map, before getLocat
        // may refill it.
        instance.clear();
        getBanner();
        //获取定位
        getLocat();
     }

//生命周期

    @Override
    public void onStart() {
        super.onStart();
        // Resumes the carousel on every start, since getBanner configures it only once per view.
        banner.start();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    //获取坐标

    private void getLocat() {
        // Collects only the location permissions not yet granted; with both held the list is empty
        // and the fix is read at once, otherwise the missing ones are requested under code 2,
        // which onRequestPermissionsResult answers.
        List<String> permissionList = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(mCxt, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);//定位

        }
        if (ActivityCompat.checkSelfPermission(mCxt, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (permissionList.size() == 0) {
            getLocationLL();
        } else {
            String[] permissions = permissionList.toArray(new String[permissionList.size()]);//将List转为数组
            requestPermissions(permissions, 2);
        }
    }

    private void getLocationLL() {
        // Uses the most accurate cached fix; null means no enabled provider holds one yet, and
        // then the user gets only a toast, with no retry.
        Location location = getLastKnownLocation();
        if (location != null) {
            instance.clear();
            instance.put("longitude", location.getLongitude());
            instance.put("latitude", location.getLatitude());
            // The city key always gets this fixed name on this path; only the map-screen branch in
            // onActivityResult supplies a city from elsewhere.
            instance.put("city", "武汉市");
            getCoordinate(instance);
        } else {
            ZTools.toast(mCxt, "获取经纬度失败");
        }
    }

    /**
     * The parameter shadows the field, but both callers pass the field, so the clear on success
     * empties the shared map before it is refilled for page 1 of nearby stores with size 10.
     */
    private void getCoordinate(HashMap instance) {
        ZHttpUtil.onNoCacheRequestPost(getActivity(), "/api/User/coordinate", instance, new ZRequestListener() {
            @Override
            public void onSuccess(int statusCode, Object res) {
                JSONObject obj = null;
                try {
                    obj = new JSONObject(res.toString());
                    // A missing code reads as 0, so only an explicit code of 1 counts as success;
                    // anything else shows the server message or the default text.
                    int code = obj.optInt("code", 0);
                    String msg = obj.optString("msg", "获取数据错误");
                    if (code == 1) {
                        instance.clear();
                        instance.put("size", 10);
                        instance.put("page", 1);
                        getnearByStore(instance);
                    } else {
                        ZTools.toast(mCxt, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
                // Any failure of this call is met with a re-login dialog: confirming wipes the
                // stored TOKEN, opens the login screen and finishes the host activity, while
                // cancelling leaves everything as it is.
                new MaterialDialog.Builder(mCxt)
                        .title("需要重新登录")
                        .content("你的登录信息已经失效")
                        .iconRes(R.mipmap.icon_app)
                        .positiveText("同意")
                        .negativeText("取消")
                        .onAny(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                if (which == DialogAction.POSITIVE) {
                                    ZSpUtil.putString(mCxt, "TOKEN", "");
                                    LoginActivity.newInstance(mCxt);
                                    getActivity().finish();
                                } else if (which == DialogAction.NEGATIVE) {
                                    //按钮 取消
                                }
                            }
                        }).show();

            }
        });
    }

    /**
     * Replaces the adapter's content with the store list from the response; a failed request
     * changes nothing and shows nothing.
     */
    private void getnearByStore(HashMap instance) {
        ZHttpUtil.onCacheRequestget(getActivity(), "/api/UserShop/nearbyStore", instance, new ZRequestListener() {
            @Override
            public void onSuccess(int statusCode, Object res) {
                JSONObject obj = null;
                try {
                    obj = new JSONObject(res.toString());
                    int code = obj.optInt("code", 0);
                    String msg = obj.optString("msg", "获取数据错误");
                    if (code == 1) {
                        JSONObject jsonObject = obj.optJSONObject("data");
                        // Expects an object under data that itself holds the array under data; if
                        // that array is absent, optJSONArray gives null and the adapter receives
                        // that null.
                        JSONArray data = jsonObject.optJSONArray("data");
                        homeAdpter.refreshData(data);
                    } else {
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
    }

    //取精度最高的最后已知位置
    @SuppressLint("MissingPermission")
    private Location getLastKnownLocation() {
        // Asks every enabled provider for its cached fix; providers with none are skipped, and the
        // result is null when no provider has one. It is reached only from getLocat with both
        // permissions held, or from a granted permission result.
        LocationManager mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            // A lower getAccuracy means a tighter radius, so the smaller value wins; for example
            // GPS at 12 m replaces network at 40 m, and on a tie the earlier provider is kept.
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    //获取banner图

    private void getBanner() {
        // On success it first starts a TUIKit login that uses the stored pass value as the user id
        // and as the input for the generated signature, with both callbacks left empty, and then
        // loads every img_url into the carousel.
        ZHttpUtil.onCacheRequestget(getActivity(), "/api/UserShop/getBanner", instance, new ZRequestListener() {
            @Override
            public void onSuccess(int statusCode, Object res) {
                JSONObject obj = null;
                try {
                    obj = new JSONObject(res.toString());
                    int code = obj.optInt("code", 0);
                    String msg = obj.optString("msg", "获取数据错误");
                    if (code == 1) {
                        TUIKit.login(ZSpUtil.getString(mCxt,"pass",""), GenerateTestUserSig.genTestUserSig(ZSpUtil.getString(mCxt,"pass","")), new IUIKitCallBack() {
                            @Override
                            public void onSuccess(Object data) {

                            }

                            @Override
                            public void onError(String module, int errCode, String errMsg) {
                            }
                        });


                        // getJSONArray throws when data is missing or not an array; the catch
                        // below then only prints the trace, and the carousel stays unconfigured.
                        JSONArray jsonArray = obj.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            imgs.add(jsonArray.getJSONObject(i).optString("img_url"));
                        }
                        //设置图片加载器
                        banner.setImageLoader(new ZImgUtil());
                        //轮播图的填充
                        banner.setImages(imgs);
                        //动画效果
                        banner.setBannerAnimation(Transformer.Default);
                        //轮播间隔
                        banner.setDelayTime(1600);
                        //是否自动轮播
                        banner.isAutoPlay(true);
                        //设置指示器的位置居中
                        banner.setIndicatorGravity(BannerConfig.CENTER);
                        //开始轮播
                        banner.start();

                    } else {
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
    }

    @Override
    public void setListener() {
        // loction and search get their listeners in initData instead; search_img is registered
        // here but has no case in onClick, so its taps reach only super.onClick.
        refill.setOnClickListener(this);
        invite.setOnClickListener(this);
        scan.setOnClickListener(this);
        search_img.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.car_wash:
                //邀请活动
                InviteActivity.newInstance(getContext());
                break;
            case R.id.youhui:
                //钱包界面
                MyWalletActivity.newInstance(getContext());
                break;
             case R.id. loction:
        // Request code 10 ties the map screen's answer to the branch in onActivityResult, which
        // also requires result code 88.
        Intent intent =new Intent(getActivity(),MapActivity.class);
        startActivityForResult(intent,10);
        break;
            case R.id.scan:
                // The scanner needs both camera and storage; if either is missing, EasyPermissions
                // asks for both under SCAN_PERMISSIONS_REQUEST and the scanner does not open on
                // this tap.
                String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
                if (EasyPermissions.hasPermissions(mCxt, perms)) {
                    Intent intents = new Intent(getActivity(), CaptureActivity.class);
                    ZxingConfig config = new ZxingConfig();
                    config.setDecodeBarCode(false);//是否扫描条形码
                    config.setFullScreenScan(true);//是否全屏扫描
                    intents.putExtra("zxingConfig", config);
                    // Request code 1 routes the decoded text to MenuActivity in onActivityResult.
                    startActivityForResult(intents, 1);
                } else {
                    EasyPermissions.requestPermissions(getActivity(), "没有权限不能进行扫描哦", SCAN_PERMISSIONS_REQUEST, perms);
                }
                break;
            case R.id.search:
           CarActivity. newInstance(mCxt);
        break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanner result is used whenever data is present, without checking resultCode.
        if (requestCode == 1) {//扫描二维码界面
            if (data != null) {
                String content = data.getStringExtra("codedContent");
                MenuActivity.newInstance(mCxt,content);
            }
        }else  if (requestCode == 10) {//地图选择位置

            // Only result code 88 with data counts; a missing lon or lat becomes 0.0, and the
            // chosen city is both shown and sent, after which getCoordinate reloads the nearby
            // stores.
            if (data != null&&resultCode==88) {
                  instance.clear();
                  instance. put("longitude",data.getDoubleExtra("lon",0));
                  instance. put("latitude",data.getDoubleExtra("lat",0));
                  instance. put("city",data.getStringExtra("city"));
                  address. setText(data.getStringExtra("city"));
                getCoordinate(instance);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded to EasyPermissions for the scanner request; the location branch below handles
        // only request code 2.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
         if (requestCode == 2) {
            // Only the first entry decides; getLocat puts fine location first when it is missing,
            // so granting fine but denying coarse still leads to reading the fix.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLocationLL();
            } else {
                ZTools.toasts(mCxt, "未同意获取定位权限");
            }
        }
    }
}
