/*
 * Lists system messages from a JSONArray in a RecyclerView, inflating system_item for each row and
 * filling title, order number, creation time and content from the object at the row's position.
 * refreshData replaces the array, and addAllData replaces it with ZTools.mergeSimpleJSONArray's
 * result for the old and new arrays; each call redraws all rows.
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

public class SystemAdpter extends RecyclerView.Adapter<SystemAdpter.ViewHolder> {

    private Context mContext;
    /**
     * Empty until data is supplied, so the list shows no rows; the row count is always this
     * array's length.
     */
    private JSONArray mJsonArray;

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView title,content,order_time,order_no;
        public ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            order_no = view.findViewById(R.id.order_no);
            content = view.findViewById(R.id.content);
            order_time = view.findViewById(R.id.order_time);
        }
    }

    public SystemAdpter(Context mContext) {
        this.mContext = mContext;
        mJsonArray = new JSONArray();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.system_item, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Each field is read with optString, so a missing key leaves its view blank rather than
        // keeping text from the recycled row.
        holder.title.setText(mJsonArray.optJSONObject(position).optString("title"));
        holder.order_no.setText(mJsonArray.optJSONObject(position).optString("order_no"));
        holder.order_time.setText(mJsonArray.optJSONObject(position).optString("create_time"));
        holder.content.setText(mJsonArray.optJSONObject(position).optString("content"));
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
