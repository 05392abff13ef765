/*
 * Location picker that reports back to its caller. Search opens MapSerachActivity with request
 * code 1. A valid reply stores the coordinates and city, sets picked and shows the place name in
 * place of the saved city. Confirm returns the stored values only once picked is set; before that
 * it shows a toast asking the user to search.
 */
package com.dravavel.client.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dravavel.client.R;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.base.BaseActivity;
import com.dravavel.client.ui.main.fragment.MapSerachActivity;
import com.dravavel.client.utils.ZSpUtil;

/*
 * 选择位置: 搜索地点(MapSerachActivity 返回 55), 确定后以 88 返回 lon、lat、city*/

public class MapActivity extends BaseActivity {

    private TextView address, search;
    private Button confirm;
    private double lat, lon;
    private String city;
    /**
     * Set only in onActivityResult and never cleared, so a later invalid reply keeps the earlier
     * pick.
     */
    private boolean picked;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_map);
    }

    @Override
    protected void initView() {
        setcontentTitle("选择位置");
        setleftback();
        setStatusBar();
        address = findViewById(R.id.map_address);
        search = findViewById(R.id.map_search);
        confirm = findViewById(R.id.map_confirm);
    }

    @Override
    protected void initData() {
        // Shows the city saved under CITY, or "无" when none is saved.
        address.setText("当前位置: " + ZSpUtil.getString(this, "CITY", "无"));
        search.setOnClickListener(this);
        confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base class gets each click before the cases below.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.map_search:
                startActivityForResult(new Intent(this, MapSerachActivity.class), 1);
                break;
            case R.id.map_confirm:
                if (!picked) {
                    ZTools.toast(mCxt, "请先搜索选择位置");
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("lon", lon);
                    intent.putExtra("lat", lat);
                    intent.putExtra("city", city);
                    setResult(88, intent);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requires request code 1, result code 55 and non-null data. A cancelled search or any
        // other reply leaves the fields as they were.
        if (requestCode == 1 && resultCode == 55 && data != null) {
            // Missing coordinate extras default to 0, so a reply without them yields 0, 0.
            lat = data.getDoubleExtra("lat", 0);
            lon = data.getDoubleExtra("lon", 0);
            city = data.getStringExtra("city");
            picked = true;
            address.setText(data.getStringExtra("name"));
        }
    }
}
