/*
 * Builds an IM login signature: an HMAC-SHA256 of the user id's UTF-8 bytes, keyed with the
 * im.secret system property and Base64-encoded.
 */
package com.dravavel.client.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * IM 登录签名：以密钥对用户 id 做 HMAC-SHA256，再 Base64。
 * 密钥取系统属性 im.secret（未设置时为开发用的占位密钥）。
 */
public class GenerateTestUserSig {

    public static String genTestUserSig(String userId) {
        // The built-in default is used only when im.secret is not set.
        String secret = System.getProperty("im.secret", "dev-im-secret-placeholder");
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] sig = mac.doFinal(userId.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the result on a single line with no line breaks.
            return Base64.encodeToString(sig, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
