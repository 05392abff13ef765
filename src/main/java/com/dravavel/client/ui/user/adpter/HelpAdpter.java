/*
 * Binds each help entry JSON object to an item_help row, putting its name and description into two
 * text views; a missing field shows as an empty string through optString.
 */
package com.dravavel.client.ui.user.adpter;

import com.dravavel.client.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import org.json.JSONObject;

public class HelpAdpter extends BaseQuickAdapter<JSONObject, BaseViewHolder> {
    public HelpAdpter() {
        super(R.layout.item_help);
    }
    @Override
    protected void convert(BaseViewHolder helper, JSONObject item) {
        helper.setText(R.id.name,item.optString("name"));
        helper.setText(R.id.description,item.optString("description"));
    }
}
