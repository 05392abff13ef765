/*
 * Screen that shows the user agreement. It sets its layout, a titled bar with a back arrow and the
 * status bar. initData has nothing to load.
 */
package com.dravavel.client.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dravavel.client.R;
import com.dravavel.client.ui.base.BaseActivity;

/*
 * 用户协议(文字在 R.string.xieyi)*/

public class XieyiActivity extends BaseActivity {

    public static void newInstance(Context context) {
        context.startActivity(new Intent(context, XieyiActivity.class));
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_xieyi);
    }

    @Override
    protected void initView() {
        setcontentTitle("用户协议");
        setleftback();
        setStatusBar();
    }

    @Override
    protected void initData() {
    }
}
