// Stand-in for NoHttp's Response: the body, the status code, the failure and whether the body came from the cache.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.Headers;

public class Response<T> {

    private final T result;
    private final Headers headers;
    private final Exception exception;
    private final boolean fromCache;

    Response(T result, Headers headers, Exception exception, boolean fromCache) {
        this.result = result;
        this.headers = headers;
        this.exception = exception;
        this.fromCache = fromCache;
    }

    public T get() {
        return result;
    }

    public Headers getHeaders() {
        return headers;
    }

    public Exception getException() {
        return exception;
    }

    public boolean isFromCache() {
        return fromCache;
    }
}
