/*
 * A settings screen with two rows: quit asks for confirmation in a dialog, and xieyi opens
 * XieyiActivity. Confirming quit stores an empty TOKEN, finishes this screen and starts
 * LoginActivity.
 */
package com.dravavel.client.ui.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dravavel.client.R;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.base.BaseActivity;
import com.dravavel.client.ui.login.LoginActivity;
import com.dravavel.client.ui.pop.QuitPop;
import com.dravavel.client.utils.ZSpUtil;

import java.util.HashMap;

/*
 * 设置activity*/

public class SetActivity extends BaseActivity {

    private Button quit;
    private QuitPop quitPop;
    private HashMap instance;
    private RelativeLayout xieyi;

    public static void newInstance(Context mCtx) {
        mCtx.startActivity(new Intent(mCtx, SetActivity.class));
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_set);

    }

    @Override
    protected void initView() {
        setcontentTitle("设置");
        setleftback();
        setStatusBar();
        quitPop = new QuitPop(mCxt);
        quit = findViewById(R.id.quit);
        xieyi = findViewById(R.id.xieyi);
        instance = ZTools.getInstance();
    }

    @Override
    protected void initData() {
        quit.setOnClickListener(this);
        xieyi.setOnClickListener(this);

    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
            case R.id.quit:
                // Nothing changes until a dialog button is pressed; onAny receives every button,
                // but only the positive one acts.
                new MaterialDialog.Builder(mCxt).title("退出登录")
                        .content("你真的要退出么")
                        .iconRes(R.mipmap.icon_app)
                        .positiveText("同意")
                        .negativeText("取消")
                        .onAny(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                if (which == DialogAction.POSITIVE){
                                    // Writes an empty TOKEN before the screen changes, so the
                                    // stored value is replaced before LoginActivity starts.
                                    ZSpUtil.putString(mCxt, "TOKEN", "");
                                    // finish does not destroy the activity at once, so mCxt can
                                    // still start LoginActivity on the next line.
                                    finish();
                                    LoginActivity.newInstance(mCxt);
                                }else if (which == DialogAction.NEGATIVE){}
                            }
                        }).show();

                break;
            case R.id.xieyi:
                // Opens XieyiActivity on top of this screen, which stays in the back stack.
                XieyiActivity.newInstance(mCxt);
                break;

        }
    }
}
