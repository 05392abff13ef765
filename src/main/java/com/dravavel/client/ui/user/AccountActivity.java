/*
 * Lists the user's bill entries from /api/User/bill in a pull-to-refresh list that loads ten
 * entries per page. onCreate builds the list and asks for page 1. onRefresh asks for page 1 again
 * and onLoadMore asks for the next page, each by writing into the shared instance map and calling
 * getBill. The isLoadMore flag tells getBill's response whether to replace or append the rows, and
 * page with total decides when load-more stops. Window flags and the CustomAdapt values also set
 * how the screen is drawn and scaled.
 */
package com.dravavel.client.ui.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.dravavel.client.R;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.user.adpter.AccountAdpter;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.lang.reflect.Method;
import java.util.HashMap;

import me.jessyan.autosize.internal.CustomAdapt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends AppCompatActivity implements View.OnClickListener, CustomAdapt, PullLoadMoreRecyclerView.PullLoadMoreListener {

    private LinearLayout back;
    /**
     * Request parameter map reused by every getBill call. After initData only its page entry
     * changes, and its size of 10 must match the 10 that onLoadMore multiplies by.
     */
    private HashMap instance;
    private PullLoadMoreRecyclerView mPullLoadMoreRecyclerView;
    private AccountAdpter accountAdpter;
    /**
     * page is 1-based. total holds the server's total from the last response and gates onLoadMore.
     */
    private int page=1,total;
    /**
     * False for the first load and after onRefresh, so those responses replace the rows.
     * onLoadMore sets it so that response appends.
     */
    private boolean isLoadMore;

    public static void newInstance(Context context) {
        Intent intent = new Intent(context, AccountActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        initview();
        transportStatus(this);
    }
    /**
     * Starts from the framework's config_showNavigationBar, then reads the qemu.hw.mainkeys system
     * property through reflection. "1" means hardware keys and no bar, and "0" means a bar is
     * present. Any other value, or a reflection failure, keeps the config value.
     */
    public static boolean isHaveNavigationBar(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNavigationBar = false;
        if (id > 0) {
            hasNavigationBar = resources.getBoolean(id);
        }
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
            Log.w("TAG", e);
        }
        return hasNavigationBar;
    }

    /**
     * Acts only on API 19 and up. It adds FLAG_ALLOW_LOCK_WHILE_SCREEN_ON, and adds a translucent
     * navigation area only when isHaveNavigationBar reports no bar. Below 19 it changes nothing.
     */
    public static void transportStatus(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
            if (!isHaveNavigationBar(activity)) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }
    }
    private void initview() {
        back=findViewById(R.id.iv_back);
        mPullLoadMoreRecyclerView=findViewById(R.id.recycler_view);
        // initData clears this map before filling it, so whatever ZTools.getInstance hands back
        // starts empty for this screen.
        instance = ZTools.getInstance();
        initData();
    }

    private void initData() {
        // Shows the refresh spinner for the first request. Both getBill callbacks stop it with
        // setPullLoadMoreCompleted.
        mPullLoadMoreRecyclerView.setRefreshing(true);
        mPullLoadMoreRecyclerView.setFooterViewText("加载更多");
        mPullLoadMoreRecyclerView.setFooterViewTextColor(R.color.black);
        mPullLoadMoreRecyclerView.setColorSchemeResources(android.R.color.holo_red_dark,
                android.R.color.holo_blue_dark);
        mPullLoadMoreRecyclerView.setFooterViewBackgroundColor(R.color.btn_bg_blue);
        mPullLoadMoreRecyclerView.setLinearLayout();
        // Routes pull gestures to onRefresh and onLoadMore below. The adapter is attached before
        // the first request, so the response has a list to fill.
        mPullLoadMoreRecyclerView.setOnPullLoadMoreListener(this);
        accountAdpter = new AccountAdpter(this);
        mPullLoadMoreRecyclerView.setAdapter(accountAdpter);
        back.setOnClickListener(this);

        // page is already 1 from its initializer, so the map and the field agree for the first
        // request.
        instance.clear();
        instance.put("size",10);
        instance.put("page",1);
        getBill(instance);
    }

    private void getBill(HashMap instance) {
        ZHttpUtil.onCacheRequestget(this, "/api/User/bill", instance, new ZRequestListener() {
            @Override
            public void onSuccess(int statusCode, Object result) {
                // Stopped before parsing, so the spinner ends even when code is not 1 or the body
                // fails to parse.
                mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
                try {
                    JSONObject jsonObject=new JSONObject(result.toString());
                    int code = jsonObject.optInt("code", 0);
                    String msg=jsonObject.optString("msg","获取数据错误");
                    if (code==1){
                        JSONArray jsonArray=jsonObject.optJSONObject("data").optJSONArray("data");
                        // total is the server's overall total, not the number of rows in this page.
                        total = jsonObject.optJSONObject("data").optInt("total");
                        // A zero total still replaces the rows with this response's array, so old
                        // rows are cleared even during a load-more.
                        if(total==0){
                            ZTools.toast(AccountActivity.this,R.string.emtey);
                            accountAdpter.refreshData(jsonArray);
                        }else {
                            // Example: after page 1 holds 10 rows, a load-more response for page 2
                            // is appended to give 20, while a refresh response would replace them
                            // with 10.
                            if (isLoadMore) {
                                accountAdpter.addAllData(jsonArray);
                            } else {
                                accountAdpter.refreshData(jsonArray);
                            }
                        }
                    }else {
                        // A code other than 1 shows the server's msg, or the default text when msg
                        // is absent.
                        ZTools.toast(AccountActivity.this,msg);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
                // A failed load-more gives its page back, so the next load-more asks for it again.
                mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
                if (isLoadMore) {
                    page--;
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // back is the only view registered with this listener, so any click here closes the
        // screen.
        finish();
    }

    @Override
    public void onRefresh() {
        // Resets page and the flag before the request, so the response replaces the list and a
        // later load-more continues from page 2.
        page=1;
        isLoadMore=false;
        instance.put("page",page);
        getBill(instance);
    }

    @Override
    public void onLoadMore() {
        // When the pages loaded so far (10 items each) already hold the whole total, no further
        // request is made and the spinner is stopped here.
        if (page * 10 >= total){
            ZTools.toast(AccountActivity.this,"暂无更多数据");
            mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
            return;
        }
        // page moves ahead before the request, and onFailure moves it back if the request fails.
        page++;
        isLoadMore =true;
        instance.put("page", page);
        getBill(instance);
    }

    @Override
    public boolean isBaseOnWidth() {
        // With AutoSize, false makes the screen scale by height, and getSizeInDp gives 640 as the
        // design height in dp.
        return false;
    }

    @Override
    public float getSizeInDp() {
        return 640;
    }
}
