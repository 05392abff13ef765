/*
 * Provides a base fragment that leaves view creation to the default Fragment behaviour. Once the
 * host activity is created, it stores that activity as mCxt and calls initView, initData and
 * setListener in that order, so listeners are attached after the views and data are set up.
 */
package com.dravavel.client.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment  extends Fragment implements View.OnClickListener {

    protected Context mCxt;


    public BaseFragment() {
        // Required empty public constructor
    }

    public abstract void initData();

    public abstract void initView();

    public abstract void setListener();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);

    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mCxt = getActivity();
        initView();
        initData();
        setListener();

    }



    /**
     * Empty, so clicks do nothing unless a subclass overrides this.
     */
    @Override
    public void onClick(View v) {


    }


}
