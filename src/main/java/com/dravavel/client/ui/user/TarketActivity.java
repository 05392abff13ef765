package com.dravavel.client.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dravavel.client.R;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.base.BaseActivity;
import com.dravavel.client.ui.user.adpter.TarketAdpter;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* 我的洗车券*/


public class TarketActivity extends BaseActivity implements PullLoadMoreRecyclerView.PullLoadMoreListener {

    private TarketAdpter tarketAdpter;
    private HashMap instance;
    private PullLoadMoreRecyclerView mPullLoadMoreRecyclerView;
    private int page = 1;
    /**
     * Holds the server's total count. onLoadMore uses it to decide whether
     * another page exists.
     */
    private int total;
    private boolean isLoadMore;

    public static  void newInstance (Context context){
        context.startActivity(new Intent(context, TarketActivity.class));
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_tarket);

    }

    @Override
    protected void initView() {
        setcontentTitle("我的洗车券");
        setleftback();
        setStatusBar();

        mPullLoadMoreRecyclerView = findViewById(R.id.recycler_view);
        instance = ZTools.getInstance();
    }

    @Override
    protected void initData() {
        mPullLoadMoreRecyclerView.setRefreshing(true);
        mPullLoadMoreRecyclerView.setFooterViewText("加载更多");
        mPullLoadMoreRecyclerView.setFooterViewTextColor(R.color.black);
        mPullLoadMoreRecyclerView.setColorSchemeResources(android.R.color.holo_red_dark, android.R.color.holo_blue_dark);
        mPullLoadMoreRecyclerView.setFooterViewBackgroundColor(R.color.btn_bg_blue);
        mPullLoadMoreRecyclerView.setLinearLayout();
        mPullLoadMoreRecyclerView.setOnPullLoadMoreListener(this);
        tarketAdpter = new TarketAdpter(this);
        mPullLoadMoreRecyclerView.setAdapter(tarketAdpter);
        instance.clear();
        // The first request asks for page 1 with 10 items per page.
        instance.put("size", 10);
        instance.put("page", 1);
        MyCoupon(instance);
    }

    private void MyCoupon(HashMap instance) {
        ZHttpUtil.onCacheRequestget(this, "/api/UserCoupon/myCoupon", instance, new ZRequestListener() {
            @Override
            public void onSuccess(int statusCode, Object response) {
                // The refresh or load-more spinner stops on every successful response, whatever
                // its code.
                mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
                try {
                    JSONObject obj = new JSONObject(response.toString());
                    int code = obj.optInt("code", 0);
                    String msg = obj.optString("msg", "获取数据错误");
                    if (code == 1) {
                        JSONObject dataobj = obj.optJSONObject("data");
                        JSONArray dataArray = dataobj.optJSONArray("data");
                        total = dataobj.optInt("total");
                        // With a total of 0, a toast is shown and the empty page replaces the
                        // adapter's rows.
                        if (total == 0) {
                            ZTools.toast(mCxt, R.string.emtey);
                            tarketAdpter.refreshData(dataArray);
                        } else {
                            // Load-more appends the page to the list, while a refresh replaces the
                            // adapter's data.
                            if (isLoadMore) {
                                tarketAdpter.addAllData(dataArray);
                            } else {
                                tarketAdpter.refreshData(dataArray);
                            }
                        }
                    } else {
                        ZTools.toast(mCxt, msg);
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

    /**
     * Requests page 1 each time the screen becomes visible, so the list reloads after returning
     * from another screen and replaces the rows loaded so far.
     */
    @Override
    protected void onStart() {
        super.onStart();
        page = 1;
        isLoadMore = false;
        instance.put("page", 1);
        MyCoupon(instance);
    }

    @Override
    public void onRefresh() {
        page = 1;
        isLoadMore = false;
        instance.put("page", page);
        MyCoupon(instance);
    }

    @Override
    public void onLoadMore() {
        // When the pages loaded so far (10 items each) already hold the whole total, no request is
        // made. For example, a total of 10 shows the toast, while a total of 25 fetches page 2.
        if (page * 10 >= total){
            ZTools.toast(mCxt, "暂无更多数据");
            mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
        }else {
            page++;
            isLoadMore = true;
            instance.put("page", page);
            MyCoupon(instance);
        }

    }
}
