package com.dravavel.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravavel.client.app.AppApplication;
import com.dravavel.client.data.http.ZHttpUtil;
import com.dravavel.client.data.http.ZRequestListener;
import com.dravavel.client.data.http.ZTools;
import com.dravavel.client.ui.login.LoginActivity;
import com.dravavel.client.ui.main.MainActivity;
import com.dravavel.client.ui.order.MyOrderActivity;
import com.dravavel.client.ui.shop.ShopDetailActivity;
import com.dravavel.client.ui.user.AccountActivity;
import com.dravavel.client.ui.user.AddCarActivity;
import com.dravavel.client.ui.user.HelpActivity;
import com.dravavel.client.ui.user.InformationActivity;
import com.dravavel.client.ui.user.InviteActivity;
import com.dravavel.client.ui.user.MessageActivity;
import com.dravavel.client.ui.user.MyWalletActivity;
import com.dravavel.client.ui.user.SetActivity;
import com.dravavel.client.ui.user.TarketActivity;
import com.dravavel.client.ui.user.XieyiActivity;
import com.dravavel.client.ui.user.chat.ChatActivity;
import com.dravavel.client.ui.user.fragemnt.TarketInActivity;
import com.dravavel.client.utils.EventTarket;
import com.dravavel.client.utils.ZSpUtil;
import com.google.android.material.tabs.TabLayout;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 19-28: the Mine tab and the user's screens behind it. */
public class UserTest extends AppTestBase {

    /**
     * AppApplication.getAppid() must report this value once a WeChat payment or share has started;
     * the wallet and invite tests poll for it.
     */
    private static final String WX_APPID = "wx0a1b2c3d4e5f6a7b";

