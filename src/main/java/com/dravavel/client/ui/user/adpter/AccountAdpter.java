/*
 * Shows account transaction records from a JSONArray in a RecyclerView, one account_detail row per
 * JSON object. Each row gets a type label, a signed amount, a creation time and a balance, all
 * read from the object at that position. refreshData swaps in a new array, and addAllData replaces
 * the array with what ZTools.mergeSimpleJSONArray returns for the current and new arrays; both
 * then redraw every row.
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

import org.json.JSONArray;

public class AccountAdpter extends RecyclerView.Adapter<AccountAdpter.ViewHolder> {

    private Context mContext;
    /**
     * Starts empty, so getItemCount is 0 before any data arrives; after refreshData it is the
     * caller's own array, not a copy.
     */
    private JSONArray mJsonArray;

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView price,date,type,price2;
        public ViewHolder(View view) {
            super(view);
            type = view.findViewById(R.id.status);
            date = view.findViewById(R.id.date);
            price = view.findViewById(R.id.price);
            price2 = view.findViewById(R.id.price2);
        }
    }

    public AccountAdpter(Context mContext) {
        this.mContext = mContext;
        mJsonArray = new JSONArray();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.account_detail, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // optInt yields 0 when "type" is absent, so such records fall to the last branch; e.g.
        // type 2 with money "30" shows "-30", while type 1 or any other value gets a plus sign.
        if(mJsonArray.optJSONObject(position).optInt("type")==1){
            holder.type.setText("充值");
            holder.price.setText("+"+mJsonArray.optJSONObject(position).optString("money"));
        }else if(mJsonArray.optJSONObject(position).optInt("type")==2){
            holder.type.setText("洗车");
            holder.price.setText("-"+mJsonArray.optJSONObject(position).optString("money"));
        }else{
            holder.type.setText("退款");
            holder.price.setText("+"+mJsonArray.optJSONObject(position).optString("money"));
        }
        holder.date.setText(mJsonArray.optJSONObject(position).optString("create_time"));
        holder.price2.setText(mJsonArray.optJSONObject(position).optString("balance"));
    }

    @Override
    public int getItemCount() {
        return mJsonArray.length();
    }

    public void refreshData(JSONArray jsonArray) {
        mJsonArray=jsonArray;
        notifyDataSetChanged();
    }
    public void addAllData(JSONArray jsonArray) {
        mJsonArray = ZTools.mergeSimpleJSONArray(mJsonArray, jsonArray);
        notifyDataSetChanged();
    }
}
