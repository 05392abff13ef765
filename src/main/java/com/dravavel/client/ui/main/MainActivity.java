/*
 * Main screen with four tabs. initData builds the four tab fragments once, shows the first and
 * then listens to the RadioGroup, mapping each radio id to an index into fragments. showTab keeps
 * one fragment visible by hiding the one in current and showing or adding the chosen one in
 * main_frame.
 */
package com.dravavel.client.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dravavel.client.R;
import com.dravavel.client.ui.base.BaseActivity;
import com.dravavel.client.ui.main.fragment.Carfragment;
import com.dravavel.client.ui.main.fragment.HomeFragment;
import com.dravavel.client.ui.main.fragment.MineFragment;
import com.dravavel.client.ui.main.fragment.ShopFragment;

/*
 * 主界面: 首页、洗车、商城、我的四个标签*/

public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    private RadioGroup group;
    private Fragment[] fragments;
    private Fragment current;

    public static void newInstance(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        // Replaces the base shell, whose scroll view would carry the tab bar below a long list.
        getDelegate().setContentView(R.layout.activity_main);
    }

    @Override
    protected void initView() {
        settoolbar();
        setStatusBar();
        group = findViewById(R.id.main_group);
    }

    @Override
    protected void initData() {
        // The array order must match the indexes 0 to 3 used in onCheckedChanged.
        fragments = new Fragment[]{HomeFragment.newInstance(), Carfragment.newInstance(),
                ShopFragment.newInstance(), MineFragment.newInstance()};
        // The first tab is shown directly, and the listener is attached only after it.
        showTab(0);
        group.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // An id not listed here leaves the shown tab unchanged.
        switch (checkedId) {
            case R.id.rb_home:
                showTab(0);
                break;
            case R.id.rb_car:
                showTab(1);
                break;
            case R.id.rb_shop:
                showTab(2);
                break;
            case R.id.rb_mine:
                showTab(3);
                break;
        }
    }

    /**
     * A tab's fragment is added the first time it is chosen and only shown or hidden afterwards.
     */
    private void showTab(int index) {
        Fragment fragment = fragments[index];
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // current is null on the first call, so nothing is hidden then.
        if (current != null) {
            transaction.hide(current);
        }
        // Adding a fragment that is already added would throw, so a tab chosen again is only
        // shown.
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.main_frame, fragment);
        }
        // commitNow applies the transaction at once, so isAdded is already true on the next call
        // and current matches the screen.
        transaction.commitNow();
        current = fragment;
    }
}
