/*
 * Binds each car JSON object to an item_addcar row, copying brand, model and car_number into three
 * text views; BaseQuickAdapter handles list storage, inflation and holder reuse.
 */
package com.dravavel.client.ui.user.adpter;

import com.dravavel.client.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import org.json.JSONObject;

public class CarAdpter extends BaseQuickAdapter<JSONObject, BaseViewHolder> {
    public CarAdpter() {
        super(R.layout.item_addcar);
    }
    @Override
    protected void convert(BaseViewHolder helper, JSONObject item) {
        helper.setText(R.id.car_no,item.optString("brand"));
        helper.setText(R.id.car_no1,item.optString("model"));
        helper.setText(R.id.car_num,item.optString("car_number"));
    }
}
