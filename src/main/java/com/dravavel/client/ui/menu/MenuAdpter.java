/*
 * Shows one row per JSON object in its array, with name, price and duration in minutes. Tapping a
 * row opens ConfirmOrderActivity with that row's id and time plus the stored code, then finishes
 * the host activity. refreshData replaces the array and sets the code, while addAllData merges a
 * new page onto the current array. Both redraw the whole list.
 */
package com.dravavel.client.ui.menu;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravavel.client.R;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.order.ConfirmOrderActivity;

import org.json.JSONArray;

public class MenuAdpter extends RecyclerView.Adapter<MenuAdpter.ViewHolder> {
    private Context mContext;
    private JSONArray mJsonArray;
    private String code;

    public MenuAdpter(Context mContext) {
        this.mContext = mContext;
        // Starting with an empty array means getItemCount returns 0 until the first data arrives.
        this.mJsonArray = new JSONArray();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.name.setText(mJsonArray.optJSONObject(position).optString("name"));
        holder.price.setText(mJsonArray.optJSONObject(position).optString("price"));
        // For example, a time of "30" is shown as 时长:30分钟.
        holder.time.setText("时长:"+mJsonArray.optJSONObject(position).optString("time") + "分钟");
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ConfirmOrderActivity.class);
                intent.putExtra("id",mJsonArray.optJSONObject(position).optString("id"));
                // code is set only by refreshData, so it stays null until the first refresh, and
                // addAllData keeps it unchanged.
                intent.putExtra("code",code);
                intent.putExtra("time",mJsonArray.optJSONObject(position).optString("time"));
                mContext.startActivity(intent);
                ((MenuActivity)mContext).finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mJsonArray.length();
    }

    //刷新数据
    public void refreshData(JSONArray jsonArray,String code) {
        // The given array is kept by reference and replaces the old one rather than being merged
        // with it.
        this.mJsonArray = jsonArray;
        this.code = code;
        notifyDataSetChanged();
    }

    //添加数据
    public void addAllData(JSONArray jsonArray) {
        // The merged array replaces the reference, and positions continue after the rows already
        // shown.
        mJsonArray = ZTools.mergeSimpleJSONArray(mJsonArray, jsonArray);
        notifyDataSetChanged();
    }
    public class ViewHolder extends RecyclerView.ViewHolder{
        private final TextView name;
        private final TextView price;
        private final TextView time;

        private final View view;
        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.menu_text);
            price = itemView.findViewById(R.id.menu_text1);
            time = itemView.findViewById(R.id.menu_time);
            view = itemView;
        }
    }
}
