/*
 * Bridges NoHttp's request callbacks to a screen. onStart may show a wait dialog, onSucceed and
 * onFailed pass the response on to the HttpListener, and onFinish closes the dialog. The dialog is
 * the only state carried between callbacks: it is created in onStart and cleared in onFinish.
 * Showing the dialog and the failure toast each depend on the activity still being alive.
 */
package com.dravavel.client.data.http;

import android.app.Activity;
import android.content.DialogInterface;

import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

/**
 * NoHttp 的响应监听：请求期间显示等待框，结果交给 HttpListener，失败时提示。
 */
public class HttpResponseListener<T> implements OnResponseListener<T> {

    private final Activity mActivity;
    private final Request<?> mRequest;
    private final HttpListener<T> callback;
    private final boolean canCancel;
    private final boolean isLoading;
    private WaitDialog mWaitDialog;

    public HttpResponseListener(Activity activity, Request<?> request, HttpListener<T> httpCallback,
                                boolean canCancel, boolean isLoading) {
        this.mActivity = activity;
        this.mRequest = request;
        this.callback = httpCallback;
        this.canCancel = canCancel;
        this.isLoading = isLoading;
    }

    private boolean isAlive() {
        // False when there is no activity, or when it is finishing or already destroyed; in those
        // cases no dialog or toast is shown.
        return mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed();
    }

    @Override
    public void onStart(int what) {
        // With isLoading false or a dead activity, mWaitDialog stays null, so onFinish has nothing
        // to close.
        if (!isLoading || !isAlive()) {
            return;
        }
        mWaitDialog = new WaitDialog(mActivity);
        mWaitDialog.setCancelable(canCancel);
        // Only a cancelable dialog gets the listener, so backing out of it also cancels the
        // running request.
        if (canCancel) {
            mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mRequest.cancel();
                }
            });
        }
        mWaitDialog.show();
    }

    @Override
    public void onSucceed(int what, Response<T> response) {
        if (callback != null) {
            callback.onSucceed(what, response);
        }
    }

    @Override
    public void onFailed(int what, Response<T> response) {
        if (isAlive()) {
            NoHttpToast.show(mActivity, "网络请求失败，请检查网络");
        }
        if (callback != null) {
            callback.onFailed(what, response);
        }
    }

    @Override
    public void onFinish(int what) {
        // Dismisses only a dialog that is still showing, and clears the reference so a later
        // onStart starts fresh.
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
        mWaitDialog = null;
    }
}
