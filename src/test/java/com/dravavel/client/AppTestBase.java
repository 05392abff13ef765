/*
 * Base for Robolectric tests that drive real activities against a fresh StubServer for each test.
 * startApp points api.base.url at the server and resets EventBus sticky events and the ZTools map.
 * launch records each activity controller, so stopApp can tear every screen down before stopping
 * the server. UI helpers idle the main looper after acting, and await polls until a condition
 * holds. api, data, pay and act query the stub directly with the token stored under TOKEN, so they
 * act as the user only after login.
 */
package com.dravavel.client;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.login.LoginActivity;
import com.dravavel.client.utils.ZSpUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import razerdp.basepopup.BasePopupInitializer;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android does under Robolectric, against a fresh backend replacement per test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Credentials that login() types into the password-login screen.
     */
    protected static final String PHONE = "13800138000";
    protected static final String PASSWORD = "123456";

    protected StubServer server;
    protected Application app;
    /**
     * Every controller launch created, in order; stopApp tears each one down.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        server = StubServer.start(0);
        System.setProperty("api.base.url", "http://127.0.0.1:" + server.port());
        app = RuntimeEnvironment.getApplication();
        // Robolectric does not start the manifest's providers itself.
        Robolectric.setupContentProvider(BasePopupInitializer.class, "com.github.razerdp.com.dravavel.client.BasePopupInitializer");
        // Sticky events would otherwise stay in the default bus from one test to the next.
        EventBus.getDefault().removeAllStickyEvents();
        // Clears the ZTools map that screens such as TarketInActivity fill and reuse as request
        // parameters.
        ZTools.getInstance().clear();
    }

    /** Screens stay subscribed to EventBus until destroyed: a later test's events would reach them. */
    @After
    public void stopApp() {
        for (ActivityController<?> screen : screens) {
            try {
                // Lifecycle order: pause, stop, destroy. A controller already finished throws and
                // is skipped.
                screen.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // a screen the test finished or destroyed itself
            }
        }
        server.stop();
    }

    /** Points the app at a closed port (its requests fail) or back at the backend replacement. */
    protected void offline(boolean off) {
        System.setProperty("api.base.url", "http://127.0.0.1:" + (off ? 1 : server.port()));
    }

    /** Runs the main thread until the condition holds (network answers arrive on it). */
    protected void await(BooleanSupplier condition) {
        // Ten-second limit. Each round idles the looper, tests the condition, then sleeps 10 ms so
        // network threads can post their answers.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not reached");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app, type));
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup runs create, start and resume; the looper is then idled so posted work, such as a
        // first request's answer already queued, is handled before returning.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** The next activity the app started, checked for its class, then launched. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Class<T> type) {
        // awaitStarted waits for the intent; launching with that same intent keeps its extras.
        Intent next = awaitStarted(type);
        return launch(type, next);
    }

    protected Intent awaitStarted(Class<? extends Activity> type) {
        // A one-element array lets the lambda hand the found intent back out.
        Intent[] found = new Intent[1];
        await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            // Started intents with no component, or for another class, are discarded until a match
            // appears.
            while (next != null && (next.getComponent() == null || !type.getName().equals(next.getComponent().getClassName()))) {
                next = shadowOf(app).getNextStartedActivity();
            }
            found[0] = next;
            return next != null;
        });
        return found[0];
    }

    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the positive button of the MaterialDialog on screen. */
    protected void confirmDialog() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(View root, int id) {
        // A null root yields an empty string instead of throwing.
        return root == null ? "" : String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The first view of that type under root, depth first. */
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        // Only ViewGroups are searched further, and the first match in depth-first order is
        // returned.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The backend replacement asked directly with the app's token: test setup and read-back. */
    protected JSONObject api(String path, Object... kv) throws Exception {
        StringBuilder query = new StringBuilder();
        // kv alternates key and value: api("/p", "a", 1, "b", "c d") requests "/p?&a=1&b=c+d".
        // Only values are URL-encoded, and an odd count of arguments throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) query.append('&').append(kv[i]).append('=').append(URLEncoder.encode("" + kv[i + 1], "UTF-8"));
        URLConnection c = new URL("http://127.0.0.1:" + server.port() + path + "?" + query).openConnection();
        // Sends the token the app saved under TOKEN, which is empty before login.
        c.setRequestProperty("X-AUTH-TOKEN", ZSpUtil.getString(app, "TOKEN", ""));
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    protected int pay(String code, String meal, String type) throws Exception {
        // Pays through the stub's payOrder endpoint and returns the new order's id from its data
        // object.
        return data("/api/UserOrder/payOrder", "code", code, "meal_id", meal, "pay_type", type).getInt("order_id");
    }

    protected int act(String step, int id) throws Exception {
        // Every step sends the same reason id, comment and score, and the answer is ignored;
        // returning id lets calls be chained.
        api("/api/UserOrder/" + step, "order_id", id, "reasons_id", 1, "comment", "好", "score", 5);
        return id;
    }

    protected JSONObject data(String path, Object... kv) throws Exception {
        // Throws JSONException when the answer has no data object.
        return api(path, kv).getJSONObject("data");
    }

    /** Logs the ready account in through the password-login screen; the app stores its token. */
    protected void login() {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.phone, PHONE);
        type(login, R.id.password, PASSWORD);
        click(login, R.id.login);
        // Login counts as done once MainActivity's start has been requested; the token check then
        // confirms the app stored one.
        awaitStarted(com.dravavel.client.ui.main.MainActivity.class);
        assertEquals(false, ZSpUtil.getString(app, "TOKEN", "").isEmpty());
    }
}
