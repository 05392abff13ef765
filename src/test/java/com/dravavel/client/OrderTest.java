/*
 * Drives ordering end to end against the inherited test server. It covers scanning a machine code
 * to its menu, confirming with a coupon, paying by wallet, Alipay or WeChat, unlocking the wash
 * machine over Bluetooth LE, and the order list's tabs, paging, row actions, refund and review.
 * Server state is prepared with the inherited pay and act helpers, which return order ids, and is
 * read back through data and api, so each test checks both the screens and the stored order.
 * Bluetooth runs on Robolectric shadows: bluetooth() binds a real BleService, machine() publishes
 * the device's GATT service and connects, and written and reply read the last bytes sent and
 * inject the device's notifications. Tab lists are reached with tabList, sized with lay, and read
 * with labels or shown.
 */
package com.dravavel.client;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.dravavel.client.app.AppApplication;
import com.dravavel.client.ui.main.MainActivity;
import com.dravavel.client.ui.menu.MenuActivity;
import com.dravavel.client.ui.order.ConfirmOrderActivity;
import com.dravavel.client.ui.order.ConmentActivity;
import com.dravavel.client.ui.order.MyOrderActivity;
import com.dravavel.client.ui.order.OrderDetailActivity;
import com.dravavel.client.ui.order.fragemnt.PageFragmentAdpter;
import com.dravavel.client.ui.user.RefundActivity;
import com.dravavel.client.ui.user.TarketActivity;
import com.dravavel.client.utils.EventCoust;
import com.dravavel.client.utils.EventTarket;
import com.dravavel.client.utils.ble.BleService;
import com.dravavel.client.utils.ble.ByteUtils;
import com.dravavel.client.wxapi.WXPayEntryActivity;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.yzq.zxinglibrary.android.CaptureActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import razerdp.basepopup.BasePopupSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderTest extends AppTestBase {

    @Test
    public void scanListsTheMachinesMealsAndOpensConfirm() {
        login();
        // The permissions the scan path may request are granted up front, so the flow does not
        // stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = launch(MainActivity.class);
        click(main, R.id.scan);
        Intent scan = awaitStarted(CaptureActivity.class);
        // CaptureActivity is started with the very intent main sent. handleDecode supplies the
        // scanned text, and its result is handed back to main as that request's answer.
        CaptureActivity camera = launch(CaptureActivity.class, scan);
        camera.handleDecode("CW0001");
        shadowOf(main).receiveResult(scan, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        MenuActivity menu = follow(MenuActivity.class);
        RecyclerView meals = list(menu.getWindow().getDecorView());
        // This machine has three meals, and row 1 is the second of them.
        await(() -> meals.getAdapter().getItemCount() == 3);
        View meal = row(meals, 1);
        assertEquals("标准洗车", text(meal, R.id.menu_text));
        meal.performClick();
        Intent confirm = awaitStarted(ConfirmOrderActivity.class);
        // The confirm screen receives the meal id and the machine code as string extras.
        assertEquals("2", confirm.getStringExtra("id"));
        assertEquals("CW0001", confirm.getStringExtra("code"));
    }

    @Test
    public void menuLoadFailureStopsTheSpinner() {
        // The server is stopped before launch, so the menu load fails, and the test passes only if
        // the refresh spinner stops anyway.
        server.stop();
        MenuActivity menu = launch(MenuActivity.class, new Intent(app, MenuActivity.class).putExtra("code", "CW0001"));
        SwipeRefreshLayout swipe = find(menu.getWindow().getDecorView(), SwipeRefreshLayout.class);
        await(() -> !swipe.isRefreshing());
    }

    @Test
    public void couponThenWalletPayDebitsAndOpensInService() throws Exception {
        login();
        // A controller is used instead of launch, so the screen can be paused, stopped and later
        // restarted around the coupon list, as back-navigation would do.
        ActivityController<ConfirmOrderActivity> screen = Robolectric.buildActivity(ConfirmOrderActivity.class, confirm("2", "CW0001")).setup();
        ConfirmOrderActivity confirm = screen.get();
        await(() -> "20.00".equals(text(confirm, R.id.car_money)));
        assertEquals("标准洗车", text(confirm, R.id.car_no));
        click(confirm, R.id.select);
        screen.pause().stop();
        TarketActivity coupons = follow(TarketActivity.class);
        RecyclerView rows = list(coupons.getWindow().getDecorView());
        await(() -> rows.getAdapter().getItemCount() == 3);
        row(rows, 0).findViewById(R.id.view_item).performClick();
        // Picking a coupon row closes the coupon list.
        assertTrue(coupons.isFinishing());
        // restart and resume run the confirm screen's return path, where it applies the picked
        // coupon.
        screen.restart().resume();
        assertEquals("满20减5元券", text(confirm, R.id.car_money1));
        // 20.00 minus the 5 off gives 15.0, shown with one decimal.
        assertEquals("15.0", text(confirm, R.id.car_money2));
        // r3 is the choice that debits the balance, the same one that gets the low-balance refusal
        // in serverRefusalsReachTheUser.
        click(confirm, R.id.r3);
        click(confirm, R.id.pay);
        // Tab 2 is the tab whose rows read 服务中.
        assertEquals(2, paidTab());
        // 200.00 minus the 15 paid leaves 185.00.
        assertEquals("185.00", data("/api/User/userInfo").getString("money"));
    }

    @Test
    public void paidOrderUnlocksTheMachineOverBle() {
        login();
        ConfirmOrderActivity confirm = launch(ConfirmOrderActivity.class, confirm("5", "CW0002"));
        await(() -> "25.00".equals(text(confirm, R.id.car_money)));
        click(confirm, R.id.r3);
        click(confirm, R.id.pay);
        // Set up after paying but before the order list opens, so the list's BleService binding
        // reaches a real service.
        bluetooth();
        MyOrderActivity orders = orders(paidTab());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("CarWash-WASH0002");
        // The unlock registers exactly one LE scan callback, and the device is reported through it
        // under a name tied to machine CW0002.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        BluetoothGattCharacteristic ch = machine(device);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Once services are discovered the app writes this first frame, and the device's reply
        // below prompts the second write.
        assertEquals("AA09E101020406080100FF", written(gatt));
        reply(gatt, ch, "E001E1FF0000");
        // 25 minutes = 1500 s = 0x05DC
        assertEquals("AA05E2010005DC", written(gatt));
        RecyclerView serving = tabList(orders, 2);
        await(() -> "服务中".equals(labels(serving)));
        // bt7 ends the service, and tap confirms the dialog it raises.
        tap(serving, 0, R.id.bt7);
        awaitToast("服务结束");
        // Orders opened again from Mine: no new scan, so nothing reaches the machine.
        MainActivity main = launch(MainActivity.class);
        click(main, R.id.rb_mine);
        click(main, R.id.car_status1);
        follow(MyOrderActivity.class);
        // With no scan callbacks registered, opening the list without a freshly paid order started
        // no scan.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void unlockWithoutBluetoothOnlySaysSo() {
        bluetooth();
        // The adapter is marked unsupported after bluetooth() has enabled it, so only this check
        // can stop the unlock.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        paidOrders();
        awaitToast("蓝牙不可用");
        // A subscriber crash would only be logged, so the log is checked rather than relying on an
        // exception.
        assertFalse(eventBusThrew());
    }

    @Test
    public void unlockScansOnceBluetoothIsSwitchedOn() {
        bluetooth();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        MyOrderActivity orders = paidOrders();
        // With the adapter off, the app asks the system to turn it on, and that request is the
        // next activity it starts.
        Intent ask = shadowOf(orders).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // The adapter is switched on before RESULT_OK is delivered, so the app finds it enabled
        // when it handles the result.
        shadowOf(adapter).setEnabled(true); // the user agrees
        shadowOf(orders).receiveResult(ask, Activity.RESULT_OK, null);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("CarWash-WASH0002");
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        machine(device);
        assertEquals("AA09E101020406080100FF", written(shadowOf(device).getBluetoothGatts().get(0)));
    }

    @Test
    public void wechatPayAnswersReachWXPayEntry() {
        // Each answer finishes the entry activity. Code 0 opens the order list with
        // EventCoust(33), -1 shows a failure toast carrying the code, and -2 shows a cancel toast.
        assertTrue(launch(WXPayEntryActivity.class, wxPay(0)).isFinishing());
        assertEquals(2, paidTab());
        assertTrue(launch(WXPayEntryActivity.class, wxPay(-1)).isFinishing());
        awaitToast("支付失败-1，准备连接蓝牙...");
        assertTrue(launch(WXPayEntryActivity.class, wxPay(-2)).isFinishing());
        awaitToast("取消支付");
    }

    @Test
    public void alipayUnpaidShowsTheCashiersMemo() {
        login();
        alipay();
        awaitToast("用户中途取消");
        // An unpaid Alipay session posts no sticky EventCoust.
        assertEquals(null, EventBus.getDefault().getStickyEvent(EventCoust.class));
    }

    @Test
    @Config(shadows = PaidPayTask.class)
    public void alipayPaidOpensOrdersInService() {
        login();
        alipay();
        assertEquals(2, paidTab());
        assertTrue(ShadowToast.showedToast("支付成功"));
    }

    @Test
    public void orderTabsListTheirStatusesAndPage() throws Exception {
        login();
        // Builds one order in each state. One is in service and the four others are completed,
        // reviewed, refunding and cancelled, followed by six unpaid Alipay orders, eleven in all,
        // created oldest first.
        int serving = pay("CW0001", "1", "wallet");
        act("complete", pay("CW0002", "4", "wallet"));
        act("evaluate", act("complete", pay("CW0003", "6", "wallet")));
        act("refund", act("complete", pay("CW0004", "8", "wallet")));
        act("cancel", pay("CW0002", "4", "alipay"));
        for (int i = 0; i < 6; i++) pay("CW0002", "4", "alipay");
        MyOrderActivity orders = orders(0);
        String unpaid = "待支付,待支付,待支付,待支付,待支付,待支付";
        // Lists read newest first: tab 0's first page holds ten orders, and the oldest one, still
        // in service, waits for the next page. Tab 3 holds one of the two completed orders and tab
        // 4 holds both.
        String[] tabs = {unpaid + ",已取消,退款中,已完成,已完成", unpaid, "服务中", "已完成", "已完成,已完成", "退款中"};
        for (int t = tabs.length - 1; t >= 0; t--) {
            RecyclerView rv = tabList(orders, t);
            String want = tabs[t];
            await(() -> want.equals(labels(rv)));
        }
        // At 600 px only part of the first page fits, so a long scroll reaches the end and asks
        // for page two.
        RecyclerView all = lay(tabList(orders, 0), 600);
        all.scrollBy(0, 100000);
        await(() -> (tabs[0] + ",服务中").equals(labels(all)));
        // A detail opened and closed: the tab starts again and shows every order once, as it now stands.
        act("complete", serving);
        row(all, 0).performClick();
        follow(OrderDetailActivity.class).finish();
        // onStop and onStart are called directly to simulate returning to the list, which must
        // reload from page one without duplicating rows.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(orders);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(orders);
        await(() -> (tabs[0] + ",已完成").equals(labels(all)));
    }

    @Test
    public void rowActionsChangeTheOrderOnTheServer() throws Exception {
        login();
        // Created in the order refunding, serving, unpaid, so tab 0 lists them newest first as
        // unpaid, serving, refunding.
        int refunding = act("refund", act("complete", pay("CW0004", "8", "wallet")));
        int serving = pay("CW0001", "1", "wallet");
        int unpaid = pay("CW0002", "4", "alipay");
        RecyclerView rv = tabList(orders(0), 0);
        await(() -> rv.getAdapter().getItemCount() == 3);
        tap(rv, 0, R.id.bt5);
        awaitToast("取消成功");
        // Status codes match the row labels: 1 待支付, 2 服务中, 3 已完成, 4 退款中, 5 已退款, 6 已取消.
        assertEquals(6, status(unpaid));
        tap(rv, 0, R.id.bt7);
        awaitToast("服务结束");
        assertEquals(3, status(serving));
        tap(rv, 1, R.id.bt8);
        awaitToast("取消成功");
        // bt8 withdraws the refund, so the order returns to 3, completed.
        assertEquals(3, status(refunding));
        // The list is reopened, so rows come fresh from the server rather than from local edits.
        RecyclerView again = tabList(orders(0), 0);
        await(() -> "已取消,已完成,已完成".equals(labels(again)));
        tap(again, 0, R.id.bt1);
        awaitToast("删除成功");
        // After bt1 deletes it, the server no longer knows the order, and the row also leaves the
        // list, going from 3 rows to 2.
        assertEquals("订单不存在", api("/api/UserOrder/detail", "order_id", unpaid).getString("msg"));
        assertEquals(2, again.getAdapter().getItemCount());
    }

    @Test
    public void unpaidRowOpensDetailAndPaysAgain() throws Exception {
        login();
        int[] unpaid = new int[12];
        for (int i = 0; i < unpaid.length; i++) unpaid[i] = pay("CW0002", "4", "alipay");
        MyOrderActivity orders = orders(1);
        RecyclerView rv = lay(tabList(orders, 1), 600);
        // The first page stops at ten rows, and scrolling to the end loads the remaining two.
        await(() -> rv.getAdapter().getItemCount() == 10);
        rv.scrollBy(0, 100000);
        await(() -> rv.getAdapter().getItemCount() == 12);
        row(rv, 0).performClick();
        OrderDetailActivity detail = follow(OrderDetailActivity.class);
        await(() -> "待支付".equals(text(detail, R.id.order_status)));
        // This is the fragment behind tab 1, whose ordrId field records which order a pay-again is
        // for.
        Object page = ((FragmentPagerAdapter) ((ViewPager) orders.findViewById(R.id.viewpager)).getAdapter()).getItem(1);
        // Rows are newest first, so row r is unpaid[11 - r]: row 0 is unpaid[11] and row 3 is
        // unpaid[8].
        for (int r : new int[]{0, 3}) { // rows of page 1, the newest order first
            // Toasts are reset each pass, so the second wait cannot match the first pass's toast.
            ShadowToast.reset();
            tap(rv, r, R.id.bt4);
            awaitToast("用户中途取消");
            assertEquals("" + unpaid[11 - r], ReflectionHelpers.getField(page, "ordrId"));
        }
    }

    @Test
    @Config(shadows = PaidPayTask.class)
    public void payAgainTakesTheOrdersWayAndOpensThePaidOrder() throws Exception {
        login();
        pay("CW0002", "4", "wxpay");
        int alipay = pay("CW0002", "4", "alipay");
        RecyclerView rv = tabList(orders(1), 1);
        // The WeChat order was created first, so row 0 is the Alipay order and row 1 is the WeChat
        // one.
        await(() -> rv.getAdapter().getItemCount() == 2);
        tap(rv, 0, R.id.bt4); // paid in Alipay's cashier: its detail opens
        assertEquals("" + alipay, awaitStarted(OrderDetailActivity.class).getStringExtra("id"));
        AppApplication payer = (AppApplication) BasePopupSDK.getApplication(); // where PageTwo keeps WeChat's appid
        // The appid is blanked first, so its later value proves a fresh WeChat request set it.
        payer.setAppid("");
        tap(rv, 1, R.id.bt4); // a WeChat order goes to WeChat again
        await(() -> "wx0a1b2c3d4e5f6a7b".equals(payer.getAppid()));
    }

    @Test
    public void loadMoreAsksAgainAfterAFailureAndStopsAtTheLastOrder() throws Exception {
        login();
        // Nine refunding orders, two in service and one unpaid make twelve orders: ten on the
        // first page and two on the second.
        for (int i = 0; i < 9; i++) act("refund", act("complete", pay("CW0001", "1", "wallet")));
        pay("CW0001", "1", "wallet");
        pay("CW0002", "4", "wallet");
        pay("CW0003", "6", "alipay");
        MyOrderActivity orders = orders(0);
        RecyclerView all = lay(tabList(orders, 0), 600);
        await(() -> all.getAdapter().getItemCount() == 10);
        offline(true); // no network for one load-more
        all.scrollBy(0, 100000);
        awaitToast("网络请求失败，请检查网络");
        offline(false);
        // A small scroll up first, so the long scroll down moves the list again and reaches the
        // end anew to retry load-more.
        all.scrollBy(0, -100);
        all.scrollBy(0, 100000);
        await(() -> all.getAdapter().getItemCount() == 12);
        // Tab 2 holds the two orders in service and tab 5 the nine refunding ones. At 100 px each
        // list scrolls to its end, asks for more, and must be told there is none.
        for (int[] tab : new int[][]{{2, 2}, {5, 9}}) { // tab, its orders
            RecyclerView rv = lay(tabList(orders, tab[0]), 100);
            await(() -> rv.getAdapter().getItemCount() == tab[1]);
            ShadowToast.reset();
            rv.scrollBy(0, 100000);
            awaitToast("暂无更多数据");
        }
    }

    @Test
    public void listSpinnersStopWhenTheOrdersCannotLoad() throws Exception {
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The answer is HTTP 200 with a six-byte body that is not JSON.
        portal.createContext("/", ex -> { // a Wi-Fi sign-in page answers in the backend's place
            ex.sendResponseHeaders(200, 6);
            ex.getResponseBody().write("<html>".getBytes());
            ex.close();
        });
        portal.start();
        try {
            // Two failures in turn: the unparseable answer, then port 1, where nothing listens.
            // Under both, every tab's spinner must stop.
            for (String base : new String[]{"http://127.0.0.1:" + portal.getAddress().getPort(), "http://127.0.0.1:1"}) {
                System.setProperty("api.base.url", base);
                MyOrderActivity orders = orders(0);
                for (int t = 0; t < 6; t++) {
                    // The spinner is the RecyclerView's direct parent in each page.
                    SwipeRefreshLayout spinner = (SwipeRefreshLayout) tabList(orders, t).getParent();
                    await(() -> !spinner.isRefreshing());
                }
            }
        } finally {
            portal.stop(0);
        }
    }

    @Test
    public void refundWithReasonAndPictureMovesOrderToRefunding() throws Exception {
        login();
        int done = act("complete", pay("CW0001", "2", "wallet"));
        RefundActivity refund = open(RefundActivity.class, done);
        await(() -> "已完成".equals(text(refund, R.id.order_status)));
        click(refund, R.id.tuiqian);
        await(() -> ShadowListPopupWindow.getLatestListPopupWindow() != null);
        // Item 1 of the reason list sets 洗车效果不满意, which the server stores as reasons_id 2.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1);
        assertEquals("洗车效果不满意", text(refund, R.id.refund_reason));
        for (byte pick = 1; pick <= 2; pick++) { // a second pick replaces the first
            Thread.sleep(pick == 2 ? 800 : 0); // the picker ignores a tap within 800 ms of the last
            click(refund, R.id.add_img);
            Intent gallery = awaitStarted(com.luck.picture.lib.PictureSelectorActivity.class);
            File png = File.createTempFile("pick", ".png");
            png.deleteOnExit();
            // The files differ only in their last byte, so the stored image shows which pick was
            // kept.
            Files.write(png.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', pick});
            LocalMedia picked = new LocalMedia();
            picked.setPath(png.getPath());
            shadowOf(refund).receiveResult(gallery, Activity.RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(List.of(picked))));
        }
        click(refund, R.id.submit);
        awaitToast("申请成功");
        JSONObject order = data("/api/UserOrder/detail", "order_id", done);
        // Status 4 is refunding, and the stored image matches the second pick, not the first.
        assertEquals(4, order.getInt("status"));
        assertEquals("2", order.getString("reasons_id"));
        try (InputStream in = new URL(order.getString("images")).openStream()) {
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', 2}, in.readAllBytes());
        }
    }

    @Test
    public void reviewLeavesTheAwaitingReviewTab() throws Exception {
        login();
        int done = act("complete", pay("CW0001", "1", "wallet"));
        ConmentActivity review = open(ConmentActivity.class, done);
        await(() -> "快速冲洗".equals(text(review, R.id.order_name)));
        ((RatingBar) review.findViewById(R.id.starbar)).setRating(4);
        type(review, R.id.content, "洗得很干净");
        click(review, R.id.submit);
        awaitToast("评价成功");
        // The myOrder query with status "0" counts no orders once this one is reviewed.
        assertEquals(0, data("/api/UserOrder/myOrder", "status", "0").getInt("total"));
        // The new review comes first in shop 1's comment list, with its text and score of 4.
        JSONObject comment = data("/api/UserShop/commentList", "shop_id", "1").getJSONArray("data").getJSONObject(0);
        assertEquals("洗得很干净", comment.getString("comment"));
        assertEquals(4, comment.getInt("score"));
    }

    @Test
    public void rowButtonsFollowStatusAndEvaluation() throws Exception {
        MyOrderActivity host = orders(0);
        PageFragmentAdpter adapter = new PageFragmentAdpter(host);
        // org.json accepts the unquoted keys. Rows 0 and 7 are both unpaid, but row 7 is bound
        // after a click listener is set.
        adapter.refreshData(new JSONArray("[{status:1},{status:2},{status:3,is_evaluate:1},{status:3,is_evaluate:2},"
                + "{status:4},{status:5},{status:6},{status:1}]"));
        // One holder is reused for every bind, so each bind must also hide buttons left visible by
        // the previous row.
        PageFragmentAdpter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(host), 0);
        String[] want = {"待支付 bt5", "服务中 bt6 bt7", "已完成 bt1 bt2 bt3", "已完成 bt1 bt2", "退款中 bt8", "已退款 bt1",
                "已取消 bt1", "待支付 bt4 bt5"};
        for (int i = 0; i < want.length; i++) {
            // With a click listener set, an unpaid row also shows bt4.
            if (i == 7) adapter.setOnItemClickListener(position -> { });
            adapter.onBindViewHolder(holder, i);
            assertEquals(want[i], shown(holder.itemView));
        }
    }

    @Test
    public void couponPriceFloorsAtZeroAndFreeCouponPaysByWallet() throws Exception {
        login();
        ConfirmOrderActivity confirm = launch(ConfirmOrderActivity.class, confirm("2", "CW0001"));
        await(() -> "20.00".equals(text(confirm, R.id.car_money)));
        EventBus.getDefault().postSticky(coupon("5.00", 1, ""));
        // 20.00 minus 5.00 gives 15.0.
        assertEquals("15.0", text(confirm, R.id.car_money2));
        EventBus.getDefault().postSticky(coupon("25.00", 1, ""));
        // A 25.00 coupon on a 20.00 meal floors at "0", not a negative price.
        assertEquals("0", text(confirm, R.id.car_money2));
        // Row 1 of the stored coupons supplies the free coupon's use_type and id.
        JSONObject free = data("/api/UserCoupon/myCoupon").getJSONArray("data").getJSONObject(1); // 免费洗车券
        EventBus.getDefault().postSticky(coupon("0.00", free.getInt("use_type"), free.getString("id")));
        assertEquals("0", text(confirm, R.id.car_money2));
        // Back from the coupon list without a pick: the coupon is dropped and the full price shows.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(confirm);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(confirm);
        // After the return without a pick, the coupon label is empty and the full 20.0 shows.
        assertEquals("|20.0", text(confirm, R.id.car_money1) + "|" + text(confirm, R.id.car_money2));
        assertFalse(eventBusThrew()); // the dropped coupon came back readable
        EventBus.getDefault().postSticky(coupon("0.00", free.getInt("use_type"), free.getString("id")));
        click(confirm, R.id.pay); // WeChat stays ticked: the free coupon still pays by wallet
        awaitStarted(MyOrderActivity.class);
        JSONObject order = data("/api/UserOrder/myOrder", "status", "2").getJSONArray("data").getJSONObject(0);
        // The order is stored as wallet, with 0.00 paid, and the balance stays at 200.00.
        assertEquals("wallet", order.getString("pay_type"));
        assertEquals("0.00", order.getString("actual_payment"));
        assertEquals("200.00", data("/api/User/userInfo").getString("money"));
    }

    @Test
    public void bleServiceBroadcastsEachStepAndTheData() {
        bluetooth();
        BleService ble = Robolectric.setupService(BleService.class);
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter(); // the actions the screens listen for
        for (String a : "GATT_CONNECTED GATT_DISCONNECTED GATT_SERVICES_DISCOVERED DATA_AVAILABLE CONNECTING_FAIL".split(" ")) {
            // Each action is "com.yl.ble.ACTION_" plus a suffix. That prefix is 18 characters,
            // which the receiver strips before recording.
            filter.addAction("com.yl.ble.ACTION_" + a);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                byte[] data = intent.getByteArrayExtra("com.yl.ble.EXTRA_DATA");
                seen.add(intent.getAction().substring(18) + (data == null ? "" : " " + ByteUtils.byteArrayToHexString(data)));
            }
        }, filter);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // An unparseable address must broadcast CONNECTING_FAIL without creating a connection.
        ble.connect(adapter, "not an address");
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
        ble.connect(adapter, device.getAddress());
        BluetoothGattCharacteristic ch = machine(device);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        reply(gatt, ch, "E001E1FF0000");
        // The reported disconnection is what produces the final GATT_DISCONNECTED broadcast.
        shadowOf(gatt).notifyDisconnection(device.getAddress());
        idle();
        assertEquals("[CONNECTING_FAIL, GATT_CONNECTED, GATT_SERVICES_DISCOVERED, DATA_AVAILABLE E001E1FF0000, GATT_DISCONNECTED]",
                seen.toString());
    }

    @Test
    public void serverRefusalsReachTheUser() throws Exception {
        login();
        for (int i = 0; i < 5; i++) act("complete", pay("CW0001", "3", "wallet")); // 200 - 5 x 35 = 25 left
        ConfirmOrderActivity confirm = launch(ConfirmOrderActivity.class, confirm("3", "CW0001"));
        // Meal 3 costs 35.00, more than the 25 left, so the wallet pay must be refused.
        await(() -> "35.00".equals(text(confirm, R.id.car_money)));
        click(confirm, R.id.r3);
        click(confirm, R.id.pay);
        awaitToast("余额不足，请先充值或选择其他支付方式");
        int serving = pay("CW0002", "4", "wallet");
        RecyclerView rv = tabList(orders(2), 2);
        await(() -> "服务中".equals(labels(rv)));
        act("complete", serving); // ended elsewhere: the row still offers 结束服务
        tap(rv, 0, R.id.bt7);
        awaitToast("订单不在服务中，不能结束服务");
    }

    private MyOrderActivity orders(int tab) {
        // The int extra "code" selects the tab the list opens on.
        return launch(MyOrderActivity.class, new Intent(app, MyOrderActivity.class).putExtra("code", tab));
    }

    /** CW0002's order confirmed (its data is what the unlock sends) and paid: the order list, unlocking. */
    private MyOrderActivity paidOrders() {
        login();
        ConfirmOrderActivity confirm = launch(ConfirmOrderActivity.class, confirm("5", "CW0002"));
        await(() -> "25.00".equals(text(confirm, R.id.car_money)));
        // No payment is made. The sticky EventCoust(33) that a payment leaves behind is posted
        // directly, so the order list starts unlocking.
        EventBus.getDefault().postSticky(new EventCoust(33));
        return orders(2);
    }

    /** EventBus only logs what a subscriber throws. */
    private static boolean eventBusThrew() {
        // True when any ERROR-level entry was logged under the EventBus tag.
        return ShadowLog.getLogsForTag("EventBus").stream().anyMatch(l -> l.type == Log.ERROR);
    }

    /** EventCoust(33) posted and the order list opened: its tab. */
    private int paidTab() {
        // Reads the opening tab from the list's intent, and also requires the sticky event's code
        // to be 33.
        int tab = awaitStarted(MyOrderActivity.class).getIntExtra("code", 0);
        assertEquals(33, EventBus.getDefault().getStickyEvent(EventCoust.class).getCode());
        return tab;
    }

    private <T extends Activity> T open(Class<T> type, int orderId) {
        // The order id travels as a string extra named id.
        return launch(type, new Intent(app, type).putExtra("id", "" + orderId));
    }

    private Intent confirm(String meal, String code) {
        return new Intent(app, ConfirmOrderActivity.class).putExtra("id", meal).putExtra("code", code);
    }

    private void alipay() {
        ConfirmOrderActivity confirm = launch(ConfirmOrderActivity.class, confirm("1", "CW0001"));
        await(() -> "10.00".equals(text(confirm, R.id.car_money)));
        click(confirm, R.id.r2);
        click(confirm, R.id.pay);
    }

    private static EventTarket coupon(String price, int useType, String id) {
        EventTarket coupon = new EventTarket();
        coupon.setPrice(price);
        coupon.setUse_type(useType);
        coupon.setId(id);
        return coupon;
    }

    /** WeChat's answer to a payment, as its app hands it to WXPayEntryActivity. */
    private Intent wxPay(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.extData = "WASH0001";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The same SDK version goes into both the version extra and the checksum, so the two
        // agree.
        String content = "weixin://sendresp?appid=wx0a1b2c3d4e5f6a7b", wx = "com.tencent.mm";
        return new Intent(app, WXPayEntryActivity.class).putExtras(bundle).putExtra("wx_token_key", wx + ".openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", 0x28000000).putExtra("_mmessage_appPackage", wx)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 0x28000000, wx));
    }

    /** Bluetooth on and permitted; binding BleService gets a real one. */
    private void bluetooth() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent bind = new Intent(app, BleService.class);
        // Any bindService for BleService gets a freshly set-up service's binder, so screens talk
        // to a real BleService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, BleService.class),
                Robolectric.setupService(BleService.class).onBind(bind));
    }

    /** The wash machine: its serial service, then the connection it accepts. */
    private BluetoothGattCharacteristic machine(BluetoothDevice device) {
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Publishes service FFE0 with characteristic FFE1, writable and notifying, plus the
        // standard 2902 client-configuration descriptor used to switch notifications on.
        BluetoothGattService service = new BluetoothGattService(uuid("FFE0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid("FFE1"), BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ch);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(ch);
        // The connection is reported only after the service is published, so discovery finds it.
        // idle then runs the queued main-looper work, including any first write.
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle();
        return ch;
    }

    private static String written(BluetoothGatt gatt) {
        // Hex of the last bytes written to this connection, compared against the frames the app
        // should send.
        return ByteUtils.byteArrayToHexString(shadowOf(gatt).getLatestWrittenBytes());
    }

    private static void reply(BluetoothGatt gatt, BluetoothGattCharacteristic ch, String hex) {
        ch.setValue(ByteUtils.hexStr2Byte(hex));
        // Sets the characteristic's value and fires the app's own change callback, as a device
        // notification would.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
        idle();
    }

    private static UUID uuid(String short16) {
        // Expands a 16-bit id into the Bluetooth base UUID, for example "2902" becomes
        // 00002902-0000-1000-8000-00805F9B34FB.
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805F9B34FB");
    }

    private int status(int id) throws Exception {
        return data("/api/UserOrder/detail", "order_id", id).getInt("status");
    }

    private RecyclerView tabList(MyOrderActivity orders, int tab) {
        ((TabLayout) orders.findViewById(R.id.tablayout)).getTabAt(tab).select();
        // Selecting the tab only takes effect once the main looper runs, so it is idled before the
        // page is read.
        idle();
        ViewPager pager = orders.findViewById(R.id.viewpager);
        return list(((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView());
    }

    private static RecyclerView list(View view) {
        return find(view, RecyclerView.class);
    }

    private static RecyclerView lay(RecyclerView rv, int height) {
        // Robolectric views have no size until measured and laid out, and a RecyclerView binds
        // only the rows that fit. The width is fixed at 1080 and the height is chosen.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, height);
        return rv;
    }

    private static View row(RecyclerView rv, int position) {
        // Lays the list out 20000 px tall so the wanted row is bound, which leaves the list that
        // tall until lay is called again.
        return lay(rv, 20000).findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(RecyclerView rv, int position, int button) {
        row(rv, position).findViewById(button).performClick();
        idle();
        // Every row button except bt4 raises a confirm dialog, which is confirmed here.
        if (button != R.id.bt4) confirmDialog();
    }

    private static String labels(RecyclerView rv) {
        StringBuilder out = new StringBuilder();
        // Each row's status label, joined by commas in list order; row() enlarges the list first
        // so every row is bound.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) out.append(i == 0 ? "" : ",").append(text(row(rv, i), R.id.status_order));
        return out.toString();
    }

    private static String shown(View row) {
        StringBuilder out = new StringBuilder(text(row, R.id.status_order));
        int[] buttons = {R.id.bt1, R.id.bt2, R.id.bt3, R.id.bt4, R.id.bt5, R.id.bt6, R.id.bt7, R.id.bt8};
        // Appends bt1 to bt8 by index for each button currently visible.
        for (int i = 0; i < buttons.length; i++) if (row.findViewById(buttons[i]).getVisibility() == View.VISIBLE) out.append(" bt").append(i + 1);
        return out.toString();
    }

    private static void idle() {
        // Runs every task queued on the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
