// Stand-in for NoHttp (not served here): the entry points the app calls; the work is in rest.RequestQueue.
package com.yanzhenjie.nohttp;

import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;

public class NoHttp {

    private static InitializationConfig sConfig;
    private static RequestQueue sQueue;

    public static void initialize(InitializationConfig config) {
        sConfig = config;
    }

    public static InitializationConfig getInitializeConfig() {
        return sConfig;
    }

    public static Request<String> createStringRequest(String url, RequestMethod requestMethod) {
        return new Request<>(url, requestMethod);
    }

    public static synchronized RequestQueue getRequestQueueInstance() {
        if (sQueue == null) sQueue = new RequestQueue();
        return sQueue;
    }
}
