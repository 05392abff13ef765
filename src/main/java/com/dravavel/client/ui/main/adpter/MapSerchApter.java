/*
 * Shows a list of plain strings, one per item_search row. BaseQuickAdapter calls convert for each
 * item, which writes the string into R.id.address.
 */
package com.dravavel.client.ui.main.adpter;

import com.dravavel.client.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

public class MapSerchApter extends BaseQuickAdapter<String, BaseViewHolder> {
    public MapSerchApter() {
        super(R.layout.item_search);
    }

    @Override
    protected void convert(BaseViewHolder helper, String  item) {

        helper.setText(R.id.address,item);
    }
}
