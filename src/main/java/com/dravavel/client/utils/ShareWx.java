/*
 * Shares a web page link into a single WeChat chat through the WeChat Open SDK. shareWeb registers
 * the app id, builds a webpage message with a title, description and optional thumbnail, and sends
 * it with a time-based transaction tag.
 */
package com.dravavel.client.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信分享网页给好友。
 */
public class ShareWx {

    public static void shareWeb(Context context, String appid, String url, String title, String description, Bitmap bitmap) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, appid, true);
        // Registration with the same appid comes before sendReq within the same call.
        api.registerApp(appid);

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        if (bitmap != null) {
            // The thumb must stay small (WeChat limits its bytes), so it is scaled down first.
            msg.setThumbImage(Bitmap.createScaledBitmap(bitmap, 120, 120, true));
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The millisecond suffix keeps transaction tags distinct between shares.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        // WXSceneSession sends the page to a chat with a friend rather than to Moments.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
}
