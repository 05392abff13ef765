/*
 * Lists car-wash shops from /api/UserShop/carWashList in a pull-to-refresh, load-more list backed
 * by HomeAdpter, with search, sort and district filters. All filters live in one query map,
 * instance. onStart, the search box and button, the sort popup and the distance popup edit it and
 * call onRefresh, which requests page 1 and replaces the rows; onLoadMore raises page and appends.
 * The isLoadMore flag, set by those two, tells getCarWashList's response which to do, and the
 * response's total gates further loads. initView must set instance before onStart, and responses
 * need homeAdpter from initData.
 */
package com.dravavel.client.ui.main.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dravavel.client.R;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.base.BaseFragment;
import com.dravavel.client.ui.login.LoginActivity;
import com.dravavel.client.ui.main.adpter.HomeAdpter;
import com.dravavel.client.ui.main.adpter.RTAdpter;
import com.dravavel.client.ui.main.adpter.RlAdpter;
import com.dravavel.client.ui.order.fragemnt.PageFragmentAdpter;
import com.dravavel.client.ui.pop.DistancePop;
import com.dravavel.client.ui.pop.SortPop;
import com.dravavel.client.utils.ZSpUtil;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import razerdp.blur.PopupBlurOption;

public class Carfragment extends BaseFragment implements PullLoadMoreRecyclerView.PullLoadMoreListener {


    /**
     * Root of fragment_car; initView finds every child view in it.
     */
    private View inflate;
    private PullLoadMoreRecyclerView mPullLoadMoreRecyclerView;
    /**
     * Page last requested: onRefresh sets it to 1, onLoadMore raises it before each request and
     * onFailure lowers it again after a failed next page.
     */
    private  int page=1;

    private HomeAdpter homeAdpter;
    /**
     * True while the latest request is for a next page, so its rows are appended instead of
     * replacing the list.
     */
    private boolean isLoadMore;
    /**
     * Query parameters for carWashList: size, page, sort_type and, optionally, search and
     * district.
     */
    private HashMap instance;
    private LinearLayout sort;
    private EditText search;
    private ImageView search_img;
    private LinearLayout distance_select;

    private TextView bt1;
    private TextView bt2;
    /**
     * County and district adapters of the distance popup, made anew on each opening, so earlier
     * check marks are not kept.
     */
    private RlAdpter rlAdpter;
    private RTAdpter rTAdpter;
    private SortPop sortPop;

    private TextView text_sort;
    private TextView distance_text;
    /**
     * Row count the server reports for the current query; 0 until the first successful response.
     */
    private int total;
    private DistancePop distancePop;
    private RelativeLayout li;


    public static  Carfragment newInstance(){
        return new Carfragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view for the system to attach.
        inflate=inflater.inflate(R.layout.fragment_car,container,false);
        return inflate;
    }

    @Override
    public void initView() {
        sort=inflate.findViewById(R.id.sort);
        distance_select=inflate.findViewById(R.id.distance_select);
        mPullLoadMoreRecyclerView=inflate.findViewById(R.id.recycler_view);
        text_sort=inflate.findViewById(R.id.sort_text);
        distance_text=inflate.findViewById(R.id.distance_text);
        search_img=inflate.findViewById(R.id.search_img);
        search= inflate.findViewById(R.id.search);
        // Every later query edits this map in place instead of building a new one.
        instance = ZTools.getInstance();
        li=inflate.findViewById(R.id.li);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start resets the query to page 1, 10 per page and sort_type 1, which drops any
        // search or district filter, and replaces the rows.
        instance.clear();
        instance.put("size",10);
        instance.put("page",1);
        instance.put("sort_type",1);
        onRefresh();
    }

    @Override
    public void initData() {
        // Both popups are built once here and shown again on each tap.
        sortPop = new SortPop(getContext());
         distancePop = new DistancePop(mCxt);

        // The refresh spinner shows from the start and is stopped by setPullLoadMoreCompleted in
        // either request callback.
        mPullLoadMoreRecyclerView.setRefreshing(true);
        mPullLoadMoreRecyclerView.setFooterViewText("加载更多");
        mPullLoadMoreRecyclerView.setFooterViewTextColor(R.color.black);
        mPullLoadMoreRecyclerView.setColorSchemeResources(android.R.color.holo_red_dark, android.R.color.holo_blue_dark);
        mPullLoadMoreRecyclerView.setFooterViewBackgroundColor(R.color.btn_bg_blue);

        mPullLoadMoreRecyclerView.setLinearLayout();


        // Pulling down calls onRefresh, and reaching the footer calls onLoadMore on this fragment.
        mPullLoadMoreRecyclerView.setOnPullLoadMoreListener(this);

        homeAdpter = new HomeAdpter(getActivity());


        mPullLoadMoreRecyclerView.setAdapter(homeAdpter);

    }

