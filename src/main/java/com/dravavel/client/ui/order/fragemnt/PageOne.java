/*
 * Shows the user's orders in a pull-to-refresh list fed by /api/UserOrder/myOrder, 10 orders per
 * page. The instance map carries page and size to every request; onRefresh and onLoadMore set page
 * before calling MyOrder, and isLoadMore tells its shared success handler whether to append to
 * PageFragmentAdpter or replace its data. onStart reloads all pages loaded so far in one request.
 * The map created in initView must exist before initData or onStart use it.
 */
package com.dravavel.client.ui.order.fragemnt;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.dravavel.client.R;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.base.BaseFragment;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageOne extends BaseFragment implements PullLoadMoreRecyclerView.PullLoadMoreListener {

    private View inflate;
    private PullLoadMoreRecyclerView mPullLoadMoreRecyclerView;
    private PageFragmentAdpter pageFragmentAdpter;

    /**
     * The last page loaded. Refresh resets it to 1, load-more increments it before sending, and a
     * failed load-more steps it back.
     */
    private int page = 1;
    /**
     * True only while a load-more request is the latest one sent; it selects append over replace
     * and decides whether a failure steps page back.
     */
    private boolean isLoadMore;
    private HashMap instance;
    /**
     * Server total from the last successful reply; it is 0 before any reply, so onLoadMore stops
     * at once until data has arrived.
     */
    private int total;


    public static PageOne newInstance() {
        return new PageOne();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        inflate = inflater.inflate(R.layout.fragment_page1, container, false);
        return inflate;
    }

    @Override
    public void initView() {

        mPullLoadMoreRecyclerView = inflate.findViewById(R.id.recycler_view1);

        instance = new HashMap();

    }


    @Override
    public void initData() {
        mPullLoadMoreRecyclerView.setRefreshing(true);
        mPullLoadMoreRecyclerView.setFooterViewText("加载更多");//loading more
        mPullLoadMoreRecyclerView.setFooterViewTextColor(R.color.white);
        mPullLoadMoreRecyclerView.setColorSchemeResources(android.R.color.holo_red_dark, android.R.color.holo_blue_dark);//设置下拉刷新的按钮的颜色
        mPullLoadMoreRecyclerView.setFooterViewBackgroundColor(R.color.btn_bg_blue);
        mPullLoadMoreRecyclerView.setLinearLayout();
        mPullLoadMoreRecyclerView.setOnPullLoadMoreListener(this);

        // getActivity() is passed because the adapter casts its context to Activity for its
        // requests.
        pageFragmentAdpter = new PageFragmentAdpter(getActivity());
        mPullLoadMoreRecyclerView.setAdapter(pageFragmentAdpter);

        instance.clear();
        instance.put("size", 10);
        instance.put("page", 1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start reloads the pages loaded so far in one request from page 1, replacing the
        // list, then puts the paging keys back for load-more.
        isLoadMore = false;
        instance.put("page", 1);
        // For example, after loading three pages page is 3, so this asks for 30 orders from page
        // 1.
        instance.put("size", page * 10);
        MyOrder(instance);
        instance.put("size", 10);
        instance.put("page", page);
    }

    @Override
    public void setListener() {

    }

    /**
     * 获取数据
     */
    private void MyOrder(HashMap instance) {
        ZHttpUtil.onCacheRequestget(getActivity(), "/api/UserOrder/myOrder", instance, new
                ZRequestListener() {
                    @Override
                    public void onSuccess(int statusCode, Object result) {

                        // The spinner or footer is stopped before parsing, so it ends on any
                        // reply, valid or not.
                        mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();

                        try {

                            JSONObject json = new JSONObject(result.toString());
                            int code = json.optInt("code", 0);
                            String msg = json.optString("msg", "获取数据错误");

                            Log.i("orderlog", json.toString());

                            if (code == 1) {

                                // The orders sit under data.data and the full count under
                                // data.total in the reply.
                                JSONArray data = json.optJSONObject("data").optJSONArray("data");
                                total = json.optJSONObject("data").optInt("total");
                                // A total of 0 always replaces the list, so an empty result clears
                                // it even during load-more.
                                if (total == 0) {
                                    pageFragmentAdpter.refreshData(data);
                                } else {
                                    if (isLoadMore) {
                                        pageFragmentAdpter.addAllData(data);
                                    } else {
                                        pageFragmentAdpter.refreshData(data);
                                    }
                                }
                            } else {
                                // A code other than 1 shows the server message and leaves the list
                                // as it was.
                                ZTools.toast(mCxt, msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure() {
                        // A failure stops the spinner and the list stays as it was. A failed
                        // load-more steps the page back, so the next one asks for it again.
                        mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
                        if (isLoadMore) page--;
                    }
                });
    }

    @Override
    public void onRefresh() {
        // Refresh starts paging over; size keeps its last value, which is 10 after initData or
        // onStart.
        page = 1;
        isLoadMore = false;
        instance.put("page", 1);
        MyOrder(instance);

    }

    @Override
    public void onLoadMore() {
        // Paging stops once the pages asked for, 10 orders each, cover the server total. For
        // example, with total 25 page 1 requests page 2, while page 3 shows "no more data".
        if (page * 10 >= total) {
            ZTools.toast(mCxt, "暂无更多数据");
            mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
            return;
        } else {
            page++;
            // Setting the flag makes the success handler append this page rather than replace the
            // list.
            isLoadMore = true;
            instance.put("page", page);
            MyOrder(instance);
        }
    }
}
