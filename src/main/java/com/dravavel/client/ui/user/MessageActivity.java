/*
 * Shows the message centre as two tabs, merchant and system, each a fragment in a ViewPager linked
 * to a TabLayout. Whenever the screen becomes visible it also logs into the TUIKit chat SDK, using
 * the value saved under "pass" as the user id and a signature built from it by
 * GenerateTestUserSig; nothing is attempted when that value is empty.
 */
package com.dravavel.client.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dravavel.client.R;
import com.dravavel.client.ui.base.BaseActivity;
import com.dravavel.client.ui.user.fragemnt.ForHelpPagerAdapter;
import com.dravavel.client.ui.user.fragemnt.ShopFragment;
import com.dravavel.client.ui.user.fragemnt.SystemFragment;
import com.dravavel.client.utils.GenerateTestUserSig;
import com.dravavel.client.utils.ZSpUtil;
import com.google.android.material.tabs.TabLayout;
import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends BaseActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private List<Fragment> fragments;

    public static void newInstance(Context context) {
        Intent intent = new Intent(context, MessageActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_message);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // An empty saved value skips the login entirely.
        if (!ZSpUtil.getString(this, "pass", "").isEmpty()) {
            // Runs on each onStart, so coming back to this screen logs in again.
            TUIKit.login(ZSpUtil.getString(this, "pass", ""), GenerateTestUserSig.genTestUserSig(ZSpUtil.getString(this, "pass", "")), new IUIKitCallBack() {
                @Override
                public void onError(String module, int errCode, String errMsg) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }

                @Override
                public void onSuccess(Object data) {
                }
            });

        }
    }

    @Override
    protected void initView() {
        setcontentTitle("消息");
        setleftback();
        setStatusBar();
        tabLayout = findViewById(R.id.tablayout);
        viewPager = findViewById(R.id.viewpager);
    }

    @Override
    protected void initData() {
        // Fragments and titles are paired by index: the first fragment goes with "商家", the second
        // with "系统", so both lists must change together.
        fragments = new ArrayList<>();
        fragments.add(ShopFragment.newInstance());
        fragments.add(SystemFragment.newInstance());
        List<String> title = new ArrayList<>();
        title.add("商家");
        title.add("系统");
        ForHelpPagerAdapter adapter = new ForHelpPagerAdapter(getSupportFragmentManager(), fragments, title);
        viewPager.setAdapter(adapter);
        // Links tabs to pages so that selecting a tab moves the pager and swiping moves the tab
        // indicator.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
