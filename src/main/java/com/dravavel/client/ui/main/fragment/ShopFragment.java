/*
 * Shows a shop screen that only inflates the fragment_shop layout as its view and keeps it in a
 * field. The base-class hooks for views, data and listeners are empty, and newInstance builds an
 * instance with no arguments.
 */
package com.dravavel.client.ui.main.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravavel.client.R;
import com.dravavel.client.ui.base.BaseFragment;

public class ShopFragment extends BaseFragment {



    private View inflate;

    public static ShopFragment newInstance(){
        return new ShopFragment();
    }
    @Override
    public void initView() {

    }

    @Override
    public void initData() {

    }

    @Override
    public void setListener() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        inflate = inflater.inflate(R.layout.fragment_shop, container, false);
        return inflate;
    }
}
