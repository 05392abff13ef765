/*
 * Wraps Glide loads into an ImageView as static helpers. They can add placeholder and error
 * drawables or a circular crop. The class also serves as the banner's ImageLoader through
 * displayImage.
 */
package com.dravavel.client.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.youth.banner.loader.ImageLoader;

/**
 * 图片加载（Glide），同时作为轮播图的图片加载器。
 */
public class ZImgUtil extends ImageLoader {

    public static void imageLoader(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    public static void imageLoader(Context context, String url, int placeholder, int error, ImageView imageView) {
        Glide.with(context).load(url).placeholder(placeholder).error(error).into(imageView);
    }

    /** 圆形图片。 */
    public static void circleImageLoader(Context context, String url, int placeholder, int error, ImageView imageView) {
        Glide.with(context).load(url).placeholder(placeholder).error(error).circleCrop().into(imageView);
    }

    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        // path is an Object, so the banner can pass anything Glide's load accepts, such as a URL
        // string or a resource id.
        Glide.with(context).load(path).into(imageView);
    }
}
