package com.dravavel.client.data.http;

import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * 公共工具：共享的请求参数表、手机号校验、提示、JSON 数组合并和蓝牙指令的十六进制转换。
 */
public class ZTools {

    /** The one parameter map of the process; screens clear it and fill it before each request. */
    private static final HashMap<String, Object> PARAMS = new HashMap<>();

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static HashMap<String, Object> getInstance() {
        return PARAMS;
    }

    /** 大陆手机号：11 位，1 开头，第二位 3-9。 */
    public static boolean isMobile(String mobile) {
        return mobile != null && MOBILE.matcher(mobile).matches();
    }

    public static void toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /** resId is a string resource. */
    public static void toast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void toasts(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /** A new array holding a's items, then b's. */
    public static JSONArray mergeSimpleJSONArray(JSONArray a, JSONArray b) {
        JSONArray merged = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            merged.put(a.opt(i));
        }
        for (int i = 0; i < b.length(); i++) {
            merged.put(b.opt(i));
        }
        return merged;
    }

    /** Each digit of the password as one byte in hex: "123456" → "010203040506". */
    public static String digitsToHex(String pwd) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pwd.length(); i++) {
            sb.append(String.format("%02X", Character.digit(pwd.charAt(i), 10) & 0xFF));
        }
        return sb.toString();
    }

    /** Two bytes as four upper-case hex digits: 1800 → "0708". */
    public static String toHex(int value) {
        return String.format("%04X", value & 0xFFFF);
    }
}
