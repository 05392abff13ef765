/*
 * Shows one order's details. The id passed to newInstance is sent as order_id to
 * "/api/UserOrder/detail" through ZHttpUtil.onCacheRequestget, and the JSON reply fills the views.
 * initView binds the views and takes the parameter map from ZTools.getInstance(); initData clears
 * that map, puts order_id in it and starts the request, so initView has to run first. Only a reply
 * with code 1 changes the screen.
 */
package com.dravavel.client.ui.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavel.client.R;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.base.BaseActivity;
import com.dravavel.client.utils.ZImgUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity {

    private TextView order_no,order_status,car_text,order_date,order_money,card_money,card_money1,morder_date,pay_date,aftertime;
    private Button bt2,bt3;
    private ImageView img;
    /**
     * Parameter map from ZTools.getInstance(); initData clears it so that order_id is the only
     * entry sent.
     */
    private HashMap instance;
    /**
     * The id is read back in initData and sent as order_id.
     */
    public static void newInstance(Context context, String id) {
        Intent intent = new Intent(context, OrderDetailActivity.class);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }
    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_detail);
    }

    @Override
    protected void initView() {
        setcontentTitle("订单详情");
        setleftback();
        setStatusBar();
        order_no=findViewById(R.id.order_no);
        order_status=findViewById(R.id.order_status);
        car_text=findViewById(R.id.car_text);
        order_date=findViewById(R.id.order_date);
        order_money=findViewById(R.id.order_money);
        card_money=findViewById(R.id.card_money);
        card_money1=findViewById(R.id.card_money1);
        morder_date=findViewById(R.id.morder_date);
        pay_date=findViewById(R.id.pay_date);
        img=findViewById(R.id.car_img);
        aftertime=findViewById(R.id.after_sales_time);
        instance = ZTools.getInstance();

    }

    @Override
    protected void initData() {
        instance.clear();
        instance.put("order_id", getIntent().getStringExtra("id"));
        getDetail(instance);
    }

    /**
     * The listener writes straight into the views bound in initView.
     */
    private void getDetail(Map instance) {

        ZHttpUtil.onCacheRequestget(this, "/api/UserOrder/detail", instance, new ZRequestListener() {
            @Override
            public void onSuccess(int statusCode, Object result) {
                try {
                    // The string form of result is parsed as JSON. A parse error only prints the
                    // stack trace and leaves the views unchanged.
                    JSONObject json = new JSONObject(result.toString());

                    int code = json.optInt("code", 0);
                    String msg = json.optString("msg", "获取数据错误");
                    // Any other code leaves every view as laid out.
                    if (code == 1) {

                        JSONObject data = json.optJSONObject("data");
                        // For example a service_duration of 30 shows "服务时间:30分钟".
                        order_date.setText("服务时间:"+data.optString("service_duration")+"分钟");
                        car_text.setText(data.optString("meal_name"));
                        order_money.setText("￥"+data.optString("total_price"));
                        card_money.setText("￥"+data.optString("coupon_price"));
                        card_money1.setText("￥"+data.optString("actual_payment"));
                        order_no.setText(data.optString("order_no"));
                        // A JSON null comes back from optString as the text "null", so it is shown
                        // as empty instead.
                        aftertime.setText("null".equals(data.optString("after_sales_time"))?"":data.optString("after_sales_time"));
                        ZImgUtil.imageLoader(mCxt, data.optString("meal_img"), img);
                        morder_date.setText(data.optString("create_time"));
                        // Status 1 (unpaid) hides the pay date. Statuses 2 to 6 show pay_time,
                        // with 4 meaning refunding, 5 refunded and 6 cancelled. Any other value
                        // leaves the status text and the pay date unchanged.
                        if (data.optInt("status")==1){
                            pay_date.setVisibility(View.GONE);
                            order_status.setText("待支付");
                        }else if (data.optInt("status")==2){
                            pay_date.setText(data.optString("pay_time"));
                            order_status.setText("服务中");
                        }else if (data.optInt("status")==3){
                            pay_date.setText(data.optString("pay_time"));
                            order_status.setText("已完成");
                        }else if (data.optInt("status")==4){
                            pay_date.setText(data.optString("pay_time"));
                            order_status.setText("退款中");
                        }else if (data.optInt("status")==6){
                            pay_date.setText(data.optString("pay_time"));
                            order_status.setText("已取消");
                        }
                        else if (data.optInt("status")==5){
                            pay_date.setText(data.optString("pay_time"));
                            order_status.setText("已退款");
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A failed request leaves the screen as laid out, with no message.
            @Override
            public void onFailure() {

            }
        });

    }
}
