/*
 * Shows a finished order's details and lets the user submit a star rating with a text review.
 * initData fetches /api/UserOrder/detail with the "id" extra as order_id and fills the labels and
 * image. The submit click posts the comment and rounded score to /api/UserOrder/evaluate and
 * closes the screen on success. Both requests reuse one parameter map, which is cleared before
 * each.
 */
package com.dravavel.client.ui.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dravavel.client.R;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.base.BaseActivity;
import com.dravavel.client.utils.ZImgUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ConmentActivity extends BaseActivity {
private TextView car_text,order_date,order_money,card_money,card_money1;
    private ImageView img;
    private RatingBar ratingBar;
    private EditText editText;
    private Button summit;
    private HashMap instance;
    public static void newInstance(Context context,String id) {
        Intent in = new Intent(context, ConmentActivity.class);
        in.putExtra("id",id);
        context.startActivity(in);
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_conment);
    }

    @Override
    protected void initView() {
        setcontentTitle("评价");
        setleftback();
        setStatusBar();
        car_text=findViewById(R.id.order_name);
        order_date=findViewById(R.id.order_date);
        order_money=findViewById(R.id.price);
        card_money=findViewById(R.id.money);
        card_money1=findViewById(R.id.total);
        img=findViewById(R.id.img_car);
        ratingBar=findViewById(R.id.starbar);
        editText=findViewById(R.id.content);
        summit=findViewById(R.id.submit);
        instance=ZTools.getInstance();
        // The rating starts at five stars, so a user who only types a comment submits a score of
        // 5.
        ratingBar.setRating(5);
    }

    @Override
    protected void initData() {
        summit.setOnClickListener(this);
        instance.clear();
        instance.put("order_id",getIntent().getStringExtra("id"));
        // This request uses the cached GET variant. Non-1 codes toast the server msg, and JSON
        // errors are only logged.
        ZHttpUtil.onCacheRequestget(this, "/api/UserOrder/detail", instance, new ZRequestListener() {
            @Override
            public void onSuccess(int statusCode, Object result) {
                try {
                    JSONObject json = new JSONObject(result.toString());
                    int code = json.optInt("code", 0);
                    String msg = json.optString("msg", "获取数据错误");
                    if (code == 1) {
                        JSONObject object = json.optJSONObject("data");
                        // service_duration is shown as a number of minutes.
                        order_date.setText("服务时间:"+object.optString("service_duration")+"分钟");
                        car_text.setText(object.optString("meal_name"));
                        order_money.setText("￥"+object.optString("total_price"));
                        card_money.setText("￥"+object.optString("coupon_price"));
                        card_money1.setText("￥"+object.optString("actual_payment"));
                        ZImgUtil.imageLoader(mCxt,object.optString("meal_img"),img);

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

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId()==R.id.submit){
         String comment=editText.getText().toString();
            // An empty comment is rejected with a toast before any request is built.
            if (TextUtils.isEmpty(comment)){
                ZTools.toasts(mCxt,"评价内容不能为空");
                return;
            }
            instance.clear();
            instance.put("order_id",getIntent().getStringExtra("id"));
            instance.put("comment",comment);
            // The float rating is rounded to a whole-number score, so 3.5 stars is sent as 4.
            instance.put("score",Math.round(ratingBar.getRating()) );
            ZHttpUtil.onNoCacheRequestPost(this, "/api/UserOrder/evaluate", instance, new ZRequestListener() {
                @Override
                public void onSuccess(int statusCode, Object result) {
                    try {
                        JSONObject json = new JSONObject(result.toString());
                        int code = json.optInt("code", 0);
                        String msg = json.optString("msg", "获取数据错误");
                        if (code == 1) {
                            ZTools.toast(mCxt, "评价成功");
                            // The screen closes only on code 1. On other codes the server msg is
                            // shown and the user can resubmit.
                            finish();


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
}
