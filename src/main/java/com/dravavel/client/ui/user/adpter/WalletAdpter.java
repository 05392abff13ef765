/*
 * Shows top-up options from a JSONArray as item_wallet rows, each with money and coupon_num texts,
 * and tracks one selected option. isClicks holds a selection flag per row: refreshData rebuilds it
 * all false, addAllData pads it to the new length, and onBindViewHolder reads it to mark the
 * selected row. A tap clears every flag, sets the tapped row's flag, redraws the list and calls
 * the registered listener.
 */
package com.dravavel.client.ui.user.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravavel.client.R;
import com.dravavel.client.data.http.ZTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class WalletAdpter extends RecyclerView.Adapter<WalletAdpter.ViewHolder> {

    private Context mContext;
    private JSONArray mJsonArray;
    /**
     * Indexed in step with mJsonArray; onBindViewHolder calls isClicks.get(position), so it needs
     * at least one entry per item.
     */
    private List<Boolean> isClicks;

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView money;
        private final TextView num;
        private final View view;
        public ViewHolder(View view) {
            super(view);
            this.view = view.findViewById(R.id.l1);
            money = view.findViewById(R.id.money);
            num = view.findViewById(R.id.coupon_num);
        }
    }

    public WalletAdpter(Context mContext) {
        this.mContext = mContext;
        mJsonArray = new JSONArray();
        isClicks = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_wallet, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.money.setText("充"+mJsonArray.optJSONObject(position).optString("money")+"元");
        holder.num.setText("送"+mJsonArray.optJSONObject(position).optString("coupon_num","")+"优惠券");

        // setSelected runs in both branches so that a recycled row drops the highlight of the row
        // it showed before.
        if (isClicks.get(position)) {
            holder.view.setSelected(true);
        } else {
            holder.view.setSelected(false);
        }
        // The handler is attached only when a listener exists at bind time; rows bound before
        // setOnItemClickListener get no handler until they are rebound.
        if (mOnItemClickListener != null) {
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // E.g. with three options and a tap on the second, the flags become false,
                    // true, false and the redraw leaves only that row selected.
                    for(int i=0;i<isClicks.size();i++){
                        isClicks.set(i,false);
                    }
                    isClicks.set(position,true);
                    notifyDataSetChanged();
                    mOnItemClickListener.onItemClick(holder.itemView, holder.getLayoutPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mJsonArray.length();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public void refreshData(JSONArray jsonArray) {
        mJsonArray=jsonArray;
        isClicks.clear();
        for(int i=0;i<jsonArray.length();i++){
            isClicks.add(false);
        }
        notifyDataSetChanged();
    }
    public void addAllData(JSONArray jsonArray) {
        mJsonArray = ZTools.mergeSimpleJSONArray(mJsonArray, jsonArray);
        // keep one selection flag per item
        while(isClicks.size()<mJsonArray.length()){
            isClicks.add(false);
        }
        notifyDataSetChanged();
    }
}
