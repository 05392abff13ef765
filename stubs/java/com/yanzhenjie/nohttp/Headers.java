// Stand-in for NoHttp's response Headers: only the HTTP status code.
package com.yanzhenjie.nohttp;

public class Headers {

    private final int responseCode;

    public Headers(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
