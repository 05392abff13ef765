/*
 * Builds an authorisation result from a map. resultStatus is copied as is. The result string is
 * split on & into key=value pairs, and only result_code and auth_code are kept, with surrounding
 * quotes optionally removed. Fields stay null when the map, the result or a key is missing.
 */
package com.dravavel.client.ui.order.pay;

import java.util.Map;

/**
 * 支付宝授权结果：result 为 "a=b&c=d" 形式，从中读取 result_code 与 auth_code。
 */
public class AuthResult {

    private String resultStatus;
    private String resultCode;
    private String authCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        String result = rawResult.get("result");
        if (result == null) {
            return;
        }
        // With removeBrackets true, result_code="200"&auth_code="abc" gives resultCode 200 and
        // authCode abc. Text after the first = is kept whole, a pair without = is skipped, and a
        // repeated key keeps its last value.
        for (String pair : result.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            if (removeBrackets) {
                value = removeBrackets(value);
            }
            if (key.equals("result_code")) {
                resultCode = value;
            } else if (key.equals("auth_code")) {
                authCode = value;
            }
        }
    }

    /** Drops the quotes around a value: "\"200\"" → "200". */
    private static String removeBrackets(String value) {
        // At most one quote is removed from each end; a lone quote becomes an empty string.
        if (value.startsWith("\"")) {
            value = value.substring(1);
        }
        if (value.endsWith("\"")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}
