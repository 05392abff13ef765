/*
 * Gives every screen a shared frame. onCreate inflates activity_base through the delegate, then
 * runs the subclass hooks onActivityCreate, initView and initData in that order. The
 * setContentView overloads place each subclass layout inside the sv_content scroll view, so the
 * frame itself is never replaced. Small helpers hide the view with id linear, show the title text,
 * and show a back control whose click finishes the activity through onClick. A status bar helper
 * makes the bar white with dark icons and also tries a MIUI-only flag by reflection. A static IM
 * listener registered with TUIKit reacts to a forced offline event by clearing the stored token
 * and opening the login screen.
 */
package com.dravavel.client.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dravavel.client.R;
import com.dravavel.client.app.AppApplication;
import com.dravavel.client.ui.login.LoginActivity;
import com.dravavel.client.ui.login.UserInfo;
import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tencent.qcloud.tim.uikit.base.IMEventListener;
import com.tencent.qcloud.tim.uikit.utils.ToastUtil;

import java.lang.reflect.Method;

import me.jessyan.autosize.internal.CustomAdapt;

/**
 * Also scales layouts through the AutoSize CustomAdapt callbacks and handles its own back clicks,
 * so subclasses that override onClick should call super.onClick first.
 */
public abstract class BaseActivity extends AppCompatActivity implements CustomAdapt, View.OnClickListener {

    protected Context mCxt;
    protected boolean useThemestatusBarColor = false;
    protected boolean useStatusBarColor = false;

    public TextView tv_title;
    private ScrollView mContentLayout;
    private LinearLayout iv_back;
    private LinearLayout linearLayout;

    protected abstract void onActivityCreate(Bundle savedInstanceState);

    protected abstract void initView();

    protected abstract void initData();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The delegate call sets the frame itself, because the overridden setContentView methods
        // below would instead try to fill mContentLayout, which is still null at this point.
        getDelegate().setContentView(R.layout.activity_base);
        mCxt = BaseActivity.this;
        TUIKit.addIMEventListener(mIMEventListener);
        iv_back = findViewById(R.id.iv_back);
        tv_title = findViewById(R.id.tv_title);
        // Must be found before onActivityCreate runs, because subclasses call setContentView there
        // and every overload writes into this scroll view.
        mContentLayout = findViewById(R.id.sv_content);
        linearLayout=findViewById(R.id.linear);
        // Subclasses inflate their layout here, so findViewById in initView only finds their views
        // because it comes after this call.
        onActivityCreate(savedInstanceState);
        initView();
        initData();
    }


    @Override
    public void setContentView(View view) {
        // This replaces any earlier content, as the other overloads do.
        mContentLayout.removeAllViews();
        mContentLayout.addView(view);
    }

    public void settoolbar( ) {
        // Hides the view with id linear, and nothing in this class shows it again.
        linearLayout.setVisibility(View.GONE);

    }
    public void setcontentTitle( String  title) {
        tv_title.setText(title);
        tv_title.setVisibility(View.VISIBLE);
    }
    public void setleftback( ) {
        iv_back.setVisibility(View.VISIBLE);
        // Routes the click to onClick, whose iv_back case finishes the activity.
        iv_back.setOnClickListener(this);
    }


    /**
     * White status bar with dark icons; on MIUI also switches the dark mode flag.
     */
    protected void setStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(android.R.color.white));
            // The light status bar flag draws the icons dark so they stay visible on the white
            // bar; both calls need API 23, which is why they sit inside the version check.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // Runs on every API level; on devices without the MIUI window class it only prints the
        // exception and returns false.
        setMiuiStatusBarDarkMode(this, true);
    }

    /**
     * Sets the MIUI status bar dark mode flag through reflection.
     *
     * @return false if the flag could not be set
     */
    public static boolean setMiuiStatusBarDarkMode(Activity activity, boolean darkmode) {
        Class<? extends Window> clazz = activity.getWindow().getClass();
        try {
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            // The field is static, so the argument passed to getInt is ignored.
            int darkModeFlag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams);
            Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
            // setExtraFlags takes a value and a mask, and passing darkModeFlag as the mask changes
            // only that bit: with a flag value F, dark mode calls (F, F) and light mode calls (0,
            // F).
            setExtraFlags.invoke(activity.getWindow(), darkmode ? darkModeFlag : 0, darkModeFlag);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mContentLayout.removeAllViews();
        mContentLayout.addView(view, params);
    }

    @Override
    public void setContentView(int layoutResID) {
        mContentLayout.removeAllViews();
        getLayoutInflater().inflate(layoutResID, mContentLayout, true);
    }

    @Override
    public float getSizeInDp() {
        // Because isBaseOnWidth returns false, AutoSize scales by screen height and treats the
        // full height as this many dp.
        return 705f;
    }

    @Override
    public boolean isBaseOnWidth() {
        return false;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }
    private static final String TAG = BaseActivity.class.getSimpleName();

    private static IMEventListener mIMEventListener = new IMEventListener() {
        @Override
        public void onForceOffline() {
            // Shows the escaped message as a long toast and then logs out with the application
            // context, since this listener is static and holds no activity.
            ToastUtil.toastLongMessage("\u60a8\u7684\u5e10\u53f7\u5df2\u5728\u5176\u5b83\u7ec8\u7aef\u767b\u5f55");
            logout(AppApplication.getInstance());
        }
    };

    public static void logout(Context context) {
        Log.i(TAG, "logout");
        // The token is cleared and auto login is turned off before the login screen starts.
        UserInfo.getInstance().setToken("");
        UserInfo.getInstance().setAutoLogin(false);
        Intent intent = new Intent(context, LoginActivity.class);
        // Needed because the caller may pass a context that is not an activity, such as the
        // application instance used by the IM listener.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("logout", true);
        context.startActivity(intent);
    }

}
