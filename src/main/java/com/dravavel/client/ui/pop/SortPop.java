/*
 * A popup window that shows the sort_pop layout, which the constructor inflates with
 * createPopupById and sets as its content.
 */
package com.dravavel.client.ui.pop;

import android.content.Context;
import android.view.View;

import com.dravavel.client.R;

import razerdp.basepopup.BasePopupWindow;

public class SortPop extends BasePopupWindow {
    public SortPop(Context context) {
        super(context);
        setContentView(onCreateContentView());
    }

    public View onCreateContentView() {
        return createPopupById(R.layout.sort_pop);
    }

}
