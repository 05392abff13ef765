package com.dravavel.client;

import com.alipay.sdk.app.PayTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/** Test-only: Alipay's cashier answering paid (9000), for the tests that need a completed Alipay payment. */
@Implements(value = PayTask.class, isInAndroidSdk = false)
public class PaidPayTask {

    @Implementation
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "9000");
        result.put("memo", "");
        result.put("result", "{}");
        return result;
    }
}
