/*
 * Binds a JSONArray of shop objects to item_car rows, one row per array element. Each bind reads
 * name, contact_number, address, distance, score, comment_num and door_photo from the element at
 * that position, and a tap opens ShopDetailActivity with that element's id. The array starts
 * empty. refreshData swaps in a new array and addAllData merges another page into it through
 * ZTools.mergeSimpleJSONArray; both then redraw every row.
 */
package com.dravavel.client.ui.main.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravavel.client.R;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.shop.ShopDetailActivity;
import com.dravavel.client.utils.ZImgUtil;

import org.json.JSONArray;

public class HomeAdpter extends RecyclerView.Adapter<HomeAdpter.ViewHolder> {
    private Context mContext;
    private JSONArray mJsonArray;

    public HomeAdpter(Context context) {
        this.mContext = context;
        mJsonArray = new JSONArray();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_car, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // Missing text fields show a single space rather than an empty string; each key gives its
        // own fallback.
        holder.car_name.setText(mJsonArray.optJSONObject(position).optString("name", " "));
        holder.phone.setText(mJsonArray.optJSONObject(position).optString("contact_number", " "));
        holder.loction.setText(mJsonArray.optJSONObject(position).optString("address", " "));
        // The unit is appended after the fallback, so a distance of 3.2 shows 3.2km and a missing
        // one shows a space followed by km.
        holder.distance.setText(mJsonArray.optJSONObject(position).optString("distance", " ")+"km");
        // score and comment_num have no fallback, so a missing key reads as an empty string and
        // only the two literal suffixes remain.
        holder.comm.setText(mJsonArray.optJSONObject(position).optString("score")+"分."+mJsonArray.optJSONObject(position).optString("comment_num")+"条评论");
        // The same car_de image serves as both placeholder and error image while door_photo loads
        // into the car view.
        ZImgUtil.imageLoader(mContext,mJsonArray.optJSONObject(position).optString("door_photo"),R.mipmap.car_de,R.mipmap.car_de,holder.car);
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the value captured at bind time, and the id is read from the array
                // as it stands when the tap happens.
                ShopDetailActivity.newInstance(mContext,mJsonArray.optJSONObject(position).optString("id"));
            }
        });

    }

    @Override
    public int getItemCount() {
        // An empty array gives no rows.
        return mJsonArray.length();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView car;
        private final TextView car_name;
        private final TextView phone;
        private final TextView loction;
        private final TextView distance;
        private final View item;
        private final TextView comm;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            car = itemView.findViewById(R.id.car);
             car_name = itemView.findViewById(R.id.car_name);
             phone = itemView.findViewById(R.id.phone);
             loction = itemView.findViewById(R.id.loction);
             distance = itemView.findViewById(R.id.distance);
             comm = itemView.findViewById(R.id.conment);
             item=itemView;
        }
    }

    /**
     * Keeps the caller's array itself, not a copy, so later changes to it show on the next bind.
     */
    public void refreshData(JSONArray jsonArray){
        mJsonArray=jsonArray;
        notifyDataSetChanged();
    }
    public void addAllData(JSONArray jsonArray){
        mJsonArray= ZTools.mergeSimpleJSONArray(mJsonArray,jsonArray);
        notifyDataSetChanged();
    }
}
