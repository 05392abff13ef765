/*
 * Spinner progress dialog with no title bar that stays open when the user touches outside it, and
 * shows the wait_dialog_title string as its message.
 */
package com.dravavel.client.data.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Window;

import com.dravavel.client.R;

/**
 * <p>等待提示框。</p>
 */
public class WaitDialog extends ProgressDialog {

    public WaitDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        setProgressStyle(STYLE_SPINNER);
        setMessage(context.getText(R.string.wait_dialog_title));
    }
}
