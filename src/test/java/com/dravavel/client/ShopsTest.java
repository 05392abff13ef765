/*
 * Robolectric tests that drive the shop screens through AppTestBase's helpers: the main tab bar,
 * the home list of nearby shops and its location picker, the shop list's paging, sorting, area
 * filter and search, the shop detail page with its navigation, sharing, chat and comments, and the
 * gates that stop paging at the total. Each test signs in or launches a screen, waits on the main
 * looper until adapters reach the counts it expects, then clicks views and reads their text.
 * Screens that answer through activity results are linked by hand, their results forwarded with
 * receiveResult. Private helpers at the end supply layout passes, popup lookups and a
 * pull-to-refresh that Robolectric cannot animate.
 */
package com.dravavel.client;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.dravavel.client.app.AppApplication;
import com.dravavel.client.ui.main.CarActivity;
import com.dravavel.client.ui.main.MainActivity;
import com.dravavel.client.ui.main.MapActivity;
import com.dravavel.client.ui.main.fragment.Carfragment;
import com.dravavel.client.ui.main.fragment.HomeFragment;
import com.dravavel.client.ui.main.fragment.MapSerachActivity;
import com.dravavel.client.ui.main.fragment.MineFragment;
import com.dravavel.client.ui.main.fragment.ShopFragment;
import com.dravavel.client.ui.shop.PicActivity;
import com.dravavel.client.ui.shop.SeeConmnentActivity;
import com.dravavel.client.ui.shop.ShopDetailActivity;
import com.dravavel.client.ui.user.InviteActivity;
import com.dravavel.client.ui.user.MyWalletActivity;
import com.dravavel.client.ui.user.chat.ChatActivity;
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShopsTest extends AppTestBase {

    /**
     * At the default density the 800dp height is the 800 pixels that aboveTheBar measures against.
     */
    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void mainTabsSwitchOnTheBottomBar() {
        login();
        MainActivity main = located(30.5059, 114.3982);
        // shown fails if more than one fragment is visible, so this also proves the other tabs are
        // hidden.
        assertEquals(HomeFragment.class, shown(main).getClass());
        RecyclerView near = shown(main).getView().findViewById(R.id.recycler_view);
        // The first page of the home list holds ten shops.
        await(() -> near.getAdapter().getItemCount() == 10);
        View bar = main.findViewById(R.id.main_group);
        // Scrolling far past the end brings the last row, position 9, into view; it must sit
        // wholly above the bottom tab bar, not under it.
        near.scrollBy(0, 100000);
        aboveTheBar(near.getLayoutManager().findViewByPosition(9), bar);
        click(main, R.id.rb_car);
        RecyclerView shops = find(shown(main).getView(), RecyclerView.class);
        await(() -> shops.getAdapter().getItemCount() == 10);
        assertEquals(Carfragment.class, shown(main).getClass());
        shops.scrollBy(0, 100000);
        // Scrolling to the end of the shop tab loads a second page, taking the count from 10 to
        // 12.
        await(() -> shops.getAdapter().getItemCount() == 12);
        shops.scrollBy(0, 100000);
        aboveTheBar(shops.getLayoutManager().findViewByPosition(11), bar);
        click(main, R.id.rb_shop);
        assertEquals(ShopFragment.class, shown(main).getClass());
        click(main, R.id.rb_mine);
        assertEquals(MineFragment.class, shown(main).getClass());
        // The profile name arrives asynchronously, so the test waits for it instead of asserting
        // at once.
        await(() -> "测试用户".equals(text(shown(main).getView(), R.id.user_name)));
        // Scrolling the Mine page to its bottom checks that its last entry, the help row, stays
        // clear of the tab bar.
        shown(main).getView().scrollBy(0, 100000);
        aboveTheBar(main.findViewById(R.id.help), bar);
        click(main, R.id.rb_home);
        assertEquals(HomeFragment.class, shown(main).getClass());
    }

    @Test
    public void homeListsNearbyShopsAndChangesLocation() {
        login();
        MainActivity main = located(30.5059, 114.3982);
        View home = shown(main).getView();
        RecyclerView shops = home.findViewById(R.id.recycler_view);
        await(() -> shops.getAdapter().getItemCount() == 10);
        // The banner's pager holds three pages.
        assertEquals(3, find(home.findViewById(R.id.banner), ViewPager.class).getAdapter().getCount());
        assertEquals("鲁巷快洗店", text(row(shops, 0), R.id.car_name));
        // The distance must read as under one kilometre with two decimals, for example 0.35km.
        assertTrue(text(row(shops, 0), R.id.distance).matches("0\\.\\d\\dkm"));

        home.findViewById(R.id.loction).performClick();
        // The home fragment starts MapActivity for a result; the shadow keeps that intent so the
        // map can be launched by hand and its answer fed back.
        IntentForResult toMap = shadowOf(main).getNextStartedActivityForResult();
        MapActivity map = launch(MapActivity.class, toMap.intent);
        click(map, R.id.map_search);
        IntentForResult toSearch = shadowOf(map).getNextStartedActivityForResult();
        MapSerachActivity search = launch(MapSerachActivity.class, toSearch.intent);
        // Typing a place name fills the search list asynchronously, so the test waits for at least
        // one row.
        type(search, R.id.search, "黄鹤楼");
        RecyclerView places = search.findViewById(R.id.recycler_view);
        await(() -> places.getAdapter().getItemCount() > 0);
        row(places, 0).performClick();
        // The search screen answers with result code 55 and the map with 88; activities built
        // separately by Robolectric don't deliver results to each other, so each is passed back
        // with receiveResult.
        assertEquals(55, shadowOf(search).getResultCode());
        shadowOf(map).receiveResult(toSearch.intent, 55, shadowOf(search).getResultIntent());
        click(map, R.id.map_confirm);
        assertEquals(88, shadowOf(map).getResultCode());
        shadowOf(main).receiveResult(toMap.intent, 88, shadowOf(map).getResultIntent());
        // Once the new location arrives the list reloads, and a different shop comes first.
        await(() -> "司门口便民洗车".equals(text(row(shops, 0), R.id.car_name)));
        assertEquals("武汉市", text(home, R.id.address));

        // The three home shortcuts each open their own screen: invite, wallet and the shop list.
        home.findViewById(R.id.car_wash).performClick();
        awaitStarted(InviteActivity.class);
        home.findViewById(R.id.youhui).performClick();
        awaitStarted(MyWalletActivity.class);
        home.findViewById(R.id.search).performClick();
        awaitStarted(CarActivity.class);
    }

    @Test
    public void shopListPagesSortsFiltersAndSearches() {
        login();
        MainActivity main = located(30.5059, 114.3982);
        RecyclerView near = shown(main).getView().findViewById(R.id.recycler_view);
        await(() -> near.getAdapter().getItemCount() == 10);
        click(main, R.id.rb_car);
        View car = shown(main).getView();
        RecyclerView shops = find(car.findViewById(R.id.recycler_view), RecyclerView.class);
        await(() -> shops.getAdapter().getItemCount() == 10);

        // Scrolling to the end fetches page 2 (10 + 2 = 12); a pull reloads page 1 alone, dropping
        // back to 10.
        scrollDown(shops);
        await(() -> shops.getAdapter().getItemCount() == 12);
        pull(shops);
        await(() -> shops.getAdapter().getItemCount() == 10);

        // Sort choice l2 puts a 5.0 rating first and sets its label; l1 restores the order seen at
        // first.
        car.findViewById(R.id.sort).performClick();
        pop(R.id.l2).performClick();
        await(() -> text(row(shops, 0), R.id.conment).startsWith("5.0分"));
        assertEquals("评分最高", text(car, R.id.sort_text));
        pop(R.id.l1).performClick();
        await(() -> "鲁巷快洗店".equals(text(row(shops, 0), R.id.car_name)));

        car.findViewById(R.id.distance_select).performClick();
        // The area popup has two levels: picking the second of four entries fills the second list
        // with three, the first of which becomes the label.
        RecyclerView counties = (RecyclerView) pop(R.id.recycler_view1);
        await(() -> counties.getAdapter().getItemCount() == 4);
        row(counties, 1).performClick();
        RecyclerView districts = (RecyclerView) pop(R.id.recycler_view2);
        await(() -> districts.getAdapter().getItemCount() == 3);
        row(districts, 0).performClick();
        assertEquals("中南路", text(car, R.id.distance_text));
        // bt2 applies the chosen area, leaving two shops.
        pop(R.id.bt2).performClick();
        await(() -> shops.getAdapter().getItemCount() == 2);
        assertTrue(text(row(shops, 1), R.id.car_name).contains("中南路"));

        ((EditText) car.findViewById(R.id.search)).setText("光谷");
        // The icon runs the search on the box's text; both shops matching 光谷 are listed in this
        // order.
        car.findViewById(R.id.search_img).performClick();
        await(() -> text(row(shops, 0), R.id.car_name).equals("光谷洗车中心"));
        assertEquals("光谷自助洗车站", text(row(shops, 1), R.id.car_name));
    }

    @Test
    public void shopListStartsOverOnRestartSortAndKeyboardSearch() {
        login();
        ActivityController<CarActivity> c = Robolectric.buildActivity(CarActivity.class).setup();
        RecyclerView shops = find(c.get().findViewById(R.id.recycler_view), RecyclerView.class);
        await(() -> shops.getAdapter().getItemCount() == 10);
        scrollDown(shops);
        await(() -> shops.getAdapter().getItemCount() == 12);
        // Going through pause, stop, restart, start and resume makes the list reload from page 1;
        // waiting on != 12 lets the reload land before the exact count of 10 is checked.
        c.pause().stop().restart().start().resume();
        await(() -> shops.getAdapter().getItemCount() != 12);
        assertEquals(10, shops.getAdapter().getItemCount());
        scrollDown(shops);
        await(() -> shops.getAdapter().getItemCount() == 12);
        c.get().findViewById(R.id.sort).performClick();
        pop(R.id.l2).performClick();
        // Changing the sort likewise restarts paging at page 1.
        await(() -> shops.getAdapter().getItemCount() != 12);
        assertEquals(10, shops.getAdapter().getItemCount());
        EditText search = c.get().findViewById(R.id.search);
        search.setText("洪山区");
        // The keyboard's search action runs the same query as the icon; 洪山区 matches four shops.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> shops.getAdapter().getItemCount() == 4);
    }

    @Test
    public void placeSearchShowsTheBoxsAnswerOnly() {
        MapSerachActivity search = launch(MapSerachActivity.class);
        RecyclerView places = search.findViewById(R.id.recycler_view);
        type(search, R.id.search, "黄鹤楼");
        await(() -> row(places, 0) != null);
        // After the box is cleared and the looper runs 50 ms, the list shows no rows.
        type(search, R.id.search, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(0, places.getChildCount());
        // Two queries are typed back to back; picking the first row must return the address it
        // shows as the name extra.
        type(search, R.id.search, "武昌");
        type(search, R.id.search, "汉阳");
        await(() -> places.getAdapter().getItemCount() > 0);
        String shown = text(row(places, 0), R.id.address);
        row(places, 0).performClick();
        assertEquals(shown, shadowOf(search).getResultIntent().getStringExtra("name"));
    }

    @Test
    public void backIsShownAndFinishesAndContentIsReplaced() {
        MapActivity map = launch(MapActivity.class);
        assertTrue(map.findViewById(R.id.iv_back).isShown());
        // Content set after launch must leave the back button working: iv_back, clicked after the
        // whole content is replaced, still finishes the activity.
        map.setContentView(new View(app), new ViewGroup.LayoutParams(-1, -1));
        click(map, R.id.iv_back);
        assertTrue(map.isFinishing());
    }

    @Test
    public void shopDetailShowsTheShopAndItsActions() {
        login();
        CarActivity list = launch(CarActivity.class);
        RecyclerView shops = find(list.findViewById(R.id.recycler_view), RecyclerView.class);
        await(() -> shops.getAdapter().getItemCount() == 10);
        // Opening the first listed shop; its detail page loads asynchronously.
        row(shops, 0).performClick();
        ShopDetailActivity detail = follow(ShopDetailActivity.class);
        await(() -> "光谷洗车中心".equals(text(detail.getWindow().getDecorView(), R.id.shop_name)));
        // The shop's picture pager holds three pages.
        assertEquals(3, find(detail.findViewById(R.id.back), ViewPager.class).getAdapter().getCount());
        assertEquals("洗得很干净，速度也快", text(detail.getWindow().getDecorView(), R.id.item_content));
        // One click on check_more relabels it 隐藏.
        click(detail, R.id.check_more);
        assertEquals("隐藏", text(detail.getWindow().getDecorView(), R.id.check_more));
        RecyclerView labels = detail.findViewById(R.id.recycler_view);
        assertEquals(4, labels.getAdapter().getItemCount());
        // Tapping the picture in the second of the four labels opens PicActivity on the same
        // index, 1 of 4.
        row(labels, 1).findViewById(R.id.car_img).performClick();
        PicActivity pic = follow(PicActivity.class);
        ViewPager pager = pic.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // With no matching app installed, the gdmap choice opens a market page for that package
        // id.
        click(detail, R.id.address);
        pop(R.id.gdmap).performClick();
        assertEquals("market://details?id=com.autonavi.minimap", shadowOf(app).getNextStartedActivity().getDataString());
        PackageInfo baidu = new PackageInfo();
        baidu.packageName = "com.baidu.BaiduMap";
        // Once the package named in baidu is installed, the bdmap choice sends an intent to that
        // package with a direction URI to the shop's coordinates.
        shadowOf(app.getPackageManager()).installPackage(baidu);
        click(detail, R.id.address);
        pop(R.id.bdmap).performClick();
        Intent nav = shadowOf(app).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", nav.getPackage());
        assertTrue(nav.getDataString().startsWith("bdapp://map/direction?destination=latlng:30.5047,114.4066|name:"));

        click(detail, R.id.share);
        // Sharing sets the application's appid; the test waits until it holds the expected value.
        await(() -> "wx0a1b2c3d4e5f6a7b".equals(((AppApplication) app).getAppid()));
        click(detail, R.id.kefu);
        // The customer-service button opens ChatActivity with a ChatInfo whose id and name come
        // from the shop; launching it checks that the intent can start the chat.
        Intent chat = awaitStarted(ChatActivity.class);
        ChatInfo info = (ChatInfo) chat.getSerializableExtra("chatInfo");
        assertEquals("shop1", info.getId());
        assertEquals("光谷洗车中心", info.getChatName());
        launch(ChatActivity.class, chat);

        click(detail, R.id.more_comment);
        SeeConmnentActivity see = follow(SeeConmnentActivity.class);
        RecyclerView comments = find(see.findViewById(R.id.recycler_view), RecyclerView.class);
        await(() -> comments.getAdapter().getItemCount() == 4);
        View v = see.getWindow().getDecorView();
        // The four filter buttons show their counts: 4 in all, split 2, 1 and 1.
        assertEquals("全部 (4)|好评 (2)|中评 (1)|差评 (1)", text(v, R.id.bt1) + "|" + text(v, R.id.bt2) + "|" + text(v, R.id.bt3) + "|" + text(v, R.id.bt4));
        // bt4 narrows the list to its single comment.
        click(see, R.id.bt4);
        await(() -> comments.getAdapter().getItemCount() == 1);
        assertEquals("水压不够，轮毂没洗干净", text(row(comments, 0), R.id.item_content));
    }

    @Test
    public void pagingGatesFollowTheTotal() throws Exception {
        login();
        SeeConmnentActivity see = launch(SeeConmnentActivity.class, new Intent(app, SeeConmnentActivity.class).putExtra("id", "1"));
        RecyclerView comments = find(see.findViewById(R.id.recycler_view), RecyclerView.class);
        await(() -> comments.getAdapter().getItemCount() == 4);
        scrollDown(comments);
        // Shop 1's four comments fit on one page, so a scroll finds no more, a toast says so and
        // the count stays 4.
        awaitToast("暂无更多数据");
        assertEquals(4, comments.getAdapter().getItemCount());

        see = launch(SeeConmnentActivity.class, new Intent(app, SeeConmnentActivity.class).putExtra("id", "2"));
        RecyclerView good = find(see.findViewById(R.id.recycler_view), RecyclerView.class);
        await(() -> good.getAdapter().getItemCount() == 1);
        // For shop 2 the bt4 filter has no entries: the list is emptied and the empty-data toast
        // is shown.
        click(see, R.id.bt4);
        awaitToast("暂无数据");
        assertEquals(0, good.getAdapter().getItemCount());

        CarActivity list = launch(CarActivity.class);
        RecyclerView shops = find(list.findViewById(R.id.recycler_view), RecyclerView.class);
        await(() -> shops.getAdapter().getItemCount() == 10);
        type(list, R.id.search, "洪山区");
        click(list, R.id.search_img);
        await(() -> shops.getAdapter().getItemCount() == 4);
        // Earlier toasts are cleared so the one awaited next can only come from this scroll.
        ShadowToast.reset();
        scrollDown(shops);
        awaitToast("暂无更多数据");
        // A search with no match empties the list instead of keeping the last results.
        type(list, R.id.search, "无此店");
        click(list, R.id.search_img);
        awaitToast("暂无数据");
        assertEquals(0, shops.getAdapter().getItemCount());

        // Shop 1 with 11 comments: a filter chosen after page 2 starts again from its page 1.
        for (int i = 0; i < 7; i++) act("evaluate", act("complete", pay("CW0001", "1", "wallet")));
        see = launch(SeeConmnentActivity.class, new Intent(app, SeeConmnentActivity.class).putExtra("id", "1"));
        RecyclerView all = find(see.findViewById(R.id.recycler_view), RecyclerView.class);
        // Eleven comments span two pages: 10 first, then 1 more after scrolling.
        await(() -> all.getAdapter().getItemCount() == 10);
        scrollDown(all);
        await(() -> all.getAdapter().getItemCount() == 11);
        click(see, R.id.bt4);
        // bt4 reloads from that filter's first page, so its one comment replaces all eleven rather
        // than being appended.
        await(() -> all.getAdapter().getItemCount() == 1);
        assertEquals("水压不够，轮毂没洗干净", text(row(all, 0), R.id.item_content));
    }

    /** MainActivity on a device with location permission and a last-known GPS fix. */
    private MainActivity located(double lat, double lon) {
        // Permissions are granted before the activity is created so it can read location as it
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Only create runs here; start and resume follow once the GPS fix is planted in the
        // LocationManager.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        LocationManager lm = (LocationManager) c.get().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        return c.start().resume().visible().get();
    }

    /**
     * Returns the one visible fragment, or null if none is; the assertion fails the test if a
     * second is visible.
     */
    private Fragment shown(MainActivity main) {
        Fragment shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                assertEquals(null, shown);
                shown = f;
            }
        }
        return shown;
    }

    /** After a layout pass, the row lies on the 800-pixel screen above the tab bar, and the bar on it. */
    private void aboveTheBar(View row, View bar) {
        // The 50 ms idle lets pending layout run so screen positions are current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        int[] r = new int[2], b = new int[2];
        row.getLocationOnScreen(r);
        bar.getLocationOnScreen(b);
        // r[1] and b[1] are top edges: a 100-pixel row at 600 with the bar at 740 and 56 pixels
        // tall passes, as 700 ≤ 740 and 796 ≤ 800.
        assertTrue(r[1] + " " + b[1], r[1] >= 0 && r[1] + row.getHeight() <= b[1] && b[1] + bar.getHeight() <= 800);
    }

    /** A view of the BasePopup on screen, through Robolectric's latest PopupWindow. */
    private View pop(int id) {
        // Idling first lets the popup's pending show run before the latest window is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** The row at pos, after a layout pass. */
    private View row(RecyclerView list, int pos) {
        // scrollToPosition only requests a layout; the idle runs it, since findViewByPosition
        // gives null for a row not yet laid out.
        list.scrollToPosition(pos);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.getLayoutManager().findViewByPosition(pos);
    }

    /** Scrolls the laid-out list to its end. */
    private void scrollDown(RecyclerView list) {
        // Laying out row 0 first gives the list children, so the large scrollBy can reach the end.
        row(list, 0);
        list.scrollBy(0, 100000);
    }

    /** A pull on the list: SwipeRefreshLayout reports it to its listener when its spinner animation ends, which
     * needs frames drawn; Robolectric draws none, so the report is made here. */
    private void pull(RecyclerView list) {
        row(list, 0);
        // The list's direct parent must be the SwipeRefreshLayout; its private mListener is read
        // by reflection and called as a pull would.
        Object swipe = list.getParent();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }
}
