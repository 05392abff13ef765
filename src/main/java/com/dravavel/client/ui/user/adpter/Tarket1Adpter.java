/*
 * Displays tickets from a JSONArray as item_tiket rows showing name, price and a validity line
 * built from expiration_time. The status field decides the look: status 1 gets the blue background
 * with the used marker hidden, and any other status shows the marker on the tarket_back
 * background. Rows have no click handling, so the list is view-only. refreshData replaces the
 * array, and addAllData replaces it with ZTools.mergeSimpleJSONArray's result; both redraw all
 * rows.
 */
package com.dravavel.client.ui.user.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravavel.client.R;
import com.dravavel.client.data.http.ZTools;

import org.json.JSONArray;

public class Tarket1Adpter extends RecyclerView.Adapter<Tarket1Adpter.ViewHolder> {

    private Context mContext;
    private JSONArray mJsonArray;

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView text_name,money,text_date;
        private final RelativeLayout view;
        private final ImageView used;
        public ViewHolder(View view) {
            super(view);
            // The RelativeLayout with id view_item, not the row root, is the part whose background
            // changes.
            this.view = view.findViewById(R.id.view_item);
            money = view.findViewById(R.id.money);
            text_name = view.findViewById(R.id.text_name);
            text_date = view.findViewById(R.id.text_date);
            used = view.findViewById(R.id.used);
        }
    }

    public Tarket1Adpter(Context mContext) {
        this.mContext = mContext;
        mJsonArray = new JSONArray();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tiket, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.text_name.setText(mJsonArray.optJSONObject(position).optString("name"));
        holder.money.setText(mJsonArray.optJSONObject(position).optString("price"));
        holder.text_date.setText("有效期: " +mJsonArray.optJSONObject(position).optString("expiration_time"));


        // optInt gives 0 for a missing status, which lands in the else branch. Both branches set
        // the background and the marker visibility, since a recycled holder keeps whatever the
        // last bound ticket set.
        if(mJsonArray.optJSONObject(position).optInt("status")==1){
            holder.view.setBackgroundResource(R.color.btn_bg_blue);
            holder.used.setVisibility(View.GONE);
        }else{
            holder.used.setVisibility(View.VISIBLE);
            holder.view.setBackgroundResource(R.color.tarket_back);
        }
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