    @Test
    public void mineShowsProfileAndOpensItsLinks() {
        login();
        MainActivity main = launch(MainActivity.class);
        click(main, R.id.rb_mine);
        // The name and the balance appear only after the profile request answers, so the test
        // waits for both before it taps any link.
        await(() -> "测试用户".equals(text(main, R.id.user_name)) && "200.00".equals(text(main, R.id.money)));
        // Each row holds a view id, the activity that view must start, and the "code" int extra
        // that intent must carry. A -1 means the intent has no code, because getIntExtra returns
        // its default of -1. For example, car_status2 must start MyOrderActivity with code 2.
        Object[][] links = {{R.id.car_status1, MyOrderActivity.class, 0}, {R.id.car_status2, MyOrderActivity.class, 2},
                {R.id.car_status3, MyOrderActivity.class, 3}, {R.id.car_status4, MyOrderActivity.class, 4},
                {R.id.car_status5, MyOrderActivity.class, 5}, {R.id.mytarket, MyWalletActivity.class, -1},
                {R.id.tarket, TarketInActivity.class, -1}, {R.id.car_info, AddCarActivity.class, -1},
                {R.id.message, MessageActivity.class, -1}, {R.id.help, HelpActivity.class, -1},
                {R.id.set, SetActivity.class, -1}, {R.id.head, InformationActivity.class, -1}};
        for (Object[] link : links) {
            click(main, (int) link[0]);
            // getNextStartedActivity takes the intent off Robolectric's queue, so each click is
            // checked against its own intent. A click that starts nothing gives null, and
            // getComponent then fails the test.
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) link[1]).getName(), next.getComponent().getClassName());
            assertEquals(link[2], next.getIntExtra("code", -1));
        }
    }

    @Test
    public void editProfileUploadsPickedAvatarAndSavesNameAndAddress() throws Exception {
        login();
        InformationActivity info = launch(InformationActivity.class);
        assertEquals("测试用户", text(info, R.id.nickname));
        click(info, R.id.total);
        // The avatar row must start the picker for a result, and that intent is kept so
        // receiveResult can answer it.
        Intent gallery = shadowOf(info).getNextStartedActivityForResult().intent;
        File picture = new File(app.getCacheDir(), "head.png");
        // A PNG signature followed by three bytes; the avatar URL saved later must serve exactly
        // these bytes.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        Files.write(picture.toPath(), bytes);
        LocalMedia media = new LocalMedia();
        media.setPath(picture.getPath());
        // Hands back what PictureSelector would: a list with one LocalMedia whose path is the
        // written file.
        shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(Collections.singletonList(media))));
        // Right after the pick, submit must be disabled; the test then waits until the app holds
        // an "avatar" value in ZTools before it edits the fields.
        assertFalse(info.findViewById(R.id.submit).isEnabled());
        await(() -> ZTools.getInstance().get("avatar") != null);
        type(info, R.id.nickname, "小明");
        type(info, R.id.address, "北京市朝阳区");
        click(info, R.id.submit);
        awaitToast("修改成功");
        assertTrue(info.isFinishing());
        // On success the app stores the new name locally before finishing.
        assertEquals("小明", ZSpUtil.getString(app, "NAME", ""));
        String avatar = ZSpUtil.getString(app, "AVATAR", "");
        // AVATAR holds a URL, and reading it must return the uploaded bytes.
        try (InputStream in = new URL(avatar).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // Blanking ADDRESS and AVATAR and then reopening the Mine tab checks that the profile load
        // writes both back from the server, with the same values.
        ZSpUtil.putString(app, "ADDRESS", "");
        ZSpUtil.putString(app, "AVATAR", "");
        MainActivity main = launch(MainActivity.class);
        click(main, R.id.rb_mine);
        await(() -> "小明".equals(text(main, R.id.user_name)));
        assertEquals("北京市朝阳区", ZSpUtil.getString(app, "ADDRESS", ""));
        assertEquals(avatar, ZSpUtil.getString(app, "AVATAR", ""));
    }

    @Test
    public void carsAreAddedListedAndDeletedAfterConfirming() {
        login();
        AddCarActivity cars = launch(AddCarActivity.class);
        RecyclerView rv = list(cars);
        addCar(cars, "大众", "朗逸", "鄂A12345");
        awaitToast("添加成功");
        await(() -> count(rv) == 1);
        // A car with an empty plate number is still accepted, which brings the list to two rows.
        addCar(cars, "丰田", "卡罗拉", "");
        await(() -> count(rv) == 2);
        row(rv, 0).findViewById(R.id.del).performClick();
        // Deletion waits for the confirm dialog; confirmDialog accepts it, and the list is one row
        // shorter by the time the toast shows.
        confirmDialog();
        awaitToast("删除成功");
        assertEquals(1, count(rv));
        // A fresh screen reloads the cars from the server, so the deletion must have reached it;
        // the survivor is the car added second.
        RecyclerView again = list(launch(AddCarActivity.class));
        await(() -> count(again) == 1);
        assertEquals("丰田", text(row(again, 0), R.id.car_no));
    }

    @Test
    public void walletRechargesByWechatAndAlipayAndBillPages() throws Exception {
        login();
        MyWalletActivity wallet = launch(MyWalletActivity.class);
        RecyclerView options = list(wallet);
        await(() -> count(options) == 4);
        // Option 1 fills the custom amount with 100.
        row(options, 1).findViewById(R.id.l1).performClick();
        assertEquals("100", text(wallet, R.id.else_money));
        // r1 pays by WeChat, and the only sign of that here is the app id the app records.
        click(wallet, R.id.r1);
        click(wallet, R.id.submit);
        await(() -> WX_APPID.equals(((AppApplication) app).getAppid()));
        click(wallet, R.id.r2);
        click(wallet, R.id.submit);
        awaitToast("用户中途取消");
        // An amount of 0 is rejected before any payment starts.
        type(wallet, R.id.else_money, "0");
        click(wallet, R.id.submit);
        awaitToast("请输入充值金额");

        // Creates eleven paid and completed wash orders from the wallet, so the bill spans two
        // pages. The first page shows 10 rows, a load-more brings the count to 11, and a further
        // load finds nothing more.
        for (int i = 0; i < 11; i++) {
            String order = call(wallet, "/api/UserOrder/payOrder", "code", "CW0001", "meal_id", 1, "pay_type", "wallet").optString("order_id");
            call(wallet, "/api/UserOrder/complete", "order_id", order);
        }
        click(wallet, R.id.bt);
        AccountActivity bill = follow(AccountActivity.class);
        RecyclerView rows = list(bill);
        await(() -> count(rows) == 10);
        // Each wash appears as 洗车 with a charge of -10.00.
        assertEquals("洗车 -10.00", text(row(rows, 0), R.id.status) + " " + text(row(rows, 0), R.id.price));
        // While offline, scrolling to the end starts a load-more that fails with the network
        // toast.
        offline(true);
        rows.scrollBy(0, 100000);
        awaitToast("网络请求失败，请检查网络");
        offline(false);
        // The list is already at its end, so scrolling down again would move nothing and give
        // PullLoadMoreRecyclerView no onScrolled. Backing up by 100 pixels first makes the next
        // downward scroll real, which fires onLoadMore again.
        rows.scrollBy(0, -100);
        rows.scrollBy(0, 100000);
        await(() -> count(rows) == 11);
        // A third load-more finds no page beyond the 11 rows and must toast 暂无更多数据.
        rows.scrollBy(0, 100000);
        awaitToast("暂无更多数据");
    }

    @Test
    public void couponPickTakesOnlyUsableOnesAndViewListsAll() {
        login();
        // Offline first: the failed load must show the toast and stop the refresh spinner, not
        // leave it turning.
        offline(true);
        TarketActivity down = launch(TarketActivity.class);
        awaitToast("网络请求失败，请检查网络");
        assertFalse(find(down.getWindow().getDecorView(), SwipeRefreshLayout.class).isRefreshing());
        offline(false);
        TarketActivity pick = launch(TarketActivity.class);
        RecyclerView rv = list(pick);
        await(() -> count(rv) == 3);
        // Row 2 cannot be picked: the screen stays open and posts no sticky EventTarket. The
        // assertNull also needs no EventTarket left over from earlier in the process.
        row(rv, 2).findViewById(R.id.view_item).performClick();
        assertFalse(pick.isFinishing());
        assertNull(EventBus.getDefault().getStickyEvent(EventTarket.class));
        // Picking a usable coupon posts it as a sticky EventTarket with its name and price and
        // closes the screen.
        row(rv, 0).findViewById(R.id.view_item).performClick();
        EventTarket picked = EventBus.getDefault().getStickyEvent(EventTarket.class);
        assertEquals("满20减5元券 5.00", picked.getName() + " " + picked.getPrice());
        assertTrue(pick.isFinishing());

        // The view-only screen lists all three coupons, and the one in row 2 is marked used.
        RecyclerView view = list(launch(TarketInActivity.class));
        await(() -> count(view) == 3);
        assertEquals("免费洗车券", text(row(view, 1), R.id.text_name));
        assertEquals(View.VISIBLE, row(view, 2).findViewById(R.id.used).getVisibility());
    }

    @Test
    public void messagesListShopChatsAndOrderChanges() throws Exception {
        login();
        ShopDetailActivity shop = launch(ShopDetailActivity.class, new Intent(app, ShopDetailActivity.class).putExtra("id", "1"));
        await(() -> !text(shop, R.id.shop_name).trim().isEmpty());
        String name = text(shop, R.id.shop_name);
        // Opening the customer-service chat is what puts this shop's conversation into the message
        // list checked below.
        click(shop, R.id.kefu);
        follow(ChatActivity.class);
        // Paying an order must produce a 支付成功 system message carrying this order number.
        String orderNo = call(shop, "/api/UserOrder/payOrder", "code", "CW0001", "meal_id", 1, "pay_type", "wallet").optString("order_no");

        MessageActivity messages = launch(MessageActivity.class);
        // A conversation row's text starts with the chat name, followed by a newline and the last
        // message, so the match is on the prefix. The tap must start ChatActivity with a ChatInfo
        // for this shop.
        withText(messages.getWindow().getDecorView(), name).performClick();
        ChatInfo chat = (ChatInfo) awaitStarted(ChatActivity.class).getSerializableExtra("chatInfo");
        assertEquals(name, chat.getChatName());
        ((TabLayout) messages.findViewById(R.id.tablayout)).getTabAt(1).select();
        RecyclerView system = list(messages);
        await(() -> count(system) == 1);
        assertEquals("支付成功 " + orderNo, text(row(system, 0), R.id.title) + " " + text(row(system, 0), R.id.order_no));
    }

    @Test
    public void helpListsEntries() {
        login();
        RecyclerView rv = list(launch(HelpActivity.class));
        await(() -> count(rv) == 4);
        assertEquals("如何扫码洗车？", text(row(rv, 0), R.id.name));
    }

    @Test
    public void settingsOpenAgreementAndLogOutAfterConfirming() {
        login();
        SetActivity set = launch(SetActivity.class);
        click(set, R.id.xieyi);
        follow(XieyiActivity.class);
        click(set, R.id.quit);
        confirmDialog();
        // The default "x" makes the check fail if TOKEN is removed instead of stored as an empty
        // string.
        assertEquals("", ZSpUtil.getString(app, "TOKEN", "x"));
        assertTrue(set.isFinishing());
        awaitStarted(LoginActivity.class);
    }

    @Test
    public void inviteSharesThroughWechat() {
        // Nothing is logged in here.
        InviteActivity invite = launch(InviteActivity.class);
        click(invite, R.id.share);
        // Sharing starts WeChat, as seen through the recorded app id, and leaves the invite screen
        // open.
        await(() -> WX_APPID.equals(((AppApplication) app).getAppid()));
        assertFalse(invite.isFinishing());
    }

    @Test
    public void forcedOfflineLogsOutToLogin() {
        login();
        launch(MainActivity.class);
        TUIKit.forceOffline();
        Intent next = awaitStarted(LoginActivity.class);
        assertTrue(next.getBooleanExtra("logout", false));
        assertEquals("", ZSpUtil.getString(app, "TOKEN", "x"));
        awaitToast("您的帐号已在其它终端登录");
    }

    /**
     * Fills the brand, model and plate fields in that order, then taps add; an empty plate is
     * typed as an empty string.
     */
    private void addCar(Activity cars, String brand, String model, String number) {
        type(cars, R.id.car_no, brand);
        type(cars, R.id.car_no1, model);
        type(cars, R.id.car_num, number);
        click(cars, R.id.addcar);
    }

    /** A request through the app's own ZHttpUtil; returns the answer's data. */
    private JSONObject call(Activity activity, String path, Object... kv) throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) params.put((String) kv[i], kv[i + 1]);
        String[] answer = new String[1];
        ZHttpUtil.onNoCacheRequestPost(activity, path, params, new ZRequestListener() {
            @Override
            public void onSuccess(int code, Object body) {
                answer[0] = body.toString();
            }

            @Override
            public void onFailure() {
                answer[0] = "{}";
            }
        });
        // The one-element array is the holder the listener writes into; the loop polls it until
        // either callback has run.
        await(() -> answer[0] != null);
        JSONObject json = new JSONObject(answer[0]);
        assertEquals(answer[0], 1, json.optInt("code"));
        // The answer must carry a "data" object, or getJSONObject throws.
        return json.getJSONObject("data");
    }

    /** The screen's list (a RecyclerView, or the one inside the pull-to-load list). */
    private static RecyclerView list(Activity activity) {
        // Takes the first RecyclerView in a depth-first walk, which includes the one inside a
        // pull-to-load list.
        return find(activity.getWindow().getDecorView(), RecyclerView.class);
    }

    private static int count(RecyclerView rv) {
        // A list whose adapter is not set yet counts as empty, so await can poll before the first
        // answer arrives.
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    /** Lays the list out (a screen's worth) around row pos and returns that row. */
    private View row(RecyclerView rv, int pos) {
        // Robolectric does not lay views out by itself. Scrolling, measuring exactly 480x300 and
        // laying out creates the holders around pos, and idling runs any posted work. A position
        // that was not laid out has no holder, so itemView throws.
        rv.scrollToPosition(pos);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 300);
        shadowOf(Looper.getMainLooper()).idle();
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static View withText(View root, String prefix) {
        return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix));
    }

    /**
     * Walks the tree in pre-order, testing the root before its children, and returns the first
     * match or null.
     */
    private static View find(View v, java.util.function.Predicate<View> test) {
        if (test.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }
}
