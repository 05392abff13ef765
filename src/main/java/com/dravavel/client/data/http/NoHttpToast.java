/*
 * Shows a long-duration Toast from either a Context or a View. The View overloads use the view's
 * own Context, and the int overloads take a string resource id rather than literal text.
 */
package com.dravavel.client.data.http;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * <p>显示提示信息工具类。</p>
 */
public class NoHttpToast {

    public static void show(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void show(Context context, int text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void show(View view, CharSequence text) {
        show(view.getContext(), text);
    }

    public static void show(View view, int text) {
        show(view.getContext(), text);
    }

}
