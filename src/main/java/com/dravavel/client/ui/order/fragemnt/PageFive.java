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

/**
 * Order list for request status 3. Pull-to-refresh and load-more both page through one shared
 * parameter map.
 */
public class PageFive extends BaseFragment implements  PullLoadMoreRecyclerView.PullLoadMoreListener{
	private PullLoadMoreRecyclerView mPullLoadMoreRecyclerView;
	private PageFragmentAdpter pageFragmentAdpter;
	private View inflate;
	private HashMap instance;

	public PageFive() {

	}
	private int page = 1;
	private boolean isLoadMore;
	private int total;

	public static PageFive newInstance() {
		return new PageFive();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		inflate = inflater.inflate(R.layout.fragment_page5, container, false);
		return inflate;
	}

	@Override
	public void initView() {
		mPullLoadMoreRecyclerView= inflate.findViewById(R.id.recycler_view5);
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
		// Status 3 is the only parameter that differs from PageFour, which sends 0.
		instance.put("status",3);
	}

	@Override
	public void setListener() {

	}

	private void MyOrder(HashMap instance) {
		ZHttpUtil.onCacheRequestget(getActivity(), "/api/UserOrder/myOrder",instance, new ZRequestListener() {
			@Override
			public void onSuccess(int statusCode, Object result) {
				// Ends the refresh or load-more indicator before parsing. It stops even when
				// parsing throws or code is not 1, and in those cases the list stays as it was.
				mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
				try {
					JSONObject jsonObject=new JSONObject(result.toString());
					int code = jsonObject.optInt("code", 0);
					if(code==1){
						JSONObject jsonObjectdata = jsonObject.optJSONObject("data");
						JSONArray jsonArray = jsonObjectdata.optJSONArray("data");
						// total drives onLoadMore: with 25, pages 2 and 3 are requested after page
						// 1, then it stops.
						total = jsonObjectdata.optInt("total");
						// An empty result replaces the list even during load-more, so old rows are
						// cleared.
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
				if (isLoadMore) page -= 1;
			}
		});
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

	@Override
	public void onRefresh() {
		page=1;
		isLoadMore=false;
		instance.put("page", page);
		MyOrder(instance);
	}

	@Override
	public void onLoadMore() {
		// total stays 0 until the first successful response, so an earlier load-more only shows the
		// toast.
		if (page * 10 >= total) {
			ZTools.toast(mCxt, "暂无更多数据");
			mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
		} else {
			// page is advanced before the request and stepped back in onFailure, so after a
			// failure the next load-more asks for the same page again.
			page += 1;
			isLoadMore=true;
			instance.put("page", page);
			MyOrder(instance);
		}
	}
}
