/*
 * Drives the sign-in screens end to end under Robolectric against the inherited test server. It
 * covers launch, password login, SMS-code login, registration, password reset, WeChat login and an
 * expired token. Each test types into views by id, clicks, then waits for a toast or the next
 * activity, and checks what login leaves in shared preferences, chiefly the TOKEN key read through
 * token(). sendCode links a screen to the server by reading back the code issued for a phone and
 * purpose. The last test points the app at its own local HttpServer to see which ZHttpUtil
 * callback each kind of answer reaches.
 */
package com.dravavel.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dravavel.client.app.AppApplication;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.ui.login.CodeLoginActivity;
import com.dravavel.client.ui.login.FindPassActivity;
import com.dravavel.client.ui.login.LoginActivity;
import com.dravavel.client.ui.login.RegistActivity;
import com.dravavel.client.ui.main.MainActivity;
import com.dravavel.client.ui.user.XieyiActivity;
import com.dravavel.client.utils.ZSpUtil;
import com.dravavel.client.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-6 and 29 (start, the four ways in, expired login) and the rules they rest on. */
public class LoginTest extends AppTestBase {

    @Test
    public void launcherOpensPasswordLogin() {
        // The package manager's launch intent is what the home screen would start, so its
        // component must be LoginActivity.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertTrue(app instanceof AppApplication);
        assertEquals(LoginActivity.class.getName(), start.getComponent().getClassName());
        // Launched with that same intent, so the screen starts exactly as it would from the
        // launcher.
        LoginActivity login = launch(LoginActivity.class, start);
        // isShown needs the view and all its ancestors visible, so each of these seven controls
        // must be on screen at once.
        for (int id : new int[]{R.id.phone, R.id.password, R.id.login, R.id.registe, R.id.code_login, R.id.pass_login, R.id.wx_login}) {
            assertTrue(login.findViewById(id).isShown());
        }
    }

    @Test // the bad number is the login screen's ZTools.isMobile rule
    public void passwordLoginChecksFieldsAndStoresProfile() {
        LoginActivity login = launch(LoginActivity.class);
        // With both fields empty, the click must be refused before any format check runs.
        click(login, R.id.login);
        awaitToast("手机号或者密码不能为空");
        type(login, R.id.phone, "12345678901");
        type(login, R.id.password, PASSWORD);
        click(login, R.id.login);
        awaitToast("手机号码格式不正确");
        // A well-formed number with the wrong password gets past the local checks, and the refusal
        // shown comes back from the server.
        type(login, R.id.phone, PHONE);
        type(login, R.id.password, "654321");
        click(login, R.id.login);
        awaitToast("密码错误");
        type(login, R.id.password, PASSWORD);
        click(login, R.id.login);
        awaitStarted(MainActivity.class);
        // Success is judged by stored state: a non-empty token, plus profile fields read back
        // under the exact key names the app writes.
        assertFalse(token().isEmpty());
        assertEquals("测试用户", ZSpUtil.getString(app, "NAME", ""));
        assertEquals(PHONE, ZSpUtil.getString(app, "Moblie", ""));
        assertEquals("200.00", ZSpUtil.getString(app, "MOENY", ""));
    }

