/*
 * Binds a list of order JSON objects to rows of item_order_my and turns taps on the row buttons
 * into new screens or server calls. onBindViewHolder reads each order's status to choose which of
 * the eight buttons show and which status text appears, fills the text and image fields, and tags
 * every button with the row position. The adapter is the click handler for all buttons: onClick
 * reads the tag back, and for delete, cancel, end-service and cancel-refund it asks for
 * confirmation first, then sends order_id in the map held in instance. Callers fill the list
 * through refreshData and addAllData, and delete and cancel remove the order from it on a success
 * code.
 */
package com.dravavel.client.ui.order.fragemnt;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dravavel.client.R;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.order.ConmentActivity;
import com.dravavel.client.ui.order.OrderDetailActivity;
import com.dravavel.client.ui.user.RefundActivity;
import com.dravavel.client.utils.ZImgUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing View.OnClickListener lets one onClick serve every button in every row, told apart
 * by view id and by the position stored in the tag.
 */
public class PageFragmentAdpter extends RecyclerView.Adapter<PageFragmentAdpter.ViewHolder>
        implements View.OnClickListener {
    /**
     * Orders shown, one JSONObject per row. It starts empty, so getItemCount is 0 until data
     * arrives, and it is then replaced by refreshData, merged by addAllData or trimmed by
     * removeOrder.
     */
    private JSONArray mJsonArray;

    /**
     * Receives the position when bt4 is tapped; bt4 is shown only while this is set.
     */
    private OnItemClickListener listener;
    private Context mContext;
    /**
     * Request parameter map for the four confirmed server calls. It is set from
     * ZTools.getInstance() in each ViewHolder constructor, so it exists once a holder has been
     * created, and each call clears it before putting order_id.
     */
    private HashMap instance;

    public PageFragmentAdpter(Context mContext) {
        this.mContext = mContext;
        mJsonArray = new JSONArray();
    }

    @Override
    public PageFragmentAdpter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself; the parent is
        // passed only so the layout parameters of the root are applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_my, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PageFragmentAdpter.ViewHolder holder, final int position) {


        // bt4 appears only for status 1 and only when a listener is set, which keeps the listener
        // call in onClick from being reached without one.
        holder.bt4.setVisibility(mJsonArray.optJSONObject(position).optInt("status") == 1 && listener != null ? View.VISIBLE : View.GONE);
        // Each branch sets every button it does not use to GONE because holders are recycled and
        // would otherwise keep the visibility of the row bound before. Status 1 shows bt5
        // (cancel); 2 shows bt6 (details) and bt7 (end service); 3 shows bt1 (delete), bt2
        // (refund) and maybe bt3 (comment); 4 shows bt8 (cancel refund); 5 and 6 show only bt1.
        if (mJsonArray.optJSONObject(position).optInt("status") == 1) {
            //待支付 取消订单
            holder.bt1.setVisibility(View.GONE);
            holder.bt2.setVisibility(View.GONE);
            holder.bt3.setVisibility(View.GONE);
            holder.bt6.setVisibility(View.GONE);
            holder.bt7.setVisibility(View.GONE);
            holder.bt8.setVisibility(View.GONE);
            holder.bt5.setVisibility(View.VISIBLE);
            holder.status_order.setText("待支付");
        } else if (mJsonArray.optJSONObject(position).optInt("status") == 2) {
            //服务中 详情 结束服务
            holder.bt1.setVisibility(View.GONE);
            holder.bt2.setVisibility(View.GONE);
            holder.bt3.setVisibility(View.GONE);
            holder.bt5.setVisibility(View.GONE);
            holder.bt8.setVisibility(View.GONE);
            holder.bt6.setVisibility(View.VISIBLE);
            holder.bt7.setVisibility(View.VISIBLE);
            holder.status_order.setText("服务中");

        } else if (mJsonArray.optJSONObject(position).optInt("status") == 3) {
            //完成 删除 退款 评论
            holder.bt5.setVisibility(View.GONE);
            holder.bt6.setVisibility(View.GONE);
            holder.bt7.setVisibility(View.GONE);
            holder.bt8.setVisibility(View.GONE);
            holder.bt1.setVisibility(View.VISIBLE);
            holder.bt2.setVisibility(View.VISIBLE);
            // optInt returns 0 when is_evaluate is missing, so the comment button then stays
            // hidden; only the value 1 shows it.
            if (mJsonArray.optJSONObject(position).optInt("is_evaluate") == 1) {
                holder.bt3.setVisibility(View.VISIBLE);
            } else {
                holder.bt3.setVisibility(View.GONE);
            }
            holder.status_order.setText("已完成");
        } else if (mJsonArray.optJSONObject(position).optInt("status") == 4) {
            //退款中 取消退款
            holder.bt1.setVisibility(View.GONE);
            holder.bt2.setVisibility(View.GONE);
            holder.bt3.setVisibility(View.GONE);
            holder.bt5.setVisibility(View.GONE);
            holder.bt6.setVisibility(View.GONE);
            holder.bt7.setVisibility(View.GONE);
            holder.bt8.setVisibility(View.VISIBLE);
            holder.status_order.setText("退款中");
        } else if (mJsonArray.optJSONObject(position).optInt("status") == 6) {
            //已取消 删除
            holder.bt2.setVisibility(View.GONE);
            holder.bt3.setVisibility(View.GONE);
            holder.bt5.setVisibility(View.GONE);
            holder.bt6.setVisibility(View.GONE);
            holder.bt7.setVisibility(View.GONE);
            holder.bt8.setVisibility(View.GONE);
            holder.bt1.setVisibility(View.VISIBLE);
            holder.status_order.setText("已取消");
        } else if (mJsonArray.optJSONObject(position).optInt("status") == 5) {
            //退款 删除
            holder.bt2.setVisibility(View.GONE);
            holder.bt3.setVisibility(View.GONE);
            holder.bt5.setVisibility(View.GONE);
            holder.bt6.setVisibility(View.GONE);
            holder.bt7.setVisibility(View.GONE);
            holder.bt8.setVisibility(View.GONE);
            holder.bt1.setVisibility(View.VISIBLE);
            holder.status_order.setText("已退款");
        }


        holder.name.setText(mJsonArray.optJSONObject(position).optString("m_name"));
        holder.car_text.setText(mJsonArray.optJSONObject(position).optString("meal_name"));
        // The duration is shown as given by the server with a minutes suffix; a missing key gives
        // an empty string, so only the suffix appears.
        holder.order_date.setText(mJsonArray.optJSONObject(position).optString("service_duration") + "分钟");
        // The three amounts are prefixed with the yuan sign; optString yields "" for a missing
        // key, leaving the sign alone on screen.
        holder.order_money.setText("¥" + mJsonArray.optJSONObject(position).optString("total_price"));
        holder.order_discounts.setText("¥" + mJsonArray.optJSONObject(position).optString("coupon_price"));
        holder.order_count.setText("¥" + mJsonArray.optJSONObject(position).optString("actual_payment"));
        // The meal image URL goes through ZImgUtil into the row's ImageView, using the adapter's
        // context.
        ZImgUtil.imageLoader(
                mContext,
                mJsonArray.optJSONObject(position).optString("meal_img"), holder.img);


        // All buttons share this adapter as their listener; onClick picks the action from the
        // button's view id.
        holder.bt1.setOnClickListener(this);
        holder.bt4.setOnClickListener(this);
        holder.bt2.setOnClickListener(this);
        holder.bt3.setOnClickListener(this);
        holder.bt5.setOnClickListener(this);
        holder.bt6.setOnClickListener(this);
        holder.bt7.setOnClickListener(this);
        holder.bt8.setOnClickListener(this);


        // The tag carries the position at bind time; onClick casts it back to int to index
        // mJsonArray, so every button that can be tapped must be tagged here.
        holder.bt1.setTag(position);
        holder.bt4.setTag(position);
        holder.bt2.setTag(position);
        holder.bt3.setTag(position);
        holder.bt5.setTag(position);
        holder.bt6.setTag(position);
        holder.bt7.setTag(position);
        holder.bt8.setTag(position);

        // A new listener is made on each bind so it captures this row's position; tapping the row
        // outside the buttons opens the order details for its id.
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderDetailActivity.newInstance(mContext, mJsonArray.optJSONObject(position).optString("id"));
            }
        });


    }

    @Override
    public int getItemCount() {
        // One row per element of mJsonArray.
        return mJsonArray.length();
    }

    @Override
    public void onClick(View v) {
        // The tag is an Integer set in onBindViewHolder and unboxed here; every view that reaches
        // this method is one of the tagged buttons.
        final int  position = (int) v.getTag();
        switch (v.getId()) {
            case R.id.bt1:
                // Delete confirmation. The reply removes the row by the order id sent, as the
                // tapped position may have moved by then.
                new MaterialDialog.Builder(mContext)
                        .title("确认删除?")
                        .content("你是否要删除订单?")
                        .iconRes(R.mipmap.icon_app)
                        .positiveText("同意")
                        .negativeText("取消")
                        .onAny(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                if (which == DialogAction.POSITIVE)
                                {
                                    // Clearing first means the request carries only order_id, with
                                    // no keys left over from an earlier call on the same map.
                                    instance.clear();
                                    final String id = mJsonArray.optJSONObject(position).optString("id");
                                    instance.put("order_id",id);
                                    // mContext is cast to Activity here, so the adapter must be
                                    // constructed with an Activity context or this call throws
                                    // ClassCastException.
                                    ZHttpUtil.onNoCacheRequestGET((Activity) mContext, "/api/UserOrder/del", instance, new ZRequestListener() {
                                        @Override
                                        public void onSuccess(int statusCode, Object result) {
                                            try {

                                                JSONObject json = new JSONObject(result.toString());
                                                // A missing code reads as 0 and is handled as a
                                                // failure; a missing msg falls back to the default
                                                // text shown in the toast.
                                                int code = json.optInt("code", 0);
                                                String msg = json.optString("msg", "获取数据错误");

                                                if (code == 1) {
                                                    ZTools.toast(mContext, "删除成功");
                                                    // The row with that id is removed from the backing
                                                    // array, then the whole list is rebound so later
                                                    // rows get new tags.
                                                    removeOrder(id);
                                                    notifyDataSetChanged();
                                                } else {
                                                    ZTools.toast(mContext, msg);
                                                }
                                            } catch (JSONException e) {
                                                // A reply that is not valid JSON is only printed,
                                                // with no toast and no change to the list.
                                                e.printStackTrace();
                                            }
                                        }

                                        // A failed request leaves the list unchanged and shows
                                        // nothing to the user.
                                        @Override
                                        public void onFailure() {

                                        }
                                    });
                                }else if ( which == DialogAction.NEGATIVE)
                                {

                                }
                            }
                        })
                        .show();
                break;
            case R.id.bt4:
                // Hands the row position to the listener; bt4 is visible only for unpaid orders
                // (status 1) with a listener set.
                listener.onClick(position);
                break;
            case R.id.bt2:
                // Opens the refund screen for this row's order id.
                RefundActivity.newInstance(mContext, mJsonArray.optJSONObject(position).optString("id"));
                break;
            case R.id.bt3:
                // Opens the comment screen for this row's order id.
                ConmentActivity.newInstance(mContext, mJsonArray.optJSONObject(position).optString("id"));
                break;
            case R.id.bt5:
                new MaterialDialog.Builder(mContext)
                        .title("确认取消?")
                        .content("你是否要取消订单?")
                        .iconRes(R.mipmap.icon_app)
                        .positiveText("同意")
                        .negativeText("取消")
                        .onAny(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                if (which == DialogAction.POSITIVE)
                                {
                                    // Same request shape as delete: a cleared map with only
                                    // order_id, sent to the cancel endpoint.
                                    instance.clear();
                                    final String id = mJsonArray.optJSONObject(position).optString("id");
                                    instance.put("order_id",id);
                                    ZHttpUtil.onNoCacheRequestGET((Activity) mContext, "/api/UserOrder/cancel", instance, new ZRequestListener() {
                                        @Override
                                        public void onSuccess(int statusCode, Object result) {
                                            try {

                                                JSONObject json = new JSONObject(result.toString());
                                                int code = json.optInt("code", 0);
                                                String msg = json.optString("msg", "获取数据错误");

                                                if (code == 1) {
                                                    ZTools.toast(mContext, "取消成功");
                                                    // The row with the id sent is removed, wherever
                                                    // it stands in the array by now.
                                                    removeOrder(id);
                                                    notifyDataSetChanged();
                                                } else {
                                                    ZTools.toast(mContext, msg);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onFailure() {

                                        }
                                    });
                                }else if ( which == DialogAction.NEGATIVE)
                                {

                                }
                            }
                        })
                        .show();
                break;
            case R.id.bt6:
                // Opens the same details screen as a tap on the row itself.
                OrderDetailActivity.newInstance(mContext, mJsonArray.optJSONObject(position).optString("id"));
                break;
            case R.id.bt7:
                new MaterialDialog.Builder(mContext)
                        .title("确认结束服务?")
                        .content("你是否要结束服务?")
                        .iconRes(R.mipmap.icon_app)
                        .positiveText("同意")
                        .negativeText("取消")
                        .onAny(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                if (which == DialogAction.POSITIVE)
                                {
                                    instance.clear();
                                    // The order id is read from the position when the user
                                    // confirms.
                                    instance.put("order_id",mJsonArray.optJSONObject(position).optString("id"));
                                    ZHttpUtil.onNoCacheRequestGET((Activity) mContext, "/api/UserOrder/complete", instance, new ZRequestListener() {
                                        @Override
                                        public void onSuccess(int statusCode, Object result) {
                                            try {

                                                JSONObject json = new JSONObject(result.toString());
                                                int code = json.optInt("code", 0);
                                                String msg = json.optString("msg", "获取数据错误");

                                                if (code == 1) {
                                                    // Success only shows a toast; mJsonArray is not
                                                    // changed, so the row keeps its status and buttons
                                                    // until the list is loaded again, for example by
                                                    // PageOne.onStart.
                                                    ZTools.toast(mContext, "服务结束");
                                                } else {
                                                    ZTools.toast(mContext, msg);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onFailure() {

                                        }
                                    });
                                }else if ( which == DialogAction.NEGATIVE)
                                {

                                }
                            }
                        })
                        .show();
                break;
            case R.id.bt8:
                new MaterialDialog.Builder(mContext)
                        .title("确认取消退款?")
                        .content("你是否要取消退款?")
                        .iconRes(R.mipmap.icon_app)
                        .positiveText("同意")
                        .negativeText("取消")
                        .onAny(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                if (which == DialogAction.POSITIVE)
                                {
                                    instance.clear();
                                    instance.put("order_id",mJsonArray.optJSONObject(position).optString("id"));
                                    ZHttpUtil.onNoCacheRequestGET((Activity) mContext, "/api/UserOrder/cancelRefund", instance, new ZRequestListener() {
                                        @Override
                                        public void onSuccess(int statusCode, Object result) {
                                            try {

                                                JSONObject json = new JSONObject(result.toString());
                                                int code = json.optInt("code", 0);
                                                String msg = json.optString("msg", "获取数据错误");

                                                if (code == 1) {
                                                    // As with ending a service, success only shows a
                                                    // toast and the row keeps its refund-pending status
                                                    // until the data is reloaded.
                                                    ZTools.toast(mContext, "取消成功");
                                                } else {
                                                    ZTools.toast(mContext, msg);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onFailure() {

                                        }
                                    });
                                }else if ( which == DialogAction.NEGATIVE)
                                {

                                }
                            }
                        })
                        .show();
                break;
        }
    }


    /**
     * The listener is read on every bind to decide whether bt4 shows, so setting it before data
     * arrives makes the first bind show bt4 for status 1.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }


    /**
     * The adapter keeps the caller's array itself, so later removals by removeOrder change that
     * array too; the whole list is rebound.
     */
    public void refreshData(JSONArray mJsonArray) {
        this.mJsonArray = mJsonArray;
        notifyDataSetChanged();
    }

    /**
     * Returns null when the position is out of range or the element is not an object, as
     * optJSONObject does.
     */
    public JSONObject getItem(int position) {
        return mJsonArray.optJSONObject(position);
    }

    /** Removes the row of that order id, wherever it stands in the list by now. */
    private void removeOrder(String id) {
        // Walking from the end means a removal shifts only entries already checked, and every
        // entry with the id goes. For ids [a, b, a] removing a: i=2 removes, giving [a, b]; i=1
        // keeps b; i=0 removes, giving [b].
        for (int i = mJsonArray.length() - 1; i >= 0; i--)
            if (mJsonArray.optJSONObject(i).optString("id").equals(id)) mJsonArray.remove(i);
    }

    public void addAllData(JSONArray mJsonArray) {
        // The current array and the new page are combined by ZTools.mergeSimpleJSONArray and the
        // result replaces mJsonArray before the list is rebound.
        this.mJsonArray = ZTools.mergeSimpleJSONArray(this.mJsonArray, mJsonArray);
        notifyDataSetChanged();
    }

    /**
     * A non-static inner class, so its constructor can assign the adapter's instance field.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final View item;
        private final TextView name;
        private final TextView status_order;
        private final TextView car_text;
        private final TextView order_date;
        private final TextView order_money;
        private final TextView order_discounts;
        private final TextView order_count;
        private final ImageView img;
        private final Button bt1;
        private final Button bt2;
        private final Button bt3;
        private final Button bt4;
        private final Button bt5;
        private final Button bt6;
        private final Button bt7;
        private final Button bt8;

        public ViewHolder(View view) {
            super(view);
            item = view;
            // The order name field is found under the id car_hone.
            name = view.findViewById(R.id.car_hone);
            status_order = view.findViewById(R.id.status_order);
            car_text = view.findViewById(R.id.car_text);
            order_date = view.findViewById(R.id.order_date);
            order_money = view.findViewById(R.id.order_money);
            order_discounts = view.findViewById(R.id.order_discounts);
            order_count = view.findViewById(R.id.order_count);
            img= view.findViewById(R.id.car_img);

            bt1 = view.findViewById(R.id.bt1);
            bt2 = view.findViewById(R.id.bt2);
            bt3 = view.findViewById(R.id.bt3);
            bt4 = view.findViewById(R.id.bt4);
            bt5 = view.findViewById(R.id.bt5);
            bt6 = view.findViewById(R.id.bt6);
            bt7 = view.findViewById(R.id.bt7);
            bt8 = view.findViewById(R.id.bt8);
            // Every holder created reassigns the adapter's instance map to what
            // ZTools.getInstance() returns.
            instance = ZTools.getInstance();
        }
    }

    /**
     * Called with the row position when bt4 is tapped.
     */
    public interface OnItemClickListener {
        void onClick(int position);
    }
}
