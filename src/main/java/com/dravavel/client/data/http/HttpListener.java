/*
 * Callback pair that receives a request's what code and its response, on success or failure.
 */
package com.dravavel.client.data.http;

import com.yanzhenjie.nohttp.rest.Response;

public interface HttpListener<T> {

    void onSucceed(int what, Response<T> response);

    void onFailed(int what, Response<T> response);

}
