/*
 * Shows one shop's comments in a pull-to-refresh list, filtered by rating through a radio group.
 * All requests share one parameter map with size, page, shop_id and type. The radio group,
 * pull-down refresh and load-more change page or type, then call commentList. commentList posts
 * the map to /api/UserShop/commentList and, when code is 1, fills the filter counts, shop name,
 * rating and list. The list is replaced or appended depending on isLoadMore.
 */
package com.dravavel.client.ui.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dravavel.client.R;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.base.BaseActivity;
import com.dravavel.client.ui.shop.adpter.CommtentAdpter;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeeConmnentActivity extends BaseActivity implements PullLoadMoreRecyclerView.PullLoadMoreListener, RadioGroup.OnCheckedChangeListener {

    private RadioGroup rd;
    private RadioButton rd1;
    /**
     * Request parameters shared by every call; only "page" and "type" change after initData fills
     * it.
     */
    private HashMap instance;
    /**
     * Total comments the server reports for the current filter; onLoadMore compares it with the
     * list size to decide whether to fetch more.
     */
    private int total;
    private int page = 1;
    /**
     * True while a next-page request is pending, so its response is appended rather than replacing
     * the list.
     */
    private boolean isLoadMore;
    private int shop_id;


    public static void newInstance(Context context,String id) {
        Intent intent = new Intent(context, SeeConmnentActivity.class);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    private RadioButton rd2;
    private RadioButton rd3;
    private RadioButton rd4;
    private TextView shop_name;
    private RatingBar rating;
    private PullLoadMoreRecyclerView mPullLoadMoreRecyclerView;
    private CommtentAdpter commtentAdpter;
    @Override
    protected void onActivityCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_see_conmnent);
    }
    /**
     * Sends the current parameters and applies the reply on success, or rolls back the page number
     * on failure.
     */
    private void commentList(HashMap hashMap) {
        ZHttpUtil.onCacheRequestget(this, "/api/UserShop/commentList", hashMap, new ZRequestListener() {
            @Override
            public void onSuccess(int statusCode, Object data) {
                // Ends the refresh or load-more spinner before parsing, so it also stops when the
                // reply is an error.
                mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
                try {
                    JSONObject jsonObject = new JSONObject(data.toString());
                    int code = jsonObject.optInt("code", 0);
                    String msg = jsonObject.optString("msg", "获取数据错误");
                    // A code of 1 means success; any other code shows the server's msg, or the
                    // default text when msg is absent.
                    if (code == 1) {
                        JSONObject comment_num = jsonObject.optJSONObject("data").optJSONObject("comment_num");
                        JSONArray array = jsonObject.optJSONObject("data").optJSONArray("data");
                        total=jsonObject.optJSONObject("data").optInt("total");
                        // The counts are keyed by the same letters a, h, z and c that
                        // onCheckedChanged sends as "type".
                        rd1.setText("全部 ("+comment_num.optString("a")+")");
                        rd2.setText("好评 ("+comment_num.optString("h")+")");
                        rd3.setText("中评 ("+comment_num.optString("z")+")");
                        rd4.setText("差评 ("+comment_num.optString("c")+")");
                        shop_name.setText(jsonObject.optJSONObject("data").optJSONObject("info").optString("name"));
                        // optInt drops any fraction of the score, so the bar shows whole stars
                        // only.
                        rating.setRating(jsonObject.optJSONObject("data").optJSONObject("info").optInt("score"));

                        // With no comments, an empty-data toast is shown and the list is replaced
                        // by the returned array.
                        if (total == 0) {
                            ZTools.toast(mCxt, R.string.emtey);
                            commtentAdpter.refreshData(array);
                        } else {
                            // Next pages go after the rows already shown; the first page or a
                            // refresh replaces them.
                            if (isLoadMore) {
                                commtentAdpter.addAllData(array);
                            } else {
                                commtentAdpter.refreshData(array);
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
                mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
                // A failed next page is asked for again on the next pull.
                if (isLoadMore) page--;
            }
        });
    }
    @Override
    protected void initView() {
        setcontentTitle("查看评价");
        setleftback();
        setStatusBar();

        // Filled in initData and then changed in place by every paging and filter call.
        instance = ZTools.getInstance();
        rd = findViewById(R.id.rd);
        rd1 = findViewById(R.id.bt1);
        rd2 = findViewById(R.id.bt2);
        rd3 = findViewById(R.id.bt3);
        rd4 = findViewById(R.id.bt4);
        // Checked before initData attaches the group listener, so this does not fire
        // onCheckedChanged or send a second request.
        rd1.setChecked(true);
        shop_name = findViewById(R.id.shop_name);
        rating = findViewById(R.id.rating);

        mPullLoadMoreRecyclerView = findViewById(R.id.recycler_view);

    }

    @Override
    protected void initData() {
        // Cleared first so no entry the map already holds is sent with the first request.
        instance.clear();
        instance.put("size", 10);
        instance.put("page", 1);
        instance.put("shop_id", getIntent().getStringExtra("id"));
        // Type "a" matches bt1, which initView checked.
        instance.put("type", "a");
        commentList(instance);
        // The spinner shows until the callback calls setPullLoadMoreCompleted.
        mPullLoadMoreRecyclerView.setRefreshing(true);
        mPullLoadMoreRecyclerView.setFooterViewText("加载更多");
        mPullLoadMoreRecyclerView.setFooterViewTextColor(R.color.black);
        //设置下拉刷新进度条的颜色
        mPullLoadMoreRecyclerView.setColorSchemeResources(android.R.color.holo_red_dark,
                android.R.color.holo_blue_dark);
        mPullLoadMoreRecyclerView.setFooterViewBackgroundColor(R.color.btn_bg_blue);
        mPullLoadMoreRecyclerView.setLinearLayout();
        // 设置刷新和加载更多监听
        mPullLoadMoreRecyclerView.setOnPullLoadMoreListener(this);
        commtentAdpter = new CommtentAdpter(this);
        mPullLoadMoreRecyclerView.setAdapter(commtentAdpter);
        // Attached last, after the first request is sent, so later filter changes go through
        // onRefresh.
        rd.setOnCheckedChangeListener(this);
    }
    @Override
    public void onRefresh() {
        page = 1;
        isLoadMore = false;
        instance.put("page", page);
        commentList(instance);
    }
    @Override
    public void onLoadMore() {
        // Every comment is shown already: show a toast and stop loading
        if (commtentAdpter.getItemCount() >= total) {
            ZTools.toast(this, "暂无更多数据");
            // Stops the footer spinner, because no request is sent whose callback would stop it.
            mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
            return;
        } else {
            // Incremented before the request; onFailure takes it back so the same page is asked
            // for again.
            page++;
        }
        isLoadMore = true;
        instance.put("page", page);
        commentList(instance);
    }
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A new filter restarts from page 1 and replaces the list.
        switch (checkedId) {
            case R.id.bt1:
                instance.put("type", "a");
                onRefresh();
                break;
            case R.id.bt2:
                instance.put("type", "h");
                onRefresh();
                break;
            case R.id.bt3:
                instance.put("type", "z");
                onRefresh();
                break;
            case R.id.bt4:
                instance.put("type", "c");
                onRefresh();
                break;
        }
    }
}
