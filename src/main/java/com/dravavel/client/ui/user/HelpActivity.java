/*
 * Help screen. It sets up a vertical list with HelpAdpter, then requests the help entries with the
 * shared parameter map emptied. On code 1 it hands the data objects to the adapter; any other code
 * shows the server message as a toast. A parse error is only logged and a failed request does
 * nothing, so the list stays empty in both cases.
 */
package com.dravavel.client.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravavel.client.R;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.base.BaseActivity;
import com.dravavel.client.ui.user.adpter.HelpAdpter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 帮助中心*/

public class HelpActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private HelpAdpter helpAdpter;
    /**
     * The process-wide map from ZTools, which other screens also fill, so it is cleared before
     * this request.
     */
    private HashMap instance;

    public static void newInstance(Context context) {
        context.startActivity(new Intent(context, HelpActivity.class));
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_help);
    }

    @Override
    protected void initView() {
        setcontentTitle("帮助中心");
        setleftback();
        setStatusBar();
        recyclerView = findViewById(R.id.recycler_view);
        instance = ZTools.getInstance();
    }

    @Override
    protected void initData() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        helpAdpter = new HelpAdpter();
        recyclerView.setAdapter(helpAdpter);
        // Clearing leaves no parameters from other screens, so the request carries none.
        instance.clear();
        ZHttpUtil.onCacheRequestget(this, "/api/Common/help", instance, new ZRequestListener() {
            @Override
            public void onSuccess(int statusCode, Object response) {
                try {
                    JSONObject obj = new JSONObject(response.toString());
                    // A missing code reads as 0 and is handled as an error, showing msg or its
                    // fallback text.
                    int code = obj.optInt("code", 0);
                    String msg = obj.optString("msg", "获取数据错误");
                    if (code == 1) {
                        JSONArray data = obj.optJSONArray("data");
                        List<JSONObject> list = new ArrayList<>();
                        // A null data array yields an empty list, which still goes to the adapter.
                        // An item that is not an object is added as null.
                        for (int i = 0; data != null && i < data.length(); i++) {
                            list.add(data.optJSONObject(i));
                        }
                        helpAdpter.setList(list);
                    } else {
                        ZTools.toast(mCxt, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A failed request leaves the list as it is, without any message.
            @Override
            public void onFailure() {

            }
        });
    }
}