    @Test
    public void codeLoginCountsDownAndLogsIn() {
        click(launch(LoginActivity.class), R.id.code_login);
        CodeLoginActivity screen = follow(CodeLoginActivity.class);
        TextView button = screen.findViewById(R.id.bt_code);
        String code = sendCode(screen, R.id.phone, R.id.bt_code, PHONE, "UserMobileLogin");
        // The countdown label appears as soon as the send is accepted, and one idle second moves
        // it from 60 to 59.
        assertEquals("60秒后重新获取", button.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59秒后重新获取", button.getText().toString());
        // Robolectric's frames shift each tick by a few ms, so the end is checked a second late.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // After the countdown the button shows its idle label and is enabled again, undoing the
        // disable that sendCode waited for.
        assertEquals("验证码", button.getText().toString());
        assertTrue(button.isEnabled());
        // On this screen the code goes into the view whose id is password.
        type(screen, R.id.password, code);
        click(screen, R.id.login);
        awaitStarted(MainActivity.class);
        assertFalse(token().isEmpty());
    }

    @Test
    public void registerLogsInAndLinksAgreement() {
        String phone = "13912345678";
        click(launch(LoginActivity.class), R.id.registe);
        RegistActivity screen = follow(RegistActivity.class);
        // The agreement link opens XieyiActivity, while screen stays the register activity that
        // the next steps fill in.
        click(screen, R.id.xieyi);
        awaitStarted(XieyiActivity.class);
        // lastCode is looked up by phone and by the purpose string each screen sends: UserRegister
        // here, UserMobileLogin and UserFindPwd in the other flows.
        type(screen, R.id.recode, sendCode(screen, R.id.rephone, R.id.code, phone, "UserRegister"));
        type(screen, R.id.repassword, "abcdef");
        type(screen, R.id.repassword1, "abcdef");
        ((CheckBox) screen.findViewById(R.id.check)).setChecked(true);
        click(screen, R.id.login);
        awaitStarted(MainActivity.class);
        assertFalse(token().isEmpty());
        // The expected default name is 用户 followed by the last four digits of 13912345678, giving
        // 用户5678.
        assertEquals("用户5678", ZSpUtil.getString(app, "NAME", ""));
    }

    @Test
    public void resetPasswordThenNewPasswordLogsIn() {
        click(launch(LoginActivity.class), R.id.pass_login);
        FindPassActivity screen = follow(FindPassActivity.class);
        type(screen, R.id.recode, sendCode(screen, R.id.rephone, R.id.code, PHONE, "UserFindPwd"));
        type(screen, R.id.repassword, "654321");
        type(screen, R.id.repassword1, "654321");
        click(screen, R.id.login);
        awaitToast("密码修改成功");
        // After the success toast the login screen follows, and logging in with 654321 proves the
        // server kept the new password.
        LoginActivity login = follow(LoginActivity.class);
        type(login, R.id.phone, PHONE);
        type(login, R.id.password, "654321");
        click(login, R.id.login);
        awaitStarted(MainActivity.class);
    }

    @Test
    public void weChatLoginThroughSdk() throws Exception {
        // The host: WeChat is installed, signed as the SDK expects.
        Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        // WX_APP_SIGNATURE is a private static field, so it must be made accessible before
        // get(null) can read it.
        sig.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // The fake com.tencent.mm package carries exactly the signature the SDK compares against,
        // so the SDK accepts it as WeChat and sends its request there.
        weChat.signatures = new Signature[]{new Signature((String) sig.get(null))};
        shadowOf(app.getPackageManager()).installPackage(weChat);

        click(launch(LoginActivity.class), R.id.wx_login);
        // This is a one-element array because the lambda can only capture an effectively final
        // local, and the poll hands the intent out through it.
        Intent[] sent = new Intent[1];
        // Each poll consumes started activities and skips any aimed at other packages until one
        // targets com.tencent.mm.
        await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals("com.tencent.mm")) sent[0] = next;
            return sent[0] != null;
        });
        assertEquals("weixin://sendreq?appid=wx0a1b2c3d4e5f6a7b", sent[0].getStringExtra("_mmessage_content"));
        // The auth request is rebuilt from the sent intent's extras, so its scope and state can be
        // read.
        SendAuth.Req req = new SendAuth.Req(sent[0].getExtras());
        assertEquals("snsapi_userinfo", req.scope);

        // A cancel in WeChat closes the entry screen.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A cancel answer must finish the entry activity at once, without starting any login.
        assertTrue(launch(WXEntryActivity.class, weChatAnswer(resp)).isFinishing());

        resp = new SendAuth.Resp();
        resp.code = "wx-auth-code";
        // The state is copied from the request that was sent, so the answer matches it.
        resp.state = req.state;
        launch(WXEntryActivity.class, weChatAnswer(resp));
        awaitStarted(MainActivity.class);
        assertFalse(token().isEmpty());
        assertTrue(ZSpUtil.getString(app, "NAME", "").startsWith("微信用户"));
    }

    @Test
    public void expiredLoginClearsTokenAndOffersRelogin() {
        // The server refuses this token, so MainActivity's first request must report the login as
        // expired.
        ZSpUtil.putString(app, "TOKEN", "unknown");
        MainActivity main = launch(MainActivity.class);
        awaitToast("登录已失效，请重新登录");
        assertEquals("", token());

        // The second half uses a valid login, then stops the server, so the car tab's request
        // fails in a different way.
        login();
        server.stop();
        click(main, R.id.rb_car);
        // MaterialDialog is the dialog type expected; the test confirms it, and that confirm must
        // clear the token and reopen login.
        await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        confirmDialog();
        assertEquals("", token());
        awaitStarted(LoginActivity.class);
    }

    @Test // the backend replacement's refusal of a wrong SMS code, shown by the app
    public void wrongSmsCodeGetsServersMessage() {
        CodeLoginActivity screen = launch(CodeLoginActivity.class);
        String code = sendCode(screen, R.id.phone, R.id.bt_code, PHONE, "UserMobileLogin");
        // Only the first digit is flipped between 1 and 2, so the code keeps its length but is
        // wrong, for example 123456 becomes 223456.
        type(screen, R.id.password, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        click(screen, R.id.login);
        awaitToast("验证码错误");
    }

    @Test // ZHttpUtil: a non-200 answer reaches the no-cache callers' onSuccess, the others' onFailure; -9999 clears the token before the caller runs
    public void responseCodesReachingCallers() throws Exception {
        // Port 0 lets the OS pick a free port, bound to loopback only.
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", ex -> {
            // /expired answers HTTP 200 with code -9999. Every other path answers HTTP 500 with
            // code 0.
            boolean expired = ex.getRequestURI().getPath().equals("/expired");
            byte[] body = (expired ? "{\"code\":-9999}" : "{\"code\":0}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(expired ? 200 : 500, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        fake.start();
        try {
            // The api.base.url property points the app's requests at the fake server for this
            // test.
            System.setProperty("api.base.url", "http://127.0.0.1:" + fake.getAddress().getPort());
            // The token is non-empty, so the entry "expired 200 token=" proves it was cleared by
            // the time the callback ran.
            ZSpUtil.putString(app, "TOKEN", "t");
            Activity host = launch(LoginActivity.class);
            // This is a set, because the eight answers arrive in no fixed order.
            Set<String> heard = new HashSet<>();
            ZHttpUtil.onCacheRequestget(host, "/get", null, listener(heard, "get"));
            ZHttpUtil.onNoCacheRequestlo(host, "/lo", null, listener(heard, "lo"));
            ZHttpUtil.onNoCacheRequestGET(host, "/GET", null, listener(heard, "GET"));
            ZHttpUtil.onNoCacheRequestPost(host, "/Post", null, listener(heard, "Post"));
            ZHttpUtil.onCacheRequestget(host, "/expired", null, listener(heard, "expired"));
            ZHttpUtil.onCacheRequest(host, "/post", null, listener(heard, "post"), true);
            ZHttpUtil.onPriorityCacheRequest(host, "/priority", null, listener(heard, "priority"));
            ZHttpUtil.onUploadFile(host, "/upload", null, listener(heard, "upload"));
            // Every request shows a wait dialog on start and dismisses it when its answer is delivered.
            await(() -> ShadowDialog.getShownDialogs().size() == 8
                    && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
            // The no-cache calls lo, GET and Post get onSuccess with 500, and expired gets
            // onSuccess with an already empty token. get, post, priority and upload land in
            // onFailure.
            assertEquals(new HashSet<>(Arrays.asList("lo 500", "GET 500", "Post 500", "expired 200 token=",
                    "get failed", "post failed", "priority failed", "upload failed")), heard);
        } finally {
            // Stopped with no delay in finally, so the port is released even when an assertion
            // fails.
            fake.stop(0);
        }
    }

    /** WeChat's answer, as WeChat sends it to the app's entry activity. */
    private Intent weChatAnswer(SendAuth.Resp resp) {
        Bundle extras = new Bundle();
        // toBundle writes the response's own fields. The extras added after it form the message
        // envelope, and the checksum extra is built from the same content, SDK version and
        // package, so all three must stay in step.
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=wx0a1b2c3d4e5f6a7b";
        return new Intent(app, WXEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"));
    }

    private ZRequestListener listener(Set<String> heard, String name) {
        return new ZRequestListener() {
            @Override
            public void onSuccess(int code, Object body) {
                // The token is read inside the callback, so the entry records its value at the
                // moment the caller runs.
                heard.add(name + " " + code + (name.equals("expired") ? " token=" + token() : ""));
            }

            @Override
            public void onFailure() {
                heard.add(name + " failed");
            }
        };
    }

    /** Types the number, presses the code button until the server accepted it; returns the SMS the phone got. */
    private String sendCode(Activity screen, int phoneId, int buttonId, String phone, String type) {
        type(screen, phoneId, phone);
        click(screen, buttonId);
        // A disabled button shows the send went through, and only then is the issued code read
        // back.
        await(() -> !screen.findViewById(buttonId).isEnabled());
        return server.lastCode(phone, type);
    }

    private String token() {
        // Returns an empty string when no token is stored, so "logged out" is asserted as equality
        // with "".
        return ZSpUtil.getString(app, "TOKEN", "");
    }
}
