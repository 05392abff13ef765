/*
 * Shows one shop's details, loaded from the shop-detail endpoint using the id passed by
 * newInstance, and offers back, customer chat, full comments, sharing and map navigation. onCreate
 * builds the views in initview, which hands off to initdata to register click listeners and send
 * the detail request. The response is kept in the data field, which the chat and map handlers read
 * later and skip while it is still null. The instance map holds the parameters for both the detail
 * and the share requests, so each caller clears it before filling it. All clicks go through the
 * single onClick switch, including the buttons inside the map popup once it is shown.
 */
package com.dravavel.client.ui.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dravavel.client.R;
import com.dravavel.client.app.AppApplication;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.pop.Mappop;
import com.dravavel.client.ui.shop.adpter.ShopAdpter;
import com.dravavel.client.ui.user.chat.ChatActivity;
import com.dravavel.client.utils.ShareWx;
import com.dravavel.client.utils.ZImgUtil;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo;
import com.youth.banner.Banner;
import com.youth.banner.BannerConfig;
import com.youth.banner.Transformer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.jessyan.autosize.internal.CustomAdapt;

import org.json.JSONException;
import org.json.JSONObject;

import razerdp.blur.PopupBlurOption;

public class ShopDetailActivity extends AppCompatActivity implements View.OnClickListener, CustomAdapt {
    private LinearLayout back;
    private ImageView share;
    private RelativeLayout chat;
    /**
     * Request parameters taken from ZTools.getInstance(); every request here reuses this map, so
     * it is cleared before each put.
     */
    private HashMap instance;
    private Banner banner;
    private ArrayList<String>imgs;
    private TextView shop_name;
    private TextView conment;
    private TextView str_loction;
    private TextView distance;
    private RecyclerView recyclerView;
    private ShopAdpter shopAdpter;
    private RatingBar bar;
    private TextView item_name;
    private TextView item_time;
    private TextView item_content;
    private RelativeLayout lcom;

    private ImageView head;
    private TextView more_comment;
    private TextView check_more;
    /**
     * Whether the label list is expanded; check_more toggles it and passes the value to the
     * adapter.
     */
    public boolean isopen;
    private ImageView share_click;
    private ImageView address;
    private Mappop mappop;
    private IWXAPI api;
    /**
     * Shop detail object from the last successful response; it is null until that response
     * arrives, and while it is null the chat and map buttons do nothing.
     */
    private JSONObject data;

