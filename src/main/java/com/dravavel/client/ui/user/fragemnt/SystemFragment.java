/*
 * Paged list of system messages with pull to refresh and load more. initData configures the list,
 * resets the shared parameter map to size 10 and page 1, and loads the first page. onRefresh and
 * onLoadMore change page and isLoadMore in that same map and call getMessage again. A successful
 * reply either replaces or extends the adapter data, and its total decides whether load more is
 * allowed.
 */
package com.dravavel.client.ui.user.fragemnt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravavel.client.R;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.base.BaseFragment;
import com.dravavel.client.ui.user.adpter.SystemAdpter;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 消息-系统: 订单变动消息*/

public class SystemFragment extends BaseFragment implements PullLoadMoreRecyclerView.PullLoadMoreListener {

    private View inflate;
    private PullLoadMoreRecyclerView mPullLoadMoreRecyclerView;
    private SystemAdpter systemAdpter;
    /**
     * The process-wide map from ZTools. Only its page key is rewritten between requests, so size
     * 10 carries over from initData.
     */
    private HashMap instance;
    /**
     * Starts at 1, goes back to 1 on refresh and grows by 1 for each load more that passes the
     * total check.
     */
    private int page = 1;
    /**
     * The total count from the last successful reply; it stays 0 until the first one arrives.
     */
    private int total;
    /**
     * Chooses between appending to and replacing the adapter data when a reply arrives.
     */
    private boolean isLoadMore;

    public static SystemFragment newInstance() {
        return new SystemFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflate = inflater.inflate(R.layout.fragment_system, container, false);
        return inflate;
    }

    @Override
    public void initView() {
        mPullLoadMoreRecyclerView = inflate.findViewById(R.id.recycler_view);
        instance = ZTools.getInstance();
    }

    @Override
    public void initData() {
        // The refresh spinner shows until either callback calls setPullLoadMoreCompleted.
        mPullLoadMoreRecyclerView.setRefreshing(true);
        mPullLoadMoreRecyclerView.setFooterViewText("加载更多");
        mPullLoadMoreRecyclerView.setFooterViewTextColor(R.color.black);
        mPullLoadMoreRecyclerView.setColorSchemeResources(android.R.color.holo_red_dark, android.R.color.holo_blue_dark);
        mPullLoadMoreRecyclerView.setFooterViewBackgroundColor(R.color.btn_bg_blue);
        mPullLoadMoreRecyclerView.setLinearLayout();
        mPullLoadMoreRecyclerView.setOnPullLoadMoreListener(this);
        systemAdpter = new SystemAdpter(getActivity());
        mPullLoadMoreRecyclerView.setAdapter(systemAdpter);
        instance.clear();
        instance.put("size", 10);
        instance.put("page", 1);
        getMessage(instance);
    }

    @Override
    public void setListener() {

    }

    private void getMessage(HashMap instance) {
        ZHttpUtil.onCacheRequestget(getActivity(), "/api/User/message", instance, new ZRequestListener() {
            @Override
            public void onSuccess(int statusCode, Object response) {
                // Completion is signalled before parsing, so the spinner stops even when the body
                // cannot be parsed.
                mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
                try {
                    JSONObject obj = new JSONObject(response.toString());
                    int code = obj.optInt("code", 0);
                    String msg = obj.optString("msg", "获取数据错误");
                    if (code == 1) {
                        JSONObject dataobj = obj.optJSONObject("data");
                        JSONArray dataArray = dataobj.optJSONArray("data");
                        total = dataobj.optInt("total");
                        // A total of 0 only shows a toast and leaves the adapter as it was, so
                        // items from an earlier load stay visible.
                        if (total == 0) {
                            ZTools.toast(mCxt, R.string.emtey);
                        } else if (isLoadMore) {
                            systemAdpter.addAllData(dataArray);
                        } else {
                            systemAdpter.refreshData(dataArray);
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
            }
        });
    }

    @Override
    public void onRefresh() {
        // A refresh always asks for page 1 and replaces the data.
        page = 1;
        isLoadMore = false;
        instance.put("page", page);
        getMessage(instance);
    }

    @Override
    public void onLoadMore() {
        // A total below 9 ends paging with a toast: a total of 8 stops here. A total of 12
        // requests page 2, and the reply is appended.
        if (total < 9) {
            ZTools.toast(mCxt, "暂无更多数据");
            mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
        } else {
            // page is raised before the request is sent.
            page++;
            isLoadMore = true;
            instance.put("page", page);
            getMessage(instance);
        }
    }
}
