/*
 * Single-choice list over a JSONArray of strings shown in item_select rows, with an image marker
 * visible only on the chosen row. A parallel isClicks list keeps one flag per item. refreshData
 * rebuilds it as all false. A tap clears every flag, sets the tapped one, redraws all rows and
 * passes the row's layout position to the listener given to setOnItemClickListener. refreshData
 * has to run before rows bind, because onBindViewHolder reads isClicks at the bound position.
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

public class RTAdpter extends RecyclerView.Adapter<RTAdpter.ViewHolder> {
    private Context mContext;
    private JSONArray mJsonArray;
    private PageFragmentAdpter.OnItemClickListener listener;
    private List<Boolean> isClicks;
    int carrt;

    public RTAdpter(Context context) {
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
        // INVISIBLE rather than GONE keeps the marker's space in the layout whether or not a row
        // is checked.
        if (isClicks.get(position)){
            holder.img.setVisibility(View.VISIBLE);
        }else {
            holder.img.setVisibility(View.INVISIBLE);
        }
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing every flag first keeps at most one row checked: for 3 items with the
                // second tapped, isClicks ends as false, true, false.
                for (int i = 0; i < isClicks.size(); i++) {

                    isClicks.set(i,false);

                }
                isClicks.set(position,true);
                notifyDataSetChanged();//刷新界面
                // The listener is called after the redraw is requested, with the holder's current
                // layout position rather than the bound one.
                listener.onClick(holder.getLayoutPosition());

            }
        });

        // optString reads each element as text, so numbers in the array show in their string form.
        holder.textView.setText(mJsonArray.optString(position));

    }


    @Override
    public int getItemCount() {
        return mJsonArray.length();
    }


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
        isClicks.clear();
        for (int i = 0; i < jsonArray.length(); i++) {
            isClicks.add(false);
        }
        notifyDataSetChanged();
    }

    public void getInt(int carrt){
        this.carrt=carrt;
    }
    // 创建OnItemClickListener接口
    public interface OnItemClickListener{
        void onClick(int position);
    }

    // 设置条目点击监听
    public void setOnItemClickListener(PageFragmentAdpter.OnItemClickListener listener) {
        this.listener = listener;
    }
}