    /**
     * Starts the screen with the shop id stored under the "id" extra; initdata and the
     * more_comment case read it back.
     */
    public static void newInstance(Context context,String shopId) {
        Intent intent=new Intent(context, ShopDetailActivity.class);
        intent.putExtra("id",shopId);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_detail);
        initview();
    }

    /**
     * The status bar is styled before the views are looked up. initdata runs last because it needs
     * every view, the adapter target and the imgs list to exist already.
     */
    private void initview() {
        setStatusBar();
        back = findViewById(R.id.iv_back);
        mappop=new Mappop(this);
        more_comment=findViewById(R.id.more_comment);
        instance= ZTools.getInstance();
        // The banner is bound to the id back, while the back button uses iv_back.
        banner=findViewById(R.id.back);
        share=findViewById(R.id.share);
        shop_name=findViewById(R.id.shop_name);
        conment=findViewById(R.id.conment);
        str_loction=findViewById(R.id.str_loction);
        distance=findViewById(R.id.distance);
        recyclerView=findViewById(R.id.recycler_view);
        head=findViewById(R.id.item_head);
        bar=findViewById(R.id.rating);
        item_name=findViewById(R.id.item_name);
        item_time=findViewById(R.id.item_time);
        lcom=findViewById(R.id.lcom);
        item_content=findViewById(R.id.item_content);
        check_more=findViewById(R.id.check_more);
        // share and share_click both resolve R.id.share, so a click on that view arrives in
        // onClick under the share case.
        share_click=findViewById(R.id.share);
        address=findViewById(R.id.address);
        api = WXAPIFactory.createWXAPI(ShopDetailActivity.this, null);
        chat=findViewById(R.id.kefu);
        imgs = new ArrayList<>();
        initdata();
    }

    private void initdata() {
        back.setOnClickListener(this);
        chat.setOnClickListener(this);
        more_comment.setOnClickListener(this);
        shopAdpter=new ShopAdpter(this);
        recyclerView.setAdapter(shopAdpter);
        share_click.setOnClickListener(this);
        address.setOnClickListener(this);
        // Clearing first keeps entries from any earlier use of the map out of the detail request.
        instance.clear();
        instance.put("shop_id",getIntent().getStringExtra("id"));
        getShopDetail(instance);
    }

    /**
     * On API 23 and above the status bar is drawn white with dark icons. The vendor call below
     * runs on every version and returns false where it is unsupported.
     */
    protected void setStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(android.R.color.white));
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setMiuiStatusBarDarkMode(this, true);

    }

    /**
     * Reaches a vendor-specific window flag through reflection. It reads
     * EXTRA_FLAG_STATUS_BAR_DARK_MODE, then calls setExtraFlags with the flag as both arguments
     * when darkmode is true, or with 0 and the flag when it is false. On a device without that
     * class or method, the lookup throws, the stack trace is printed and false is returned.
     */
    public static boolean setMiuiStatusBarDarkMode(Activity activity, boolean darkmode) {
        boolean result = false;
        Window window = activity.getWindow();
        Class clazz = window.getClass();
        try {
            int darkModeFlag = 0;
            Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            darkModeFlag = field.getInt(layoutParams);
            Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
            setExtraFlags.invoke(activity.getWindow(), darkmode ? darkModeFlag : 0, darkModeFlag);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                ShopDetailActivity.this.finish();
                break;
            case R.id.kefu:
                // Builds a one-to-one conversation whose peer id is the shop's im_account and
                // whose title is the shop name.
                ChatInfo cinfo=new ChatInfo();
                cinfo.setType(V2TIMConversation.V2TIM_C2C);
                if(data!=null){
                    cinfo.setId(data.optString("im_account"));
                    cinfo.setChatName(data.optString("name"));
                    //打开聊天页
                    Intent intent = new Intent(ShopDetailActivity.this, ChatActivity.class);
                    intent.putExtra("chatInfo", cinfo);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;
            case R.id.more_comment:
                // Opens the full comment list for the same shop id and closes this screen, so
                // pressing back from there does not return here.
                SeeConmnentActivity.newInstance(ShopDetailActivity.this,getIntent().getStringExtra("id"));
                ShopDetailActivity.this.finish();
                break;
            case R.id.share:
                // The share flow first fetches the WeChat app id for type user from the server
                // rather than using a stored value.
                instance.clear();
                instance.put("type","user");
                ZHttpUtil.onNoCacheRequestl(ShopDetailActivity.this,"/api/Common/getWxLoginConfig", instance, new ZRequestListener() {
                    @Override
                    public void onSuccess(int code, Object response) {
                        try {
                            JSONObject obj=new JSONObject(response.toString());
                            int checkcode=obj.optInt("code",0);
                            String msg=obj.optString("msg","获取数据错误");

                            // Only code 1 counts as success. Any other code, including a missing
                            // one that defaults to 0, shows msg, which falls back to a fixed error
                            // text.
                            if (checkcode==1) {
                                JSONObject data = obj.optJSONObject("data");
                                String appid=data.optString("appid");
                                if(!TextUtils.isEmpty(appid)){
                                    ((AppApplication)getApplication()).setAppid(appid);
                                    api.registerApp(appid);
                                    ShareWx.shareWeb(ShopDetailActivity.this,appid,"http://share.example/device","蒸了么","分享店铺", BitmapFactory.decodeResource(getResources(), R.mipmap.icon_app));
                                }else{
                                    ZTools.toasts(ShopDetailActivity.this,"appId为空");
                                }
                            } else {
                                ZTools.toast(ShopDetailActivity.this, msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // A failed request ends silently, with no message to the user.
                    @Override
                    public void onFailure() {
                    }
                });
                break;
            case R.id.address:
                // The popup is shown before its children are looked up. Their listeners point back
                // to this onClick, so the map choices are handled by the gdmap, bdmap and dismiss
                // cases.
                mappop.setBlurOption(
                        new PopupBlurOption()
                                .setFullScreen(true)
                ).showPopupWindow();
                TextView gdmap = mappop.findViewById(R.id.gdmap);
                TextView bdmap= mappop.findViewById(R.id.bdmap);
                TextView dismiss= mappop.findViewById(R.id.dismiss);
                gdmap.setOnClickListener(this);
                bdmap.setOnClickListener(this);
                dismiss.setOnClickListener(this);
                break;
            case R.id.bdmap:
                mappop.dismiss();
                // Missing or non-numeric coordinates become 0 through the default, so a coordinate
                // of exactly 0 is treated as absent. Each check shows a toast and returns without
                // navigating; for example, longitude 116.4 with latitude 0 stops at the second
                // check.
                if(data!=null){
                    double longitude = data.optDouble("longitude", 0);
                    double latitude = data.optDouble("latitude", 0);
                    String address = data.optString("address");
                    if(longitude==0.00){
                        ZTools.toasts(ShopDetailActivity.this,"经纬度不能为空");
                        return;
                    }
                    if(latitude==0.00){
                        ZTools.toasts(ShopDetailActivity.this,"经纬度不能为空");
                        return;
                    }
                    if(address.isEmpty()){
                        ZTools.toasts(ShopDetailActivity.this,"地址不能为空");
                        return;
                    }
                    checkBaiduMap(latitude,longitude,address);
                }
                break;
            case R.id.gdmap:
                mappop.dismiss();
                // Applies the same validation as the bdmap case, then hands off to the other
                // navigation app.
                if(data!=null){
                    double longitude = data.optDouble("longitude", 0);
                    double latitude = data.optDouble("latitude", 0);
                    String address = data.optString("address");
                    if(longitude==0.00){
                        ZTools.toasts(ShopDetailActivity.this,"经纬度不能为空");
                        return;
                    }
                    if(latitude==0.00){
                        ZTools.toasts(ShopDetailActivity.this,"经纬度不能为空");
                        return;
                    }
                    if(address.isEmpty()){
                        ZTools.toasts(ShopDetailActivity.this,"地址不能为空");
                        return;
                    }
                    checkGaodeMap(latitude,longitude,address);
                }
                break;
            case R.id.dismiss:
                mappop.dismiss();
                break;
        }
    }
    /**
     * If the package is installed, it builds a navigation URI with the address as the point name
     * and the coordinates as lat and lon. For example, lat 39.9 and lon 116.4 end the string with
     * &lat=39.9&lon=116.4&dev=0. If the package is missing, it shows a toast and opens the app's
     * store page through a market URI instead.
     */
    private void checkGaodeMap(double gao_latitude, double gao_longitude, String jdname) {
        if (isInstallApk(this, "com.autonavi.minimap")) {
            try {
                // Intent.getIntent parses the string as a URI; a malformed string raises
                // URISyntaxException, which is only logged.
                android.content.Intent intent = android.content.Intent.getIntent("androidamap://navi?sourceApplication=" + "" + "&poiname=" + Uri.encode(jdname) + "&lat=" + gao_latitude + "&lon=" + gao_longitude + "&dev=0");
                startActivity(intent);
            } catch (URISyntaxException e) {
                Log.e("intent", e.getMessage());
            }

        } else {
            Toast.makeText(this, "您尚未安装高德地图",Toast.LENGTH_LONG).show();
            Uri uri = Uri.parse("market://details?id=" + "com.autonavi.minimap");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * The string uses the intent: URI form. The trailing #Intent;...;end part sets the scheme and
     * target package, while destination carries the latitude, longitude and encoded name.
     */
    private void checkBaiduMap(double dest_latitude, double dest_longitude, String jdname) {
        if (isInstallApk(this, "com.baidu.BaiduMap")) {
            try {
                android.content.Intent intent = Intent.getIntent("intent://map/direction?"
                        + "destination=latlng:"
                        + dest_latitude + ","
                        + dest_longitude + "|name:"
                        + Uri.encode(jdname)// 终点
                        + "&mode=driving&"//交通方式
                        + "region=&"//不限市
                        + "src=" + "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                startActivity(intent); // 启动调用

            } catch (URISyntaxException e) {
                Log.e("intent", e.getMessage());
            }

        } else {
            Toast.makeText(this, "您尚未安装百度地图", Toast.LENGTH_LONG).show();
            Uri uri = Uri.parse("market://details?id=" + "com.baidu.BaiduMap");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }
    /**
     * Scans the list from getInstalledPackages(0), comparing package names exactly. It returns
     * true on the first match and false if nothing matches or the list is empty.
     */
    public static boolean isInstallApk(Context context, String packageName) {
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packageInfos.size(); i++) {
            if (packageInfos.get(i).packageName.equals(packageName))
                return true;
        }
        return false;
    }
    /**
     * Fetches the shop through the caching GET helper. On code 1 it fills the banner, header text,
     * labels and latest comment from the data object; any other code shows msg as a toast.
     */
    private void getShopDetail(HashMap map) {
        ZHttpUtil.onCacheRequestget(this,"/api/UserShop/shopDetail", map, new ZRequestListener() {
            @Override
            public void onSuccess(int code, Object response) {
                try {
                    JSONObject obj=new JSONObject(response.toString());
                    int checkcode=obj.optInt("code",0);
                    String msg=obj.optString("msg","获取数据错误");
                    Log.i("memem",obj.toString());
                    if (checkcode==1) {
                        data = obj.optJSONObject("data");
                        // Each door_photo entry is appended to imgs as a string for the banner's
                        // image loader.
                        for(int i=0;i<data.optJSONArray("door_photo").length();i++){
                            imgs.add(data.optJSONArray("door_photo").optString(i));
                        }
                        //设置图片加载器
                        banner.setImageLoader(new ZImgUtil());
                        //设置图片集合
                        banner.setImages(imgs);
                        //设置banner动画效果
                        banner.setBannerAnimation(Transformer.Default);
                        //设置轮播间隔时间
                        banner.setDelayTime(1500);
                        //设置是否自动轮播（不设置则没有轮播）
                        banner.isAutoPlay(true);
                        //设置指示器的位置，小点点，左中右。
                        banner.setIndicatorGravity(BannerConfig.CENTER);
                        //必须最后调用的方法，启动轮播图。
                        banner.start();
                        shop_name.setText(data.optString("name"," "));
                        str_loction.setText(data.optString("address"));
                        // The distance is shown as given plus a unit; for example, 1.2 becomes
                        // 1.2km.
                        distance.setText(data.optString("distance")+"km");
                        // For example, score 4.5 and comment_num 12 produce 4.5分.12条评论.
                        conment.setText(data.optString("score")+"分."+data.optString("comment_num")+"条评论");
                        shopAdpter.refreshData(data.optJSONArray("label"));
                        // With fewer than four labels the toggle is hidden. With four or more,
                        // each tap flips isopen, passes it to the adapter and swaps the button
                        // text.
                        if(data.optJSONArray("label").length()<4){
                            check_more.setVisibility(View.GONE);
                        }else{
                            check_more.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(!isopen){
                                        isopen=true;
                                        shopAdpter.setOpen(isopen);
                                        check_more.setText("隐藏");
                                    }else{
                                        isopen=false;
                                        shopAdpter.setOpen(isopen);
                                        check_more.setText("查看更多");
                                    }
                                }
                            });
                        }
                        // Only one comment object is shown; when it is absent, the whole comment
                        // block lcom is hidden.
                        if(data.optJSONObject("comment")!=null){
                            ZImgUtil.circleImageLoader(ShopDetailActivity.this,data.optJSONObject("comment").optString("avatar"),R.mipmap.icon_app, R.mipmap.icon_app, head);
                            item_name.setText(data.optJSONObject("comment").optString("nickname"));
                            item_time.setText(data.optJSONObject("comment").optString("create_time"));
                            item_content.setText(data.optJSONObject("comment").optString("comment"));
                            // optInt truncates a fractional score, so 4.5 shows as 4 stars.
                            bar.setRating(data.optJSONObject("comment").optInt("score"));
                        }else{
                            lcom.setVisibility(View.GONE);
                        }
                    } else {
                        ZTools.toast(ShopDetailActivity.this, msg);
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
    protected void onStart() {
        // Starts the banner each time the screen becomes visible, pairing with stopAutoPlay in
        // onStop.
        super.onStart();
        //开始轮播
        banner.start();
    }
    @Override
    protected void onStop() {
        super.onStop();
        //停止轮播
        banner. stopAutoPlay();
    }
    /**
     * For AutoSize adaptation: because isBaseOnWidth returns false, the 640 here is taken as the
     * design height in dp that this screen scales against.
     */
    @Override
    public float getSizeInDp() {
        return 640;
    }

    @Override
    public boolean isBaseOnWidth() {
        return false;
    }
}
