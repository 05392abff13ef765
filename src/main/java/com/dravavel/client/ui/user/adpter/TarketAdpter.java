/*
 * Lets the user pick a ticket from a JSONArray shown as item_tiket rows with name, price and
 * validity text. Tickets whose status is 1 are drawn blue with the used marker hidden and are
 * clickable. A click posts a sticky EventTarket carrying that ticket's price, name, use_type and
 * id on the default EventBus, then finishes the hosting screen. Other tickets show the used marker
 * on the tarket_back background. refreshData replaces the array, and addAllData replaces it with
 * ZTools.mergeSimpleJSONArray's result; both redraw all rows.
 */
package com.dravavel.client.ui.user.adpter;

import android.app.Activity;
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
import com.dravavel.client.utils.EventTarket;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

public class TarketAdpter extends RecyclerView.Adapter<TarketAdpter.ViewHolder> {

    private Context mContext;
    /**
     * Read again at click time, so a click sends the values found at that index in whatever array
     * is held when the tap happens.
     */
    private JSONArray mJsonArray;

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView text_name,money,text_date;
        private final RelativeLayout view;
        private final ImageView used;
        public ViewHolder(View view) {
            super(view);
            this.view = view.findViewById(R.id.view_item);
            money = view.findViewById(R.id.money);
            text_name = view.findViewById(R.id.text_name);
            text_date = view.findViewById(R.id.text_date);
            used = view.findViewById(R.id.used);
        }
    }

    public TarketAdpter(Context mContext) {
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


            // A missing status gives 0 from optInt, so that ticket is treated as not selectable.
            if(mJsonArray.optJSONObject(position).optInt("status")==1){
                holder.view.setBackgroundResource(R.color.btn_bg_blue);
                holder.used.setVisibility(View.GONE);
                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The Context passed to the constructor must be an Activity, since the
                        // handler casts it to close that screen after posting.
                        EventTarket eventTarket = new EventTarket();
                        eventTarket.setPrice(mJsonArray.optJSONObject(position).optString("price"));
                        eventTarket.setName(mJsonArray.optJSONObject(position).optString("name"));
                        eventTarket.setUse_type(mJsonArray.optJSONObject(position).optInt("use_type"));
                        eventTarket.setId(mJsonArray.optJSONObject(position).optString("id"));
                        // postSticky keeps the event on the bus, so a subscriber that registers
                        // after this screen closes still receives the chosen ticket.
                        EventBus.getDefault().postSticky(eventTarket);
                        ((Activity)mContext).finish();
                    }
                });

            }else{
                holder.used.setVisibility(View.VISIBLE);
                holder.view.setBackgroundResource(R.color.tarket_back);
                // recycled views must not keep the click handler of a usable ticket
                holder.view.setOnClickListener(null);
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
