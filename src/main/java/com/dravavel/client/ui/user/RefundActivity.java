/*
 * Lets a user apply for a refund on one order, whose id arrives as the "id" intent extra. initData
 * loads the order detail and fills the summary views. Tapping the tuiqian row fetches refund
 * reasons and shows them in a popup, and the choice sets reason_id. The add_img row opens a
 * one-image gallery picker whose result lands in imagePaths through onActivityResult. Submit needs
 * both a reason and an image: it uploads the image first, then posts the refund with the returned
 * image src. The instance map serves the detail, reason and refund requests and is cleared before
 * the last two, so each of those rebuilds its own parameters.
 */
package com.dravavel.client.ui.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravavel.client.R;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.base.BaseActivity;
import com.dravavel.client.ui.pop.SearchPop;
import com.dravavel.client.utils.GlideEngine;
import com.dravavel.client.utils.ZImgUtil;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.yanzhenjie.nohttp.FileBinary;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in fields that initView fills; the request callbacks and the reason popup
 * write reasons, reason_id and imagePaths, which the submit branch of onClick reads.
 */
public class RefundActivity extends BaseActivity {

    private TextView order_status;
    private TextView car_text;
    private TextView order_date;
    private TextView order_money;
    private TextView card_money;
    private TextView card_money1;
    private ImageView img;
    /**
     * Parameter map from ZTools.getInstance(), reused by the detail, reason and refund requests;
     * what it holds at any moment depends on which of those ran last.
     */
    private HashMap instance;
    private LinearLayout tui;
    private ImageView pickedImage;
    private SearchPop searchPop;
    private int REQUEST_CODE = 1;
    /**
     * Path of the picked image; it holds at most one entry, and submit stops with a toast while it
     * is empty.
     */
    private ArrayList<String> imagePaths;
    private TextView reasonText;
    private EditText remark;
    private TextView reason_total;
    private ImageView refund_to;
    private Button summit;
    private RelativeLayout add_img;
    /**
     * Reason objects from the last successful getRefundReason response, each read for its content
     * and id; null until that request succeeds with code 1.
     */
    private JSONArray reasons;
    /**
     * Starts as a single space so the trimmed check in submit treats it as no reason chosen; a
     * click on a popup item replaces it with that reason's id.
     */
    private String reason_id = " ";
    /**
     * Display texts of the reasons in the same order as reasons; the popup's adapter is built on
     * this list.
     */
    private ArrayList<String> reasonTexts;

