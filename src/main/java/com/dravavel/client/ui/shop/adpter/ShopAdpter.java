/*
 * Binds each entry of a JSONArray to an image and a name, and opens PicActivity with every entry's
 * image URL when an image is tapped. While mOpen is false, getItemCount shows at most the first
 * four entries; setOpen widens it to the whole array. Both setOpen and refreshData redraw
 * everything. getItemViewType labels positions by the same four-entry rule, while
 * onCreateViewHolder inflates item_shop whatever the type.
 */
package com.dravavel.client.ui.shop.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravavel.client.R;
import com.dravavel.client.ui.shop.PicActivity;
import com.dravavel.client.utils.ZImgUtil;

import org.json.JSONArray;

public class ShopAdpter extends RecyclerView.Adapter<ShopAdpter.ViewHolder> {

    private Context mContext;
    private JSONArray mJsonArray;
    /**
     * Collapsed by default, and it only changes the row count when the array has more than four
     * entries.
     */
    private boolean mOpen = false;
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_SEE_MORE = 1;
    private static final int TYPE_HIDE = 2;

    public ShopAdpter(Context context) {
        mContext = context;
        mJsonArray = new JSONArray();
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shop, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        private final ImageView img;
        private final TextView text;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                img=itemView.findViewById(R.id.car_img);
                text=itemView.findViewById(R.id.car_service);
            }
        }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Built for the whole array, not just the visible rows, so the viewer can page through
        // every image even while the list is capped. Example: with 6 entries collapsed, rows 0 to
        // 3 are shown but imageUrls holds 6 URLs.
        String[] imageUrls = new String[mJsonArray.length()];

        ZImgUtil.imageLoader(mContext,mJsonArray.optJSONObject(position).optString("image"),R.mipmap.car_de,R.mipmap.car_de,holder.img);
        holder.text.setText(mJsonArray.optJSONObject(position).optString("name"));
        for (int i = 0; i < mJsonArray.length(); i++) {
            imageUrls[i]=mJsonArray.optJSONObject(i).optString("image");
        }
        holder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the row index at bind time and doubles as the index into imageUrls,
                // so the viewer opens on the tapped picture.
                PicActivity.newInstance(mContext,position,imageUrls);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 6 entries collapsed, position 3 (the last visible row) gets TYPE_SEE_MORE.
        // With 4 or fewer entries, every row is TYPE_NORMAL.
        if (mJsonArray.length() <= 4) {
            return TYPE_NORMAL;
        }
        if (mOpen) {
            if (position == mJsonArray.length()){
                return TYPE_HIDE;
            }else{
                return TYPE_NORMAL;
            }
        }else {
            if (position == 3) {
                return TYPE_SEE_MORE;
            }else{
                return TYPE_NORMAL;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Example: 6 entries give 4 rows when collapsed and 6 when open, while 3 entries give 3
        // either way.
        if(mJsonArray==null||mJsonArray.length()==0){
            return 0;
        }
        if (mJsonArray.length() > 4) {
            if (mOpen) {
                return mJsonArray.length();
            }
            return 4;
        }
        return mJsonArray.length();
    }
    public void setOpen(boolean open){
        mOpen = open;
        notifyDataSetChanged();
    }
    public void refreshData(JSONArray jsonArray) {
        mJsonArray = jsonArray;
        notifyDataSetChanged();
    }
}
