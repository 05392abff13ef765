/*
 * Screen that shows the car wash list. It sets its layout, a titled bar with a back arrow and the
 * status bar, then places a new Carfragment into car_frame. Each time initData runs, it adds a
 * fresh fragment rather than replacing one.
 */
package com.dravavel.client.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dravavel.client.R;
import com.dravavel.client.ui.base.BaseActivity;
import com.dravavel.client.ui.main.fragment.Carfragment;

/*
 * 洗车店列表(首页搜索进入)*/

public class CarActivity extends BaseActivity {

    public static void newInstance(Context context) {
        context.startActivity(new Intent(context, CarActivity.class));
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_car);
    }

    @Override
    protected void initView() {
        setcontentTitle("洗车店");
        setleftback();
        setStatusBar();
    }

    @Override
    protected void initData() {
        getSupportFragmentManager().beginTransaction().add(R.id.car_frame, Carfragment.newInstance()).commit();
    }
}
