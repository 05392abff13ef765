/*
 * Caller-facing callbacks: onSuccess receives the response code and body, onFailure receives
 * nothing.
 */
package com.dravavel.client.data.http;

/**
 * 网络请求监听
 */
public interface ZRequestListener {
    void onSuccess(int responseCode, Object obj);

    void onFailure();
}
