/*
 * Loads the user's orders with status 0 from /api/UserOrder/myOrder, page by page, into a
 * PullLoadMoreRecyclerView that supports pull-to-refresh and load-more. initView creates the
 * shared request map, and initData fills it with size 10, page 1 and status 0, so both must run
 * before onStart, onRefresh or onLoadMore. Those triggers set the page and size keys before each
 * MyOrder call. The page, isLoadMore and total fields link the triggers to the async callbacks:
 * isLoadMore chooses between appending and replacing, total caps load-more, and onFailure rolls
 * page back.
 */
package com.dravavel.client.ui.order.fragemnt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

public class PageFour extends BaseFragment implements  PullLoadMoreRecyclerView.PullLoadMoreListener{
	private PullLoadMoreRecyclerView mPullLoadMoreRecyclerView;
	private PageFragmentAdpter pageFragmentAdpter;
	private View inflate;
	/**
	 * Number of ten-order pages shown so far; onStart reloads them in one request, so with page at
	 * 3 it asks for 30 orders.
	 */
	private int page=1;
	private boolean isLoadMore;
	private HashMap instance;
	private int total;

	public PageFour() {

	}

	public static PageFour newInstance() {
		return new PageFour();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflate = inflater.inflate(R.layout.fragment_page4, container, false);
		return inflate;
	}

	@Override
	public void initView() {
		mPullLoadMoreRecyclerView= inflate.findViewById(R.id.recycler_view4);
		// One map is reused for every request, so each caller must overwrite page and size before
		// calling MyOrder.
		instance=new HashMap();
	}

	@Override
	public void initData() {
		mPullLoadMoreRecyclerView.setRefreshing(true);
		mPullLoadMoreRecyclerView.setFooterViewText("加载更多");
		mPullLoadMoreRecyclerView.setFooterViewTextColor(R.color.white);
		mPullLoadMoreRecyclerView.setColorSchemeResources(android.R.color.holo_red_dark , android.R.color.holo_blue_dark);
		mPullLoadMoreRecyclerView.setFooterViewBackgroundColor(R.color.btn_bg_blue);
		mPullLoadMoreRecyclerView.setLinearLayout();
		mPullLoadMoreRecyclerView.setOnPullLoadMoreListener(this);
		pageFragmentAdpter=new PageFragmentAdpter(getActivity());
		mPullLoadMoreRecyclerView.setAdapter(pageFragmentAdpter);
		//请求数据
		instance.clear();
		instance.put("size",10);
		instance.put("page",1);
		instance.put("status",0);
	}

	@Override
	public void onStart() {
		super.onStart();
			// Every start reloads the pages loaded so far in one request from page 1, replacing the
			// list, then puts the paging keys back for load-more.
			isLoadMore = false;
			instance.put("page", 1);
			instance.put("size", page * 10);
			MyOrder(instance);
			instance.put("size", 10);
			instance.put("page", page);
	}
	/**
	 * 获取当前订单
	 * @param instance
	 */
	private void MyOrder(HashMap instance) {
		ZHttpUtil.onCacheRequestget(getActivity(), "/api/UserOrder/myOrder",instance, new ZRequestListener() {
			@Override
			public void onSuccess(int statusCode, Object result) {
				// Ends the spinner before parsing, so it stops even when code is not 1 or the JSON
				// fails to parse.
				mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
				try {
					JSONObject jsonObject=new JSONObject(result.toString());
					int code = jsonObject.optInt("code", 0);
					// Any other code leaves both the list and total unchanged.
					if(code==1){
						JSONObject jsonObjectdata = jsonObject.optJSONObject("data");
						JSONArray jsonArray = jsonObjectdata.optJSONArray("data");
						// Load-more continues while the pages asked for
						// cover fewer orders: with 25 it asks for pages 2 and 3, then it stops.
						total = jsonObjectdata.optInt("total");
						// A total of 0 replaces the list even during load-more, so emptied results
						// clear the old rows.
						if(total==0){
							pageFragmentAdpter.refreshData(jsonArray);
						}else {
							if(isLoadMore){
								//是加载跟多
								pageFragmentAdpter.addAllData(jsonArray);
							}else {
								pageFragmentAdpter.refreshData(jsonArray);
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
				// Only load-more advanced page, so a failed refresh or start leaves it as it was.
				if (isLoadMore) page -= 1;
			}
		});
	}


	@Override
	public void onRefresh() {
		// Going back to page 1 also makes the next onStart reload only ten orders.
		page=1;
		isLoadMore=false;
		instance.put("page", page);
		MyOrder(instance);
	}

	@Override
	public void onLoadMore() {
		// total is 0 before the first successful response, so load-more then only shows the toast.
		if (page * 10 >= total) {
			ZTools.toast(mCxt, "暂无更多数据");
			mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
		} else {
			// A failed request steps page back in onFailure.
			page += 1;
			isLoadMore=true;
			instance.put("page", page);
			MyOrder(instance);
		}
	}

	@Override
	public void setListener() {

	}
}
