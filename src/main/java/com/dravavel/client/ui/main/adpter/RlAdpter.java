/*
 * Single-choice list over a JSONArray of strings in item_select rows, marking the chosen row with
 * a visible image. isClicks holds one flag per element and is rebuilt by refreshData. A tap is
 * ignored until setOnItemClickListener has supplied a listener; after that, a tap clears all
 * flags, checks the tapped row, redraws and hands its layout position to the listener.
 * onBindViewHolder reads isClicks at each position, so refreshData must come before rows bind.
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
import com.dravavel.client.ui.order.fragemnt.PageFragmentAdpter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class RlAdpter extends RecyclerView.Adapter<RlAdpter.ViewHolder> {
    private Context mContext;
    private JSONArray mJsonArray;
    private PageFragmentAdpter.OnItemClickListener listener;
    private List<Boolean> isClicks;
    int carrt;

    public RlAdpter(Context context) {
        this.mContext = context;
        mJsonArray = new JSONArray();
        isClicks=new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // The marker is hidden with INVISIBLE, which keeps its space in the layout for unchecked
        // rows.
        if (isClicks.get(position)){
            holder.img.setVisibility(View.VISIBLE);
        }else {
            holder.img.setVisibility(View.INVISIBLE);
        }

        holder.textView.setText(mJsonArray.optString(position));
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener a tap changes nothing, not even the check mark.
                if (listener != null){
                    for (int i = 0; i < isClicks.size(); i++) {

                        isClicks.set(i,false);

                    }
                    // Only the tapped row stays checked: with 4 items and the last one tapped, the
                    // flags end as false, false, false, true.
                    isClicks.set(position,true);
                    notifyDataSetChanged();   //刷新界面
                    // The position passed out is getLayoutPosition(), read when the tap happens.
                    listener.onClick(holder.getLayoutPosition());
                }


            }
        });

    }


    @Override
    public int getItemCount() {
        return mJsonArray.length();
    }


    /**
     * Holds the row's text, its marker image and the root view that takes taps.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;
        private  final ImageView img;
        private  final View view;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text);
            img = itemView.findViewById(R.id.img);
            view=itemView;
        }
    }

    public void refreshData(JSONArray jsonArray) {
        mJsonArray = jsonArray;
        // One unchecked flag per item of the new array, so no earlier check carries over.
        isClicks.clear();
        for (int i = 0; i < jsonArray.length(); i++) {
            isClicks.add(false);
        }
        notifyDataSetChanged();
    }

    public void getInt(int carrt) {
        this.carrt = carrt;
    }

    public interface OnItemClickListener {
        void onClick(int position);
    }

    // 设置条目点击监听
    public void setOnItemClickListener(PageFragmentAdpter.OnItemClickListener listener) {
        this.listener = listener;
    }
}
