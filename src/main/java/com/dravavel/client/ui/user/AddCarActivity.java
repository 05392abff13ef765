/*
 * Manages the user's saved cars. It lists them from /api/User/myCar, deletes one through
 * /api/User/delCar after a confirm dialog, and adds one from three text fields through
 * /api/User/addCar. BaseActivity's hooks set the layout, find the views, then register the add
 * button and load the list. One instance map carries the parameters of every request and is
 * cleared before each is filled. After an add succeeds, the adapter's data is emptied and getcar
 * runs again, because getcar appends what it receives to the rows already held.
 */
package com.dravavel.client.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dravavel.client.R;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.base.BaseActivity;
import com.dravavel.client.ui.user.adpter.CarAdpter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCarActivity extends BaseActivity {
    private Button add;
    private CarAdpter carAdpter;
    private EditText car_no, car_no1, car_num;
    /**
     * Shared by getcar, the delete call and addCar. Each clears it first, so parameters from an
     * earlier request do not carry into the next.
     */
    private HashMap instance;
    private RecyclerView recyclerView;

    public static void newInstance(Context context) {
        Intent intent = new Intent(context, AddCarActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_car);
    }

    @Override
    protected void initView() {
        setcontentTitle("车辆信息");
        setStatusBar();
        setleftback();
        recyclerView = findViewById(R.id.recycler_view);
        // Attached to recyclerView only once a myCar response succeeds, so the list stays empty
        // until then.
        carAdpter = new CarAdpter();
        car_no = findViewById(R.id.car_no);
        car_num = findViewById(R.id.car_num);
        car_no1 = findViewById(R.id.car_no1);
        add = findViewById(R.id.addcar);
        instance = ZTools.getInstance();
    }

    @Override
    protected void initData() {
        // The add button reports to this activity's onClick, which first calls BaseActivity's
        // onClick and then handles R.id.addcar.
        add.setOnClickListener(this);
        getcar();
    }

    private void getcar() {
        // myCar is requested with no parameters.
        instance.clear();
        ZHttpUtil.onCacheRequestget(this, "/api/User/myCar", instance, new ZRequestListener() {
            @Override
            public void onSuccess(int statusCode, Object result) {
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    int code = jsonObject.optInt("code", 0);
                    String msg = jsonObject.optString("msg", "获取数据错误");
                    if (code == 1) {
                        JSONArray jsonArray = jsonObject.optJSONArray("data");
                        // Rows are appended to whatever the adapter already holds, so a reload
                        // without clearing first would list every car twice.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            carAdpter.addData(jsonArray.optJSONObject(i));
                        }
                        // The adapter, the child-click id and the listener are set up again on
                        // each successful load. Registering del makes taps on that child view
                        // reach the listener below.
                        recyclerView.setAdapter(carAdpter);
                        carAdpter.addChildClickViewIds(R.id.del);
                        carAdpter.setOnItemChildClickListener(new OnItemChildClickListener() {
                            @Override
                            public void onItemChildClick(@NonNull BaseQuickAdapter baseQuickAdapter, @NonNull View view, int position) {
                                new MaterialDialog
                                        .Builder(mCxt)
                                        .title("确认删除?")    //设置标题
                                        .content("你是否要删除?")    //设置对话框内容
                                        .iconRes(R.mipmap.icon_app)
                                        .positiveText("同意")    //确定
                                        .negativeText("取消")
                                        .onAny(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                // Only the positive button sends the delete. The
                                                // negative branch and any other action leave the
                                                // list as it is.
                                                if (which == DialogAction.POSITIVE) {
                                                    instance.clear();
                                                    // the adapter list shrinks on deletion, so read the id from it rather than from the original array
                                                    instance.put("id", carAdpter.getData().get(position).optString("id"));
                                                    ZHttpUtil.onNoCacheRequestGET(AddCarActivity.this, "/api/User/delCar", instance, new ZRequestListener() {
                                                        @Override
                                                        public void onSuccess(int statusCode, Object result) {
                                                            try {
                                                                JSONObject jsonObject = new JSONObject(result.toString());
                                                                int code = jsonObject.optInt("code", 0);
                                                                String msg = jsonObject.optString("msg", "获取数据错误");
                                                                // On success the row is removed locally instead of
                                                                // reloading. Example: with 3 cars, deleting position
                                                                // 1 leaves 2, and the car that was at position 2
                                                                // moves to 1.
                                                                if (code == 1) {
                                                                    ZTools.toast(mCxt, "删除成功");
                                                                    carAdpter.getData().remove(position);
                                                                    carAdpter.notifyDataSetChanged();
                                                                } else {
                                                                    ZTools.toast(mCxt, msg);
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                        // A failed delete request shows no message, and the
                                                        // row stays.
                                                        @Override
                                                        public void onFailure() {

                                                        }
                                                    });
                                                } else if (which == DialogAction.NEGATIVE) {

                                                }

                                            }
                                        })
                                        .show();
                            }
                        });
                    } else {
                        // A code other than 1 shows the server's msg, or the default text if none
                        // came back.
                        ZTools.toast(mCxt, msg);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {

            }
        });

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.addcar:
                // car_no holds the brand, car_no1 the model and car_num the plate. Each is
                // trimmed, so spaces alone count as empty.
                String brand = car_no.getText().toString().trim();
                String car_number = car_num.getText().toString().trim();
                String model = car_no1.getText().toString().trim();
                // Brand is checked first, then model. The plate is not checked and may be sent as
                // an empty string.
                if (brand.isEmpty()) {
                    ZTools.toasts(this, "汽车品牌不能为空");
                    return;
                } else if (model.isEmpty()) {
                    ZTools.toasts(this, "汽车型号不能为空");
                    return;
                } else {
                    instance.clear();
                    instance.put("brand", brand);
                    instance.put("car_number", car_number);
                    instance.put("model", model);
                    addCar(instance);
                }
                break;
            default:
                break;
        }

    }


    @Override
    protected void onStop() {
        super.onStop();

    }

    private void addCar(HashMap instance) {
        // The form is sent as request parameters through the same helper that getcar uses.
        ZHttpUtil.onCacheRequestget(this, "/api/User/addCar", instance, new ZRequestListener() {
            @Override
            public void onSuccess(int statusCode, Object result) {
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    int code = jsonObject.optInt("code", 0);
                    String msg = jsonObject.optString("msg", "获取数据错误");
                    if (code == 1) {
                        ZTools.toasts(mCxt, "添加成功");
                        // The fields are emptied only after the server accepts the car, so a
                        // rejected entry stays for editing.
                        car_no.setText("");
                        car_no1.setText("");
                        car_num.setText("");
                        // Emptied before getcar because getcar appends. Without this, every
                        // existing car would show twice after the reload.
                        carAdpter.getData().clear();
                        getcar();
                    } else {
                        ZTools.toast(mCxt, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {

            }
        });
    }
}
