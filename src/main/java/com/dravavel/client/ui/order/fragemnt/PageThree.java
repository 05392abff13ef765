/*
 * Shows the user's orders for one status in a list, ten per page, with pull-to-refresh and
 * load-more. initData fills the map that initView creates, so initView must run first. onStart,
 * onRefresh and onLoadMore each change the shared request map and the page counter, then call
 * MyOrder. MyOrder's callback either replaces the adapter's rows or appends to them, depending on
 * isLoadMore.
 */
package com.dravavel.client.ui.order.fragemnt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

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

public class PageThree extends BaseFragment implements PullLoadMoreRecyclerView.PullLoadMoreListener {
    private RecyclerView recyclerView;
    private View inflate;
    private PullLoadMoreRecyclerView mPullLoadMoreRecyclerView;
    /**
     * Request parameters shared by every call: size, page and status. Each caller rewrites page or
     * size in place before MyOrder sends the map.
     */
    private HashMap instance;
    private int page = 1;
    private PageFragmentAdpter pageFragmentAdpter;
    private int total;
    /**
     * Tells the response handler whether to append the returned rows (load-more) or replace the
     * list (start or refresh). onFailure also reads it to decide whether to undo the page step.
     */
    private boolean isLoadMore;

    public PageThree() {

    }

    public static PageThree newInstance() {
        return new PageThree();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflate = inflater.inflate(R.layout.fragment_page3, container, false);
        return inflate;
    }

    @Override
    public void setListener() {

    }

    @Override
    public void initView() {
        mPullLoadMoreRecyclerView= inflate.findViewById(R.id.recycler_view3);
        instance = new HashMap();
    }

    @Override
    public void initData() {
        mPullLoadMoreRecyclerView.setRefreshing(true);
        mPullLoadMoreRecyclerView.setFooterViewText("加载更多");
        mPullLoadMoreRecyclerView.setFooterViewTextColor(R.color.white);
        mPullLoadMoreRecyclerView.setColorSchemeResources(android.R.color.holo_red_dark, android.R.color.holo_blue_dark);
        mPullLoadMoreRecyclerView.setFooterViewBackgroundColor(R.color.btn_bg_blue);
        mPullLoadMoreRecyclerView.setLinearLayout();
        mPullLoadMoreRecyclerView.setOnPullLoadMoreListener(this);
        pageFragmentAdpter = new PageFragmentAdpter(getActivity());
        mPullLoadMoreRecyclerView.setAdapter(pageFragmentAdpter);
        instance.clear();
        instance.put("size",10);
        instance.put("page",1);
        // Fixed status filter for this list. Only initData clears the map, and later callers
        // change only page and size, so this key goes with every later request.
        instance.put("status", 2);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start reloads the pages loaded so far in one request from page 1, replacing the
        // list, then puts the paging keys back for load-more.
        isLoadMore = false;
        instance.put("page", 1);
        // Example: after two load-mores page is 3, so this single request asks for 30 orders,
        // which covers all three pages loaded so far.
        instance.put("size", page * 10);
        MyOrder(instance);
        instance.put("size", 10);
        instance.put("page", page);
    }

    /**
     * 获取订单列表
     * @param instance
     */
    private void MyOrder(HashMap instance) {
        ZHttpUtil.onCacheRequestget(getActivity(), "/api/UserOrder/myOrder", instance, new ZRequestListener() {
            @Override
            public void onSuccess(int statusCode, Object object) {
                // This ends the refresh or load-more spinner before parsing, so it stops even when
                // the body is not valid JSON. A code other than 1 leaves the list as it was.
                mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
                try {
                    JSONObject jo = new JSONObject(object.toString());
                    int code = jo.optInt("code", 0);
                    if (code == 1) {

                        JSONArray data = jo.optJSONObject("data").optJSONArray("data");
                        //判断是否显示暂无数据
                        // The server total, which onLoadMore compares with the orders
                        // the pages asked for so far cover.
                        total = jo.optJSONObject("data").optInt("total");
                        // A zero total always replaces the list, so earlier rows are cleared even
                        // when the request was a load-more.
                        if (total == 0){

                            pageFragmentAdpter.refreshData(data);
                        }else {
                            if (isLoadMore) {
                                pageFragmentAdpter.addAllData(data);
                            } else {
                                pageFragmentAdpter.refreshData(data);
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
                // A failed load-more steps the page back, so the next one asks for it again.
                if (isLoadMore) page--;
            }
        });
    }

    @Override
    public void onRefresh() {
        // Resetting page here means the next onStart reloads only the first ten orders, and
        // load-more starts again from page 2.
        page = 1;
        isLoadMore = false;
        instance.put("page",1);
        MyOrder(instance);
    }

    @Override
    public void onLoadMore() {
        // Once the pages asked for, 10 orders each, cover the server total, no further request is
        // sent.
        if (page*10>=total){
            ZTools.toast(mCxt,"暂无更多数据");
            mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
            return;
        }
        // Example: with total 25, page 2 gives 20 < 25, so page 3 is requested. At page 3, 30 >=
        // 25, so no further request is sent.
        page ++;
        isLoadMore =true;
        instance.put("page",page);
        MyOrder(instance);
    }
}
