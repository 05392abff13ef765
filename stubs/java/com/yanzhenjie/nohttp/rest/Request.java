// Stand-in for NoHttp's Request: url, method, headers, params and cache mode of one call; RequestQueue sends it.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.RequestMethod;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds one call's settings; cancel only raises a flag the queue checks before listener calls, and
 * the send still completes.
 */
public class Request<T> {

    final String url;
    final RequestMethod method;
    final Map<String, String> headers = new LinkedHashMap<>();
    final Map<String, Object> params = new LinkedHashMap<>();
    CacheMode cacheMode = CacheMode.DEFAULT;
    private volatile boolean canceled;

    public Request(String url, RequestMethod method) {
        this.url = url;
        this.method = method;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
    }

    public void add(Map<String, ?> params) {
        this.params.putAll(params);
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
