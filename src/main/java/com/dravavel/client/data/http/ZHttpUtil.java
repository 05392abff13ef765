/*
 * Static helpers that send string HTTP requests to the backend through NoHttp's shared request
 * queue and report each outcome to a ZRequestListener. Every request method follows the same path:
 * prefix the path with baseUrl(), create a String request, attach an auth header where that
 * variant uses one, set a cache mode, add the parameters, then wrap an HttpListener in an
 * HttpResponseListener and enqueue it. The variants differ in HTTP method, header, cache mode,
 * what code, and whether a non-200 reply goes to onFailure. Most success paths pass the body to
 * reLogin, which clears the stored TOKEN preference that the header-sending variants read.
 */
package com.dravavel.client.data.http;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dravavel.client.utils.ZSpUtil;
import com.yanzhenjie.nohttp.InitializationConfig;
import com.yanzhenjie.nohttp.Logger;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ZHttpUtil {

    /**
     * Builds the global NoHttp configuration with a default Access-Token header and initializes
     * the library, passing in the given Context. The request methods below use NoHttp's request
     * queue, so this setup has to run before any of them.
     */
    public static void initNoHttp(Context application) {
        InitializationConfig config = InitializationConfig.newBuilder(application)
                .addHeader("Access-Token","YOUR_ACCESS_TOKEN")
                .build();

        // 初始化NoHttp。
        NoHttp.initialize(config);

        // Logger NoHttp的日志开关。
        // Debug NoHttp的调试开关，当开发阶段出现错误，请把它打开并且把TAG换成你应用的TAG。
        Logger.setDebug(true); // 开启NoHttp调试模式。
        Logger.setTag("com.99car.clent");
    }

    /**
     * POST that sends the stored token in X-AUTH-TOKEN and uses REQUEST_NETWORK_FAILED_READ_CACHE,
     * so a failed network call can be answered from the cache. The caller's showdialog flag is
     * forwarded as the last HttpResponseListener argument, where every other variant passes true.
     */
    public static <T> void onCacheRequest(final Activity activity, String url, Map<String, Object> params,
                                          final ZRequestListener listener, boolean showdialog) {
        params = addParams(activity, params);
        // Plain string concatenation with no separator handling: if the base is B, the path
        // "/order/list" gives B/order/list, while "order/list" would run straight into the base.
        url = baseUrl() + url;

        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.POST);
        // The token is read from the TOKEN preference with an empty default, so a user with no
        // stored token still sends the header, just with an empty value.
        request.addHeader("X-AUTH-TOKEN", ZSpUtil.getString(activity, "TOKEN", ""));
        if (request == null) {
            return;
        }
        request.setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE);
        // A null or empty map adds nothing, and the request goes out with no parameters.
        if (params != null && params.size() > 0) {
            request.add(params);
        }
        HttpResponseListener<String> nohttpResponseListener = new HttpResponseListener<>(activity, request, new HttpListener<String>() {

            @Override
            public void onSucceed(int what, Response<String> response) {
                int responseCode = response.getHeaders().getResponseCode();
                // Only a 200 reaches onSuccess. Any other code arriving in onSucceed goes to
                // onFailure.
                if (responseCode == 200) {
                    String responseResult = response.get();
                    // reLogin runs before the listener, so any token clearing has already happened
                    // by the time the caller reacts to the body.
                    reLogin(activity, responseResult);//重新登录
                    // The raw String body is passed as the Object argument, together with the
                    // code, which is always 200 on this path.
                    listener.onSuccess(responseCode, responseResult);
                } else {
                    listener.onFailure();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                // Failures that NoHttp routes to onFailed reach the caller as a bare onFailure,
                // with no code or body.
                listener.onFailure();
            }

        }, true, showdialog);
        // 11111 is the what code this request is queued under; onCacheRequestget uses it too, and
        // these callbacks never read it.
        NoHttp.getRequestQueueInstance().add(11111, request, nohttpResponseListener);
    }


    /**
     * GET counterpart of onCacheRequest. It uses the same token header, cache fallback, 200-only
     * success rule and what code, but always passes true as the last listener argument.
     */
    public static <T> void onCacheRequestget(final Activity activity, String url, Map<String, Object> params,
                                             final ZRequestListener listener) {
        params = addParams(activity, params);
        url = baseUrl() + url;

        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.addHeader("X-AUTH-TOKEN", ZSpUtil.getString(activity, "TOKEN", ""));
        if (request == null) {
            return;
        }
        request.setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE);
        if (params != null && params.size() > 0) {
            request.add(params);
        }
        HttpResponseListener<String> nohttpResponseListener = new HttpResponseListener<>(activity, request, new HttpListener<String>() {

            @Override
            public void onSucceed(int what, Response<String> response) {
                int responseCode = response.getHeaders().getResponseCode();
                if (responseCode == 200) {
                    String responseResult = response.get();
                    reLogin(activity, responseResult);//重新登录
                    listener.onSuccess(responseCode, responseResult);
                } else {
                    listener.onFailure();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                listener.onFailure();
            }

        }, true, true);
        NoHttp.getRequestQueueInstance().add(11111, request, nohttpResponseListener);
    }

    /**
     * POST with no auth header and network-only caching. Unlike the 200-checking variants, every
     * reply that reaches onSucceed goes to onSuccess whatever its code, so callers have to inspect
     * responseCode themselves.
     */
    public static <T> void onNoCacheRequestlo(Activity activity, String url, Map<String, Object> params, final ZRequestListener listener) {
        params = addParams(activity, params);
        url = baseUrl() + url;

        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.POST);
        if (request == null) {
            return;
        }
        // ONLY_REQUEST_NETWORK never falls back to a cached reply, so a network failure ends in
        // onFailed and then onFailure.
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        if (params != null && params.size() > 0) {
            request.add(params);
        }

        HttpResponseListener<String> nohttpResponseListener = new HttpResponseListener<>(activity, request, new HttpListener<String>() {

            @Override
            public void onSucceed(int what, Response<String> response) {
                // The code is forwarded unchanged: for example, a 500 with an error body still
                // arrives at the caller as onSuccess(500, body).
                int responseCode = response.getHeaders().getResponseCode();
                String responseResult = response.get();
                reLogin(activity, responseResult);//重新登录
                Log.i("hjl", "----what" + what + "--------responseResult==" + responseResult);
                listener.onSuccess(responseCode, responseResult);
                Log.i("hjl", "----what" + what + "----responseCode==" + responseCode + "----responseResult==" + response.get());

            }

            @Override
            public void onFailed(int what, Response<String> response) {
                listener.onFailure();

            }

        }, true, true);

        // 22222 is the what code shared by all five network-only variants.
        NoHttp.getRequestQueueInstance().add(22222, request, nohttpResponseListener);
    }

    /**
     * GET twin of onNoCacheRequestlo. It sends no auth header, uses network-only caching, and
     * passes any response code to onSuccess.
     */
    public static <T> void onNoCacheRequestl(Activity activity, String url, Map<String, Object> params, final ZRequestListener listener) {
        params = addParams(activity, params);
        url = baseUrl() + url;

        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        if (request == null) {
            return;
        }
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        if (params != null && params.size() > 0) {
            request.add(params);
        }

        HttpResponseListener<String> nohttpResponseListener = new HttpResponseListener<>(activity, request, new HttpListener<String>() {

            @Override
            public void onSucceed(int what, Response<String> response) {
                int responseCode = response.getHeaders().getResponseCode();
                String responseResult = response.get();
                reLogin(activity, responseResult);//重新登录
                Log.i("hjl", "----what" + what + "--------responseResult==" + responseResult);
                listener.onSuccess(responseCode, responseResult);
                Log.i("hjl", "----what" + what + "----responseCode==" + responseCode + "----responseResult==" + response.get());

            }

            @Override
            public void onFailed(int what, Response<String> response) {
                listener.onFailure();

            }

        }, true, true);

        NoHttp.getRequestQueueInstance().add(22222, request, nohttpResponseListener);
    }

    /**
     * Same flow as onNoCacheRequestl, except that it sends the stored token in X-AUTH-TOKEN.
     */
    public static <T> void onNoCacheRequestGET(Activity activity, String url, Map<String, Object> params, final ZRequestListener listener) {
        params = addParams(activity, params);
        url = baseUrl() + url;

        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.addHeader("X-AUTH-TOKEN", ZSpUtil.getString(activity, "TOKEN", ""));
        if (request == null) {
            return;
        }
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        if (params != null && params.size() > 0) {
            request.add(params);
        }

        HttpResponseListener<String> nohttpResponseListener = new HttpResponseListener<>(activity, request, new HttpListener<String>() {

            @Override
            public void onSucceed(int what, Response<String> response) {
                int responseCode = response.getHeaders().getResponseCode();
                String responseResult = response.get();
                reLogin(activity, responseResult);//重新登录
                Log.i("hjl", "----what" + what + "--------responseResult==" + responseResult);
                listener.onSuccess(responseCode, responseResult);
                Log.i("hjl", "----what" + what + "----responseCode==" + responseCode + "----responseResult==" + response.get());

            }

            @Override
            public void onFailed(int what, Response<String> response) {
                listener.onFailure();

            }

        }, true, true);

        NoHttp.getRequestQueueInstance().add(22222, request, nohttpResponseListener);
    }

    /**
     * POST with X-AUTH-TOKEN and network-only caching. Like the other what-22222 variants, it
     * forwards non-200 replies to onSuccess instead of onFailure.
     */
    public static <T> void onNoCacheRequestPost(Activity activity, String url, Map<String, Object> params, final ZRequestListener listener) {
        params = addParams(activity, params);
        url = baseUrl() + url;

        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.POST);
        request.addHeader("X-AUTH-TOKEN", ZSpUtil.getString(activity, "TOKEN", ""));
        if (request == null) {
            return;
        }
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        if (params != null && params.size() > 0) {
            request.add(params);
        }

        HttpResponseListener<String> nohttpResponseListener = new HttpResponseListener<>(activity, request, new HttpListener<String>() {

            @Override
            public void onSucceed(int what, Response<String> response) {
                int responseCode = response.getHeaders().getResponseCode();
                String responseResult = response.get();
                reLogin(activity, responseResult);//重新登录
                Log.i("hjl", "----what" + what + "--------responseResult==" + responseResult);
                listener.onSuccess(responseCode, responseResult);
                Log.i("hjl", "----what" + what + "----responseCode==" + responseCode + "----responseResult==" + response.get());

            }

            @Override
            public void onFailed(int what, Response<String> response) {
                listener.onFailure();

            }

        }, true, true);

        NoHttp.getRequestQueueInstance().add(22222, request, nohttpResponseListener);
    }

    /**
     * PATCH variant, and the only method that sends the token as an Authorization Bearer header
     * instead of X-AUTH-TOKEN. A stored token abc gives "Bearer abc", while an empty token gives
     * "Bearer " with nothing after the space.
     */
    public static <T> void onNoCacheRequestPATCH(Activity activity, String url, Map<String, Object> params, final ZRequestListener listener) {
        params = addParams(activity, params);
        url = baseUrl() + url;

        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.PATCH);
        request.addHeader("Authorization", "Bearer " + ZSpUtil.getString(activity, "TOKEN", ""));
        if (request == null) {
            return;
        }
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        if (params != null && params.size() > 0) {
            request.add(params);
        }

        HttpResponseListener<String> nohttpResponseListener = new HttpResponseListener<>(activity, request, new HttpListener<String>() {

            @Override
            public void onSucceed(int what, Response<String> response) {
                int responseCode = response.getHeaders().getResponseCode();
                String responseResult = response.get();
                reLogin(activity, responseResult);//重新登录
                Log.i("hjl", "----what" + what + "--------responseResult==" + responseResult);
                listener.onSuccess(responseCode, responseResult);
                Log.i("hjl", "----what" + what + "----responseCode==" + responseCode + "----responseResult==" + response.get());

            }

            @Override
            public void onFailed(int what, Response<String> response) {
                listener.onFailure();

            }

        }, true, true);

        NoHttp.getRequestQueueInstance().add(22222, request, nohttpResponseListener);
    }

    /**
     * POST with no token header. Only a 200 reaches onSuccess; any other code goes to onFailure.
     */
    public static <T> void onPriorityCacheRequest(final Activity activity, String url, Map<String, Object> params,
                                                  final ZRequestListener listener) {
        params = addParams(activity, params);
        url = baseUrl() + url;

        final Request<String> request = NoHttp.createStringRequest(url, RequestMethod.POST);
        if (request == null) {
            return;
        }
        // There is no cache fallback here, unlike onCacheRequest, so a failed request surfaces
        // through onFailed.
        request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
        if (params != null && params.size() > 0) {
            request.add(params);
        }
        HttpResponseListener<String> nohttpResponseListener = new HttpResponseListener<>(activity, request, new HttpListener<String>() {

            @Override
            public void onSucceed(int what, Response<String> response) {
                int responseCode = response.getHeaders().getResponseCode();
                // Same 200-only rule as onCacheRequest, but a non-200 body is logged before
                // onFailure.
                if (responseCode == 200) {
                    String responseResult = response.get();
                    reLogin(activity, responseResult);//重新登录
                    Log.i("hjl", "----what" + what + "--------responseResult==" + responseResult);
                    listener.onSuccess(responseCode, responseResult);
                } else {
                    Log.i("hjl", "----what" + what + "----responseCode==" + responseCode + "----responseResult==" + response.get());
                    listener.onFailure();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                listener.onFailure();

            }

        }, true, true);

        // 33333 is the what code used only by this method.
        NoHttp.getRequestQueueInstance().add(33333, request, nohttpResponseListener);
    }

    /**
     * 上传文件
     */
    public static void onUploadFile(final Activity activity, String url, Map<String, Object> params, final ZRequestListener listener) {
        params = addParams(activity, params);
        url = baseUrl() + url;
        // No cache mode is set for this request, so whatever default NoHttp applies stays in
        // effect.
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.POST);
        request.addHeader("X-AUTH-TOKEN", ZSpUtil.getString(activity, "TOKEN", ""));
        if (request == null) {
            return;
        }
        if (params != null && params.size() > 0) {
            request.add(params);
        }
        HttpResponseListener<String> nohttpResponseListener = new HttpResponseListener<>(activity, request, new HttpListener<String>() {

            @Override
            public void onSucceed(int what, Response<String> response) {
                int responseCode = response.getHeaders().getResponseCode();// 响应码
                // This is the only variant that never calls reLogin, so a -9999 code in an upload
                // reply leaves the stored token untouched.
                if (responseCode == 200) {
                    String responseResult = response.get();
                    Log.i("zyl", "----what" + what + "--------responseResult==" + responseResult);
                    listener.onSuccess(responseCode, responseResult);
                } else {
                    Log.i("zyl", "----what" + what + "----responseCode==" + responseCode + "----responseResult==" + response.get());
                    listener.onFailure();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                listener.onFailure();
            }

        }, true, true);

        // Queued under what code 0.
        NoHttp.getRequestQueueInstance().add(0, request, nohttpResponseListener);
    }

    /**
     * Parses the body as a JSON object and stores an empty TOKEN only when its integer code field
     * is -9999. A missing code falls back to 0 through optInt and changes nothing. A body that is
     * not a JSON object, such as an HTML error page, raises JSONException, which is only printed,
     * and the token is kept.
     */
    private static void reLogin(Activity activity, String responseResult) {
        try {
            JSONObject resultObj = new JSONObject(responseResult);
            int code = resultObj.optInt("code", 0);
            if (code == -9999) {
                ZSpUtil.putString(activity, "TOKEN", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The backend's base address: the system property api.base.url, by default the live server.
     */
    private static String baseUrl() {
        // The property is read on every call, so changing it redirects later requests. Its value
        // is used as a raw prefix, with no slash added between it and the path.
        return System.getProperty("api.base.url", "https://api.carservice.example");
    }

    private static Map<String, Object> addParams(Activity activity, Map<String, Object> params) {
        return params;
    }


}
