/*
 * Shows the account tab: on every onStart it fetches the user profile, fills in the nickname,
 * balance and round avatar, and caches balance, address and avatar through ZSpUtil. initView binds
 * the views and the parameter map, initData empties that map, and setListener sends taps on each
 * row to its screen through onClick. Each order-status row opens MyOrderActivity with a fixed
 * integer.
 */
package com.dravavel.client.ui.main.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravavel.client.R;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.base.BaseFragment;
import com.dravavel.client.ui.order.MyOrderActivity;
import com.dravavel.client.ui.user.AddCarActivity;
import com.dravavel.client.ui.user.HelpActivity;
import com.dravavel.client.ui.user.InformationActivity;
import com.dravavel.client.ui.user.MessageActivity;
import com.dravavel.client.ui.user.MyWalletActivity;
import com.dravavel.client.ui.user.SetActivity;
import com.dravavel.client.ui.user.fragemnt.TarketInActivity;
import com.dravavel.client.utils.ZImgUtil;
import com.dravavel.client.utils.ZSpUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends BaseFragment implements View.OnClickListener {

    private View inflate;
    private ImageView head, set, mytarket;
    private TextView nikename, money;

    private LinearLayout car_info, tarket, help, message;
    private LinearLayout car_status1, car_status2, car_status3, car_status4, car_status5;//订单状态
    /**
     * Request parameters for the profile call; nothing in this class adds entries, so the map is
     * sent as initData left it.
     */
    private HashMap instance;

    public static MineFragment newInstance() {
        return new MineFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflate = inflater.inflate(R.layout.fragment_mine, container, false);
        return inflate;
    }

    @Override
    public void initView() {
        set = inflate.findViewById(R.id.set);
        head = inflate.findViewById(R.id. head);
        nikename = inflate.findViewById(R.id. user_name);
        money = inflate.findViewById(R.id. money);

        car_info = inflate.findViewById(R.id. car_info);
        tarket = inflate.findViewById(R.id. tarket);
        message = inflate.findViewById(R.id. message);

        help = inflate.findViewById(R.id. help);
        car_status1=inflate.findViewById(R.id. car_status1);
        car_status2=inflate.findViewById(R.id. car_status2);
        car_status3=inflate.findViewById(R.id. car_status3);
        car_status4=inflate.findViewById(R.id. car_status4);
        car_status5=inflate.findViewById(R.id. car_status5);
        mytarket=inflate.findViewById(R.id. mytarket);

        // Obtained after all views are bound; both initData and onStart use this map.
        instance = ZTools.getInstance();

    }

    @Override
    public void initData() {
        instance.clear();

    }

    @Override
    public void onStart() {
        // Running the request here rather than once at setup refreshes the name, balance and
        // avatar whenever the fragment starts again, such as on return from a screen it opened.
        super.onStart();
        ZHttpUtil.onNoCacheRequestGET(getActivity(), "/api/User/userInfo", instance, new ZRequestListener() {
            @Override
            public void onSuccess(int statusCode, Object res) {
                JSONObject obj = null;
                try {
                    obj = new JSONObject(res.toString());
                    int code = obj.optInt("code", 0);
                    String msg = obj.optString("msg", "获取数据错误");
                    // Only code 1 updates anything; a missing code counts as 0, and the server
                    // message or the default text is shown.
                    if (code == 1) {
                        nikename.setText(obj.optJSONObject("data").optString("nickname"));
                        money.setText(obj.optJSONObject("data").optString("money"));
                        // The balance is cached under the key MOENY exactly as spelled, so any
                        // reader of the cache must use that key.
                        ZSpUtil.putString(mCxt,"MOENY",obj.optJSONObject("data").optString("money"));
                        // Address and avatar fall back to 无 when the field is absent, while the
                        // balance has no fallback.
                        ZSpUtil.putString(mCxt,"ADDRESS",obj.optJSONObject("data").optString("address","无"));
                        ZSpUtil.putString(mCxt,"AVATAR",obj.optJSONObject("data").optString("avatar","无"));

                        // The avatar URL here is read without the 无 fallback used for the cached
                        // copy.
                        ZImgUtil.circleImageLoader(mCxt, obj.optJSONObject("data").optString("avatar"),
                                R.mipmap.icon_app, R.mipmap.icon_app, head);
                    } else {
                        ZTools.toast(mCxt, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // A failed request leaves the previous nickname and balance on screen without notice.
            @Override
            public void onFailure() {

            }
        });

    }

    @Override
    public void setListener() {
        set.setOnClickListener(this);
        head.setOnClickListener(this);
        car_info.setOnClickListener(this);
        tarket.setOnClickListener(this);
        message.setOnClickListener(this);
        help.setOnClickListener(this);
        car_status1.setOnClickListener(this);
        car_status2.setOnClickListener(this);
        car_status3.setOnClickListener(this);
        car_status4.setOnClickListener(this);
        car_status5.setOnClickListener(this);
        mytarket.setOnClickListener(this);
        // message is registered a second time; this later call just sets the same listener again.
        message.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Each bound id opens one screen; ids with no case do nothing.
        switch (v.getId()) {
            //车辆信息
            case R.id.car_info:
                AddCarActivity.newInstance(getContext());
                break;
            //信息界面
            case R.id.head:
                InformationActivity.newInstance(getContext());
                break;
            case R.id.tarket:
                TarketInActivity.newInstance(getContext());
                break;
            case R.id.message:
                MessageActivity.newInstance(getContext());
                break;
            case R.id.help:
                HelpActivity.newInstance(getContext());
                break;
            case R.id.car_status1:
                // The first status row passes 0, the others pass 2 to 5, and no row passes 1;
                // MyOrderActivity receives the value unchanged.
                MyOrderActivity.newInstance(getContext(),0);
                break;
            case R.id.car_status2:
                MyOrderActivity.newInstance(getContext(),2);
                break;
            case R.id. car_status3:
                MyOrderActivity.newInstance(getContext(),3);
                break;
            case R.id. car_status4:
                MyOrderActivity.newInstance(getContext(),4);
                break;
            case R.id. car_status5:
                MyOrderActivity.newInstance(getContext(),5);

                break;
            case R.id. mytarket:
                //钱包
                MyWalletActivity.newInstance(getContext());
                break;
            //设置界面
            case R.id.set:
                SetActivity.newInstance(getContext());
                break;

        }
    }




}
