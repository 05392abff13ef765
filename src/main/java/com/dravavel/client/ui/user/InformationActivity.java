/*
 * Edits the user's profile: fields are prefilled from values saved in ZSpUtil, tapping the avatar
 * opens a single-image picker whose pick is uploaded at once, and the submit button posts the
 * collected values to the user-info endpoint. The map held in instance carries state between these
 * steps: initView empties it, a successful avatar upload adds the server's image key, and submit
 * adds the trimmed nickname and address before sending it. A successful update writes the returned
 * nickname, avatar and address back to ZSpUtil and closes the screen.
 */
package com.dravavel.client.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavel.client.R;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.base.BaseActivity;
import com.dravavel.client.utils.GlideEngine;
import com.dravavel.client.utils.ZImgUtil;
import com.dravavel.client.utils.ZSpUtil;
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

public class InformationActivity extends BaseActivity {

    private EditText nikename;
    private TextView phone;
    private EditText address;
    private ImageView avatar;
    private Button submit;
    /**
     * Request parameters for the profile update; filled piece by piece by the upload callback and
     * the submit handler, and sent whole by submit.
     */
    private HashMap instance;
    /**
     * Starts this screen from any Context; no extras are passed, since everything shown is read
     * from ZSpUtil.
     */
    public static void newInstance(Context context) {
        Intent intent = new Intent(context, InformationActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_information);
    }
    private int REQUEST_CODE = 1;

    @Override
    protected void initView() {
        setcontentTitle("个人资料");
        setleftback();
        setStatusBar();
        nikename = findViewById(R.id.nickname);
        phone = findViewById(R.id.phone);
        address = findViewById(R.id.address);
        avatar = findViewById(R.id.total);
        submit = findViewById(R.id.submit);
        instance = ZTools.getInstance();
        // Emptied so the request starts with no keys; later steps add only avatar, nickname and
        // address.
        instance.clear();
        list=new ArrayList<>();
    }

    @Override
    protected void initData() {
        // A missing name shows as a single space rather than an empty field.
        nikename.setText(ZSpUtil.getString(mCxt,"NAME"," "));
        // A stored text of "null" is shown as a single space, otherwise the stored address is
        // shown as is.
        address.setText("null".equals(ZSpUtil.getString(mCxt,"ADDRESS",""))?" ":ZSpUtil.getString(mCxt,"ADDRESS",""));
        // The phone line maps a stored "null" to a single space too; it is a TextView, so the
        // number is shown but never edited or submitted.
        phone.setText(!"null".equals(ZSpUtil.getString(mCxt,"Moblie"," "))?ZSpUtil.getString(mCxt,"Moblie"," "):" ");
        // Moves the cursor to the end of the prefilled text so typing appends to it.
        nikename.setSelection(nikename.getText().length());
        address.setSelection(address.getText().length());
        // Loads the saved avatar URL as a circle, with the app icon as both placeholder and error
        // image.
        ZImgUtil.circleImageLoader(mCxt,ZSpUtil.getString(mCxt,"AVATAR",""),R.mipmap.icon_app,R.mipmap.icon_app,avatar);
        avatar.setOnClickListener(this);
        submit.setOnClickListener(this);
    }
    private ArrayList<String> list;
    /**
     * Local path of the most recently picked image.
     */
    private String photoPath;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only confirmed results are handled; a cancelled picker leaves the avatar and the map
        // unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PictureConfig.CHOOSE_REQUEST:
                    // 图片选择结果回调
                    List<LocalMedia> localMedia = PictureSelector.obtainMultipleResult(data);
                    // The picker was opened with maxSelectNum(1), so index 0 is the only
                    // selection.
                    photoPath = localMedia.get(0).getPath();
                    list.add(photoPath);
                    // Shows the local file right away, before the upload has finished.
                    ZImgUtil.circleImageLoader(mCxt,localMedia.get(0).getPath(),R.mipmap.icon_app,R.mipmap.icon_app,avatar);
                    File file = new File(photoPath);
                    //添加图片文件
                    FileBinary fileBinary = new FileBinary(file);
                    Map<String, Object> params = new HashMap<>();
                    // The file is sent as a multipart field named "img[]".
                    params.put("img[]", fileBinary);
                    // Submit waits for the upload's answer, which brings the avatar key it sends.
                    submit.setEnabled(false);
                    ZHttpUtil.onUploadFile(this, "/api/Common/uploadImage", params, new ZRequestListener() {
                        @Override
                        public void onSuccess(int statusCode, Object response) {
                            submit.setEnabled(true);
                            try {
                                JSONObject jsonObject = new JSONObject(response.toString());
                                int code = jsonObject.optInt("code", 0);
                                String msg = jsonObject.optString("msg", "获取数据错误");
                                if (code == 1) {
                                    JSONArray jsonArray = jsonObject.optJSONArray("data");
                                    // The server answers with a data array; the first item's src
                                    // becomes the avatar value that the next submit sends.
                                    instance.put("avatar",jsonArray.optJSONObject(0).optString("src"));
                                } else {
                                    // For any code other than 1 the server's msg is shown and the
                                    // avatar key keeps whatever it held before, possibly none.
                                    ZTools.toast(mCxt, msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ZTools.toast(mCxt, "获取数据错误");
                            }
                        }

                        @Override
                        public void onFailure() {
                            submit.setEnabled(true);
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            // Opens the gallery limited to images and one pick; the choice comes back to
            // onActivityResult under PictureConfig.CHOOSE_REQUEST.
            case R.id.total:
                PictureSelector.create(InformationActivity.this)
                        .openGallery(PictureMimeType.ofImage())
                        .imageEngine(GlideEngine.createGlideEngine())
                        .maxSelectNum(1)
                        .forResult(PictureConfig.CHOOSE_REQUEST);
                break;
            case R.id.submit:
                String nikenames = nikename.getText().toString().trim();
                String addresss = address.getText().toString().trim();
                // Fields that are empty after trimming are left out, so the request then has no
                // nickname or address key; for example an address of "  " sends no address.
                if (!TextUtils.isEmpty(nikenames))
                    instance.put("nickname",nikenames);
                if (!TextUtils.isEmpty(addresss))
                    instance.put("address",addresss);
                // The map is not emptied here, so an avatar key from an earlier upload and values
                // from an earlier press go along with this request.
                ZHttpUtil.onNoCacheRequestPost(this, "/api/User/updateUserInfo", instance, new ZRequestListener() {
                    @Override
                    public void onSuccess(int statusCode, Object response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());
                            int code = jsonObject.optInt("code", 0);
                            String msg = jsonObject.optString("msg", "获取数据错误");
                            if (code == 1) {
                                ZTools.toasts(mCxt,"修改成功");
                                // The saved values come from the response's data object, not from
                                // the input fields, so ZSpUtil holds what the server returned.
                                ZSpUtil.putString(mCxt,"NAME",jsonObject.optJSONObject("data").optString("nickname"));
                                ZSpUtil.putString(mCxt,"AVATAR",jsonObject.optJSONObject("data").optString("avatar"));
                                ZSpUtil.putString(mCxt,"ADDRESS",jsonObject.optJSONObject("data").optString("address"));
                                finish();
                            } else {
                                ZTools.toast(mCxt, msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ZTools.toast(mCxt, "获取数据错误");
                        }
                    }

                    @Override
                    public void onFailure() {
                    }
                });
                break;
        }
    }
}
