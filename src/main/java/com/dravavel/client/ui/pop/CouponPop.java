/*
 * A popup window that shows the coupon_item layout, which the constructor inflates with
 * createPopupById and sets as its content.
 */
package com.dravavel.client.ui.pop;

import android.content.Context;
import android.view.View;

import com.dravavel.client.R;

import razerdp.basepopup.BasePopupWindow;

public class CouponPop extends BasePopupWindow {
    public CouponPop(Context context) {
        super(context);
        setContentView(onCreateContentView());
    }

    public View onCreateContentView() {
        return createPopupById(R.layout.coupon_item);
    }

}