    /**
     * Sends instance as the query parameters. On code 1 the rows come from data.data and the count
     * from data.total. For example, with a total of 25 and 10 rows per page, a first response
     * fills 10 rows, and a page 2 response with isLoadMore true brings the list to 20.
     */
    private void getCarWashList(HashMap instance) {

        ZHttpUtil.onCacheRequestget(getActivity(), "/api/UserShop/carWashList", instance, new ZRequestListener() {
            @Override
            public void onSuccess(int statusCode, Object result) {
                // Stops the spinner or footer first, whatever the outcome below.
                mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
                JSONObject resultJson;
                try {
                    resultJson = new JSONObject(result.toString());
                    int code = resultJson.optInt("code", 0);
                    String msg = resultJson.optString("msg", "获取数据错误");
                    if (code == 1) {
                        JSONArray jsonArray = resultJson.optJSONObject("data").optJSONArray("data");

                        // The server's total count: onLoadMore checks it to decide
                        // whether to fetch another page.
                        total = resultJson.optJSONObject("data").optInt("total");
                        if(total==0){
                            ZTools.toast(mCxt,R.string.emtey);
                            // An empty result still replaces the rows, so rows from an earlier
                            // query do not stay under the toast.
                            homeAdpter.refreshData(jsonArray);
                        }else {
                            // isLoadMore was set by onRefresh or onLoadMore just before this
                            // request.
                            if (isLoadMore){
                                homeAdpter.addAllData(jsonArray);
                            }else {
                                homeAdpter.refreshData(jsonArray);

                            }
                        }

                    }else{
                        // Any code other than 1 shows msg, or its fallback text, and leaves the
                        // rows unchanged.
                        ZTools.toast(mCxt, msg);
                    }
                } catch (JSONException e1) {
                    // A body that does not parse as JSON is only logged, and the list keeps its
                    // rows.
                    e1.printStackTrace();
                }

            }


            @Override
            public void onFailure() {
                // Any request failure is handled as an expired login. Confirming clears the stored
                // TOKEN, opens login and finishes the activity. Cancelling leaves the screen
                // unchanged. A failed next page is asked for again on the next pull.
                mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
                if (isLoadMore) page--;
                new MaterialDialog.Builder(mCxt)
                        .title("需要重新登录")
                        .content("你的登录信息已经失效")
                        .iconRes(R.mipmap.icon_app)
                        .positiveText("同意")
                        .negativeText("取消")
                        .onAny(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                if(which==DialogAction.POSITIVE){
                                    ZSpUtil.putString(mCxt,"TOKEN","");
                                    LoginActivity.newInstance(mCxt);
                                    getActivity().finish();
                                }else if(which== DialogAction.NEGATIVE){
                                }
                            }
                        }).show();

            }
        });
    }

    @Override
    public void setListener() {
        // Taps on these three views go to onClick below.
        sort.setOnClickListener(this);
        search_img.setOnClickListener(this);
        distance_select.setOnClickListener(this);

        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The keyboard's search action comes without a KeyEvent.
                if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                        || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Unlike the search button, this path sends the keyword even when it is empty,
                    // and it rebuilds the query from scratch, dropping the sort choice and
                    // district.
                    String keyword = search.getText().toString().trim();
                    instance.clear();
                    instance.put("size",10);
                    instance.put("page",1);
                    instance.put("sort_type",1);
                    instance.put("search",keyword);
                    onRefresh();
                } else {
                    // Other editor actions are left to the default handling.
                    return false;
                }

                // Returning true marks the search action as handled.
                return true;
            }
        });

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.sort:
                showSortPop();
                break;
            case R.id.search_img:
                String keyword = search.getText().toString().trim();
                // An empty keyword only shows a toast and sends no request.
                if(TextUtils.isEmpty(keyword)){
                    ZTools.toasts(mCxt,"你的搜索为空");
                }else {
                    // A search starts a fresh query: sort_type goes back to 1 and any district is
                    // removed.
                    instance.clear();
                    instance.put("size",10);
                    instance.put("page",1);
                    instance.put("sort_type",1);
                    instance.put("search",keyword);
                    onRefresh();
                }


                break;
            case R.id.distance_select:
                showDisSort();
                break;
        }
    }

    private void showDisSort() {
        // The popup is anchored at distance_select and blurs only part of the screen. Its views
        // are looked up after it is shown, and the county list is fetched on every opening.
        distancePop.setBlurOption(new PopupBlurOption().setFullScreen(false)).showPopupWindow(distance_select);

        bt1 = distancePop.findViewById(R.id.bt1);
        bt2 = distancePop.findViewById(R.id.bt2);
        RecyclerView countyList =  distancePop.findViewById(R.id.recycler_view1);
        RecyclerView districtList = distancePop.findViewById(R.id.recycler_view2);
         rlAdpter = new RlAdpter(mCxt);
         rTAdpter = new RTAdpter(mCxt);
        countyList.setAdapter(rlAdpter);
         districtList.setAdapter(rTAdpter);


        // The county request takes no parameters; tapping a county loads its districts into the
        // second list.
        ZHttpUtil.onNoCacheRequestGET(getActivity(), "/api/UserShop/getCounty",null, new ZRequestListener() {
            @Override
            public void onSuccess(int statusCode, Object result) {
                JSONObject finalJson;
                try {
                    finalJson = new JSONObject(result.toString());
                    int code = finalJson.optInt("code",0);
                    String msg = finalJson.optString("msg","获取数据错误");

                    if(code==1) {
                        // An empty list leaves the county adapter empty and shows a toast.
                        if (finalJson.optJSONArray("data").length() != 0) {
                            rlAdpter.refreshData(finalJson.optJSONArray("data"));
                            rlAdpter.setOnItemClickListener(new PageFragmentAdpter.OnItemClickListener() {
                                @Override
                                public void onClick(int position) {
                                    // The county name is read from the same response array at the
                                    // tapped position.
                                    getDistrict(finalJson.optJSONArray("data").optString(position));

                                }
                            });

                        } else {
                            ZTools.toast(mCxt, "没有数据");
                        }

                    }else {
                        ZTools.toast(mCxt, msg);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
            // A failed request leaves the new county list empty, with no message.
            @Override
            public void onFailure() {
            }
        });

        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bt1 clears every filter: only size and page go back in, so no sort_type, search
                // or district is sent. text_sort and distance_text are set to fixed texts.
                instance.clear();
                instance.put("size", 10);
                instance.put("page", 1);

                onRefresh();
                text_sort.setText("距离最近");

                distance_text.setText("位置选择");


                // Closes the popup after the request has been sent.
                distancePop.dismiss();
            }
        });


        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bt2 sends instance as it stands, including any district chosen below, from
                // page 1.
                onRefresh();
                distancePop.dismiss();

            }
        });

    }

    /**
     * Loads the districts of one county into rTAdpter. Choosing a district only records it; the
     * list of shops changes when bt2 sends the query.
     */
    private void getDistrict(String county) {

        HashMap<String, Object> params = new HashMap<>();
        params.put("county",county);
        ZHttpUtil.onNoCacheRequestGET(getActivity(), "/api/UserShop//getDistrict",params, new ZRequestListener() {
            @Override
            public void onSuccess(int statusCode, Object result) {
                JSONObject finalJson;
                try {
                    finalJson = new JSONObject(result.toString());
                    int code = finalJson.optInt("code",0);
                    String msg = finalJson.optString("msg","获取数据错误");

                    if(code==1) {
                        if (finalJson.optJSONArray("data").length() != 0) {
                            // Each county tap replaces the district list and clears its check
                            // marks.
                            rTAdpter.refreshData(finalJson.optJSONArray("data"));
                            rTAdpter.setOnItemClickListener(new PageFragmentAdpter.OnItemClickListener() {
                                @Override
                                public void onClick(int position) {

                                    // A new district choice overwrites the previous one in
                                    // instance and on the label; no request is sent here.
                                    instance.put("district",finalJson.optJSONArray("data").optString(position));
                                    distance_text.setText(finalJson.optJSONArray("data").optString(position));
                                }
                            });

                        } else {
                            ZTools.toast(mCxt, "没有数据");
                        }

                    }else {
                        ZTools.toast(mCxt, msg);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            // A failed request leaves the district list as it was, with no message.
            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Opens the sort popup over the full screen. Inside this method the local sort ImageView hides
     * the sort field, which is the LinearLayout that anchors the popup.
     */
    private void showSortPop() {
        sortPop.setBlurOption(new PopupBlurOption().setFullScreen(true)).showPopupWindow(sort);

        LinearLayout distance = sortPop.findViewById(R.id.l1);
        LinearLayout score = sortPop.findViewById(R.id.l2);
        ImageView sort = sortPop.findViewById(R.id.sort);
        ImageView sort1 = sortPop.findViewById(R.id.sort1);


        // The two options share the popup's check icons: sort marks distance order and sort1 marks
        // score order.
        distance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Changing the order keeps any search or district already in instance and restarts
                // from page 1.
                instance.put("sort_type", 1);
                instance.put("page", 1);
                sort1.setVisibility(View.GONE);
                sort.setVisibility(View.VISIBLE);
                text_sort.setText("距离最近");
                onRefresh();

            }
        });


        score.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sort_type 2 asks for score order; search and district stay as they are.
                instance.put("sort_type", 2);
                instance.put("page", 1);

                sort1.setVisibility(View.VISIBLE);
                sort.setVisibility(View.GONE);
                text_sort.setText("评分最高");

                onRefresh();


            }
        });


    }

    @Override
    public void onRefresh() {
        // Resetting page and isLoadMore before the request makes its response replace the rows
        // rather than append to them.
        page = 1;
        isLoadMore=false;
        instance.put("page", page);
        getCarWashList(instance);

    }

    @Override
    public void onLoadMore() {
        // Example: a total of 8 shows the toast; a total of 25
        // requests page 2, then 3, and shows the toast once all 25 rows are shown.
        if(homeAdpter.getItemCount()>=total){
            ZTools.toast(mCxt, "暂无更多数据");
            // No request is made, so the footer is closed here.
            mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
        }else {

            // page goes up before it is sent, so after a refresh the first load-more asks for page
            // 2.
            instance.put("page", ++page);
            isLoadMore=true;
            getCarWashList(instance);
            // The footer is closed right away, and the response closes it again when it arrives.
            mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
        }


    }
}