    /**
     * Starts this screen for one order; the id is read back as the "id" extra both when loading
     * the details and when posting the refund.
     */
    public static void newInstance(Context context, String id) {
        Intent intent = new Intent(context, RefundActivity.class);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }


    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_refund);
    }

    @Override
    protected void initView() {
        setcontentTitle("申请退款");
        setleftback();
        setStatusBar();

        order_status = findViewById(R.id.order_status);
        car_text = findViewById(R.id.car_text);
        order_date = findViewById(R.id.order_date);
        order_money = findViewById(R.id.order_money);
        card_money = findViewById(R.id.card_money);
        card_money1 = findViewById(R.id.card_money1);
        img = findViewById(R.id.car_img);
        tui = findViewById(R.id.tuiqian);
        // Obtained here so that initData can put order_id into it before the detail request.
        instance = ZTools.getInstance();
        pickedImage = findViewById(R.id.img);
        reasonText = findViewById(R.id.refund_reason);
        remark = findViewById(R.id.et_remark);
        reason_total = findViewById(R.id.reason_total);
        refund_to = findViewById(R.id.refund_to);
        summit = findViewById(R.id.submit);
        add_img = findViewById(R.id.add_img);
        searchPop = new SearchPop(mCxt);
        imagePaths = new ArrayList<>();
        reasonTexts = new ArrayList<String>();
    }

    @Override
    protected void initData() {
        tui.setOnClickListener(this);
        summit.setOnClickListener(this);
        add_img.setOnClickListener(this);

        // order_id is the only parameter of the detail request; later clicks clear the map, so
        // submit puts order_id back itself.
        instance.put("order_id", getIntent().getStringExtra("id"));

        // Fills the order summary from the detail response; both refund amount texts show
        // actual_payment.
        ZHttpUtil.onCacheRequestget(this, "/api/UserOrder/detail", instance, new ZRequestListener() {
            @Override
            public void onSuccess(int statusCode, Object response) {
                try {
                    JSONObject obj = new JSONObject(response.toString());
                    int code = obj.optInt("code", 0);
                    String msg = obj.optString("msg", "获取数据错误");
                    // Only code 1 counts as success; any other code shows msg, or a fixed fallback
                    // text when the response has no msg.
                    if (code == 1) {
                        JSONObject data = obj.optJSONObject("data");

                        order_date.setText("服务时间:"+data.optString("service_duration")+"分钟");
                        car_text.setText(data.optString("meal_name"));
                        order_money.setText("￥"+data.optString("total_price"));
                        card_money.setText("￥"+data.optString("coupon_price"));
                        card_money1.setText("￥"+data.optString("actual_payment"));
                        reason_total.setText("￥"+data.optString("actual_payment"));
                        ZImgUtil.imageLoader(mCxt, data.optString("meal_img"), img);
                        // Status codes 1 to 6 each map to a label; any other code leaves
                        // order_status as the layout set it.
                        if (data.optInt("status") == 1){
                            order_status.setText("待支付");
                        }else if (data.optInt("status") == 2){
                            order_status.setText("服务中");
                        }else if (data.optInt("status") == 3){
                            order_status.setText("已完成");
                        }else if (data.optInt("status") == 4){
                            order_status.setText("退款中");
                        }else if (data.optInt("status") == 6){
                            order_status.setText("已取消");
                        }else if (data.optInt("status") == 5){
                            order_status.setText("已退款");
                        }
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
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns another result code and is ignored, so any earlier image stays.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PictureConfig.CHOOSE_REQUEST:
                    List<LocalMedia> localMedia = PictureSelector.obtainMultipleResult(data);
                    // The picker is limited to one item, so only the first result is read. Its
                    // path replaces an earlier pick, and submit uploads imagePaths.get(0).
                    imagePaths.clear();
                    imagePaths.add(localMedia.get(0).getPath());
                    pickedImage.setVisibility(View.VISIBLE);
                    ZImgUtil.imageLoader(mCxt, localMedia.get(0).getPath(), pickedImage);
                    break;
            }
        }
    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // Opens the gallery for images only, at most one; the choice comes back through
            // onActivityResult under CHOOSE_REQUEST.
            case R.id.add_img:

                PictureSelector.create(this)
                        .openGallery(PictureMimeType.ofImage())
                        .imageEngine(GlideEngine.createGlideEngine())
                        .maxSelectNum(1)
                        .forResult(PictureConfig.CHOOSE_REQUEST);
                break;
            // Clears the map so the reason request goes out with no parameters; the popup opens
            // only when the returned list is not empty.
            case R.id.tuiqian:
                instance.clear();
                ZHttpUtil.onNoCacheRequestGET(this, "/api/UserOrder/getRefundReason", instance, new ZRequestListener() {
                    @Override
                    public void onSuccess(int statusCode, Object response) {
                        try {
                            JSONObject obj = new JSONObject(response.toString());
                            int code = obj.optInt("code", 0);
                            String msg = obj.optString("msg", "获取数据错误");
                            if (code == 1) {
                                reasons = obj.optJSONArray("data");
                                // An empty list only shows a toast; no popup opens and reason_id
                                // keeps its value.
                                if (reasons.length() == 0){
                                    ZTools.toast(mCxt,"数据为空");
                                }else {
                                    // Emptied first so tapping again does not duplicate the
                                    // entries. They are added in array order, so position i in the
                                    // popup matches reasons entry i.
                                    reasonTexts.clear();
                                    for (int i = 0;i<reasons.length();i++){
                                        reasonTexts.add(i,reasons.getJSONObject(i).optString("content"));
                                    }
                                    Log.i("list",reasonTexts.toString());
                                    showlistpopwindow(reasonTexts);
                                }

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
                break;
            // Checks run in order, a chosen reason and then a picked image; the first that fails
            // shows a toast and returns before any request is made.
            case R.id.submit:
                instance.clear();
                String remark_msg = remark.getText().toString();
                if (TextUtils.isEmpty(reason_id.trim())){
                    ZTools.toasts(mCxt,"退款原因不能为空");
                    return;
                }else if (imagePaths.size() == 0){
                    ZTools.toasts(mCxt,"图片不能为空");
                    return;
                }else {
                    // The remark is optional and is put into the map now, before the upload, so it
                    // is still there when the refund post is sent.
                    if (!TextUtils.isEmpty(remark_msg)) {

                        instance.put("refund_remarks", remark_msg);
                    }

                    // Only the first path is uploaded; onActivityResult keeps at most one.
                    File f = new File(imagePaths.get(0));

                    FileBinary fileBinary = new FileBinary(f);  // 需要上传的文件，创建一个FileBinary.
                    Map<String, Object> map = new HashMap<>();
                    // The file goes under the key img[] in a separate map, so the upload carries
                    // none of the refund parameters.
                    map.put("img[]", fileBinary);
                    ZHttpUtil.onUploadFile(this, "/api/Common/uploadImage", map, new ZRequestListener() {
                        @Override
                        public void onSuccess(int statusCode, Object response) {
                            try {
                                JSONObject obj = new JSONObject(response.toString());
                                int code = obj.optInt("code", 0);
                                String msg = obj.optString("msg", "获取数据错误");
                                if (code == 1) {
                                    // The upload response data is read as an array, and the src of
                                    // its first element becomes the images parameter.
                                    JSONArray dataArray = obj.optJSONArray("data");
                                    JSONObject src = dataArray.optJSONObject(0);
                                    String  src_msg = src.optString("src");
                                    instance.put("images",src_msg);
                                        instance.put("order_id",getIntent().getStringExtra("id"));
                                        instance.put("reasons_id",reason_id);
                                        // The refund post runs only after an upload with code 1,
                                        // carrying images, order_id, reasons_id and, if typed,
                                        // refund_remarks; on code 1 it toasts and closes the
                                        // screen.
                                        ZHttpUtil.onNoCacheRequestPost(RefundActivity.this, "/api/UserOrder/refund", instance, new ZRequestListener() {
                                            @Override
                                            public void onSuccess(int statusCode, Object response) {
                                                try {
                                                    JSONObject obj = new JSONObject(response.toString());
                                                    int code = obj.optInt("code", 0);
                                                    String msg = obj.optString("msg", "获取数据错误");
                                                    if (code == 1) {
                                                        ZTools.toast(mCxt,"申请成功");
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

                break;
        }
    }
    /**
     * Builds a modal list popup from the given texts, anchored to refund_to. A click copies the
     * text into reasonText and sets reason_id from the reasons entry at the same position, so list
     * and reasons must share order and length.
     */
    private void showlistpopwindow( List<String> list) {
        final ListPopupWindow listPopupWindow = new ListPopupWindow(this);
        listPopupWindow.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,list));
        listPopupWindow.setWidth(500);
        listPopupWindow.setHeight(800);
        listPopupWindow.setAnchorView(refund_to);
        listPopupWindow.setModal(true);
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                reasonText.setText(list.get(position));
                // The clicked position indexes the same entry in reasons, giving the id sent as
                // reasons_id.
                reason_id =  reasons.optJSONObject(position).optString("id");
                searchPop.dismiss();
                listPopupWindow.dismiss();
            }
        });
        listPopupWindow.show();
    }

}
