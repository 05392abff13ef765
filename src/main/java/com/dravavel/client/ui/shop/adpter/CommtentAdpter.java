/*
 * Feeds a RecyclerView with review rows taken from a JSONArray of objects, one row per array
 * entry. Each row shows nickname, create_time and comment as text, score on a RatingBar and avatar
 * as an image loaded through ZImgUtil. The list starts empty. refreshData swaps in a new array,
 * while addAllData combines the current array with another through ZTools.mergeSimpleJSONArray,
 * and both then redraw every row with notifyDataSetChanged.
 */
package com.dravavel.client.ui.shop.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravavel.client.R;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.utils.ZImgUtil;

import org.json.JSONArray;

public class CommtentAdpter extends RecyclerView.Adapter<CommtentAdpter.ViewHolder> {

    private Context mContext;
    /**
     * Starts as an empty array, so getItemCount is 0 until data arrives.
     */
    private JSONArray mJsonArray;

    public CommtentAdpter(Context context) {
        mContext = context;
        mJsonArray = new JSONArray();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        private final ImageView item_head;
        private final TextView item_name,item_content,item_time;
        private final RatingBar ratingBar;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            item_head=itemView.findViewById(R.id.item_head);
            item_name=itemView.findViewById(R.id.item_name);
            item_content=itemView.findViewById(R.id.item_content);
            item_time=itemView.findViewById(R.id.item_time);
            ratingBar=itemView.findViewById(R.id.rating);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Every field is read with an opt method, so a missing key shows an empty string or a zero
        // rating instead of throwing.
        holder.item_name.setText(mJsonArray.optJSONObject(position).optString("nickname"));
        holder.item_time.setText(mJsonArray.optJSONObject(position).optString("create_time"));
        holder.item_content.setText(mJsonArray.optJSONObject(position).optString("comment"));
        // optInt truncates a fractional score, so a score of 4.5 shows as 4 stars.
        holder.ratingBar.setRating(mJsonArray.optJSONObject(position).optInt("score"));
        ZImgUtil.imageLoader(mContext,mJsonArray.optJSONObject(position).optString("avatar"),holder.item_head);
    }

    @Override
    public int getItemCount() {
        return mJsonArray.length();
    }

    /**
     * Stores the caller's array itself, so later changes the caller makes to that array show up on
     * the next bind.
     */
    public void refreshData(JSONArray jsonArray) {
        mJsonArray = jsonArray;
        notifyDataSetChanged();
    }

    /**
     * Reassigns mJsonArray to the result the merge helper returns, then rebinds every row.
     */
    public void addAllData(JSONArray jsonArray) {
        mJsonArray =  ZTools.mergeSimpleJSONArray(mJsonArray, jsonArray);
        notifyDataSetChanged();
    }
}
