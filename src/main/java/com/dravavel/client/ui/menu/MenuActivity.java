/*
 * Shows a pull-to-refresh, load-more list of packages for the code passed in the launching intent.
 * newInstance puts that code in the intent and starts the activity. initView binds the list and
 * takes its parameter map from ZTools. initData sets up the list, attaches a MenuAdpter and sends
 * the first request. CarWash sends the map to /api/UserOrder/carWash, and on success either
 * replaces or appends rows depending on isLoadMore. onRefresh and onLoadMore reuse the same map
 * and change only its page entry, so the code key put in initData goes out with every later
 * request.
 */
package com.dravavel.client.ui.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dravavel.client.R;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.base.BaseActivity;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends BaseActivity implements PullLoadMoreRecyclerView.PullLoadMoreListener {

    private PullLoadMoreRecyclerView mPullLoadMoreRecyclerView;
    private MenuAdpter menuAdpter;
    /**
     * Page numbers start at 1. onRefresh resets this, onLoadMore increments it, and onFailure
     * takes it back after a failed load-more.
     */
    private int page = 1;
    private boolean isLoadMore;
    private HashMap instance;
    /**
     * Length of the data array from the last response with code 1. It starts at 0, so a load-more
     * before any such response stops at once with the no-more-data toast.
     */
    private int size;

    public static void newInstance(Context context,String code) {
        Intent intent = new Intent(context, MenuActivity.class);
        intent.putExtra("code",code);
        context.startActivity(intent);
    }
    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_menu);
    }
    @Override
    protected void initView() {
        setcontentTitle("选择套餐");
        setleftback();
        setStatusBar();
        mPullLoadMoreRecyclerView = findViewById(R.id.recycler_view);
        instance = ZTools.getInstance();
    }
    @Override
    protected void initData() {

        //Set up the RecyclerView
        mPullLoadMoreRecyclerView.setRefreshing(true);
        mPullLoadMoreRecyclerView.setFooterViewText("加载更多");
        mPullLoadMoreRecyclerView.setFooterViewTextColor(R.color.black);
        mPullLoadMoreRecyclerView.setColorSchemeResources(android.R.color.holo_red_dark,
            android.R.color.holo_blue_dark);
        mPullLoadMoreRecyclerView.setFooterViewBackgroundColor(R.color.btn_bg_blue);
        mPullLoadMoreRecyclerView.setLinearLayout();
        mPullLoadMoreRecyclerView.setOnPullLoadMoreListener(this);
        menuAdpter = new MenuAdpter(mCxt);
        mPullLoadMoreRecyclerView.setAdapter(menuAdpter);
        // Clearing first means the first request carries only code, with no page entry.
        instance.clear();
        instance.put("code",getIntent().getStringExtra("code"));
        CarWash(instance);


    }

    /**
     * 车辆洗车
     * @param instance
     */
    private void CarWash(HashMap instance) {
        ZHttpUtil.onCacheRequestget(this, "/api/UserOrder/carWash", instance, new ZRequestListener() {
            @Override
            public void onSuccess(int statusCode, Object response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    // A missing code reads as 0. Only 1 is treated as success, and anything else
                    // shows msg or its default text.
                    int code = jsonObject.optInt("code", 0);
                    String msg = jsonObject.optString("msg", "获取数据错误");
                    if (code == 1) {
                        JSONArray jsonArray = jsonObject.optJSONArray("data");
                        size = jsonArray.length();
                        // An empty page leaves the adapter untouched, so a refresh that returns no
                        // rows still shows the old rows under the toast.
                        if (size == 0) {
                            ZTools.toast(mCxt, R.string.emtey);
                            mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
                        } else {
                            // A load-more page is merged after the current rows. A refresh
                            // replaces them and hands the adapter the intent's code, which each
                            // row forwards when tapped.
                            if (isLoadMore) {
                                menuAdpter.addAllData(jsonArray);
                            } else {
                                menuAdpter.refreshData(jsonArray, getIntent().getStringExtra("code"));
                            }
                        }
                        mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
                    } else {
                        ZTools.toast(mCxt, msg);
                        mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
                // The spinner stops, and a failed next page is asked for again on the next pull.
                mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
                if (isLoadMore) page--;
            }
        });

    }

    @Override
    public void onRefresh() {
        // Putting page 1 into the shared map makes sure a refresh after several load-mores does
        // not resend a later page number.
        page = 1;
        isLoadMore = false;
        instance.put("page", 1);
        CarWash(instance);
    }

    @Override
    public void onLoadMore() {
        // A page shorter than 9 rows is taken as the last one. For example, a last response of 8
        // rows stops here without a request, while 9 or more allows the next page.
        if (size < 9) {
            ZTools.toast(this, "暂无更多数据");
            mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
            return;
        }
        page++;
        isLoadMore = true;
        instance.put("page", page);
        CarWash(instance);
        // This stops the footer spinner right after the request is sent, before any response. The
        // callback completes it again when the response arrives.
        mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
    }
}
