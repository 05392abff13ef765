// Stand-in for NoHttp's InitializationConfig: the headers sent with every request.
package com.yanzhenjie.nohttp;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Headers collect in insertion order; newBuilder ignores its Context, whereas NoHttp's builder
 * keeps it.
 */
public class InitializationConfig {

    private final Map<String, String> headers;

    private InitializationConfig(Builder builder) {
        headers = builder.headers;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {

        private final Map<String, String> headers = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder addHeader(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public InitializationConfig build() {
            return new InitializationConfig(this);
        }
    }
}
