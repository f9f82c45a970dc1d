/*
 * Runs MainActivity under Robolectric against the seeded server, logged in through Screens. It
 * checks the bottom bar, the Home tab's advert banner, headline ticker, paged article list and
 * four tiles, and the WebViewActivity pages these open. Most tests advance the main looper with
 * Screens helpers and poll until asynchronous loads have landed. Two tests replace RxJava's io
 * scheduler with a TestScheduler, so network answers are released step by step; tearDown undoes
 * that. Helpers reach into the view tree, and into SwipeRefreshLayout's private listener by
 * reflection, to find the list, its rows and the refresh action.
 */
package com.braviria.wp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.braviria.wp.App;
import com.braviria.wp.MainActivity;
import com.braviria.wp.R;
import com.braviria.wp.Screens;
import com.braviria.wp.network.Network;
import com.braviria.wp.stub.StubServer;
import com.braviria.wp.ui.home.StationListActivity;
import com.braviria.wp.ui.park.ParkActivity;
import com.braviria.wp.ui.park.ParkingActivity;
import com.braviria.wp.ui.service.ConferenceActivity;
import com.braviria.wp.ui.service.WarrantyActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/**
 * The main screen's tabs, the Home tab (adverts, headline ticker, article list, tiles) and the web pages it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private StubServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Screens.server();
        Screens.login(server);
    }

    @After
    public void tearDown() {
        // Without this, the TestScheduler installed by two tests would keep holding back io work
        // in every later test.
        RxJavaPlugins.reset();
    }

    @Test
    public void bottomBarSwitchesTheFourTabs() throws Exception {
        home();
        ViewPager pager = main.findViewById(R.id.a_main_viewPager);
        // Clicking tabs 2, 3, 4 and then 1 moves the pager one page forward each time, and the
        // last click returns to page 0.
        int[] tabs = {R.id.rl2, R.id.rl3, R.id.rl4, R.id.rl1};
        int[] texts = {R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv1};
        for (int i = 0; i < 4; i++) {
            main.findViewById(tabs[i]).performClick();
            Screens.settle();
            // For example, i=0 clicks rl2 and expects page 1; i=3 clicks rl1 and expects (3+1)%4 =
            // 0.
            assertEquals((i + 1) % 4, pager.getCurrentItem());
            assertTrue(main.findViewById(texts[i]).isSelected());
            // (i+3)%4 is the tab just left; for i=0 that is texts[3], tv1, which must lose its
            // selection.
            assertFalse(main.findViewById(texts[(i + 3) % 4]).isSelected());
        }
        // After the full round trip, the Home tab's content is shown again.
        assertTrue(Screens.shows(main, "园区停车"));
    }

    @Test
    public void bannerShowsEachAdvertImageAndTurns() throws Exception {
        home();
        // The banner's first child is the ViewPager that holds one ImageView per advert.
        final ViewPager banner = (ViewPager) ((ViewGroup) main.findViewById(R.id.f_home_image_banner)).getChildAt(0);
        // the adverts load after the article list
        Screens.idleUntil(new Screens.Condition() {
            @Override
            public boolean holds() {
                // Waits for two pages whose images have both loaded, not just for an adapter count
                // of 2.
                return banner.getAdapter().getCount() == 2 && banner.getChildCount() == 2 && ((ImageView) banner.getChildAt(0)).getDrawable() != null
                        && ((ImageView) banner.getChildAt(1)).getDrawable() != null;
            }
        });
        assertEquals(0, banner.getCurrentItem());
        // Advancing main-looper time by three seconds must turn the banner exactly one page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, banner.getCurrentItem());
    }

    @Test
    public void tappingAnAdvertOpensItsPage() throws Exception {
        home();
        ViewPager banner = (ViewPager) ((ViewGroup) main.findViewById(R.id.f_home_image_banner)).getChildAt(0);
        Screens.idleUntil(() -> banner.getChildCount() == 2);
        // The first advert has a uuid, so its page is opened with urlType 1 and that uuid.
        banner.getChildAt(0).performClick();
        Intent advert = Screens.started(main);
        assertEquals(WebViewActivity.class.getName(), advert.getComponent().getClassName());
        assertEquals(1, advert.getIntExtra("urlType", 0));
        assertEquals("a01", advert.getStringExtra("uuid"));
        banner.setCurrentItem(1);
        Screens.settle();
        // The second advert carries a link, which is passed as linkUrl instead of a uuid.
        banner.getChildAt(1).performClick();
        Intent link = Screens.started(main);
        assertEquals(1, link.getIntExtra("urlType", 0));
        assertEquals("https://app.example/promo.html", link.getStringExtra("linkUrl"));
    }

    @Test
    public void tickerShowsArticleNamesInTurnWithTheirTime() throws Exception {
        home();
        TextView ticker = main.findViewById(R.id.i_home_title_content_tv);
        TextView time = main.findViewById(R.id.i_home_title_time_tv);
        assertEquals("园区食堂本周菜单更新", ticker.getText().toString());
        // The first headline is dated today; the next one is dated a day earlier.
        assertEquals(Screens.day(0), time.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("停车场夜间施工通知", ticker.getText().toString());
        assertEquals(Screens.day(-1), time.getText().toString());
    }

    @Test
    public void tickerTurnsOneHeadlineAtATimeAfterATabRoundTrip() throws Exception {
        home();
        // A full round trip through all four tabs returns to Home; the ticker must then still
        // advance one headline per step, not skip any.
        for (int tab : new int[] {R.id.rl2, R.id.rl3, R.id.rl4, R.id.rl1}) {
            main.findViewById(tab).performClick();
            Screens.settle();
        }
        TextView ticker = main.findViewById(R.id.i_home_title_content_tv);
        TextView time = main.findViewById(R.id.i_home_title_time_tv);
        assertEquals("园区食堂本周菜单更新", ticker.getText().toString());
        // Each three-second step advances exactly one headline; the third headline is dated six
        // days back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("停车场夜间施工通知", ticker.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("创业沙龙报名开启", ticker.getText().toString());
        assertEquals(Screens.day(-6), time.getText().toString());
    }

    @Test
    public void articleListLoadsMoreToTheEndAndRefreshes() throws Exception {
        home();
        final RecyclerView list = list();
        // banner row, tile row, 10 articles of page 1, bottom row
        assertEquals(13, list.getAdapter().getItemCount());
        // Scrolling to the bottom row loads page 2, which adds two articles: 13 rows become 15.
        list.scrollToPosition(12);
        Screens.idleUntil(new Screens.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter().getItemCount() == 15;
            }
        });
        // Reaching the new end must not load again, because the list stops after the last page.
        list.scrollToPosition(14);
        Screens.settle();
        assertEquals(15, list.getAdapter().getItemCount());
        // a page past the last one says so and keeps the list
        ((HomeFragment) main.getSupportFragmentManager().getFragments().get(0)).onLoadMore();
        Screens.waitFor(main, "没有更多数据了");
        assertEquals(15, list.getAdapter().getItemCount());
        // A refresh reloads page 1 only, so the list drops back to 13 rows.
        pull(list);
        Screens.idleUntil(new Screens.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter().getItemCount() == 13;
            }
        });
    }

    @Test
    public void tappingAnArticleOpensItsPageUnlessItsTypeIsOne() throws Exception {
        home();
        // More than 3 rows means articles have arrived beyond the banner and tile rows.
        Screens.idleUntil(() -> list().getAdapter().getItemCount() > 3);
        list().scrollToPosition(3);
        Screens.settle();
        // Tapping this headline must start no activity.
        row("停车场夜间施工通知").performClick();
        Screens.settle();
        assertNull(shadowOf(main).getNextStartedActivity());
        row("园区食堂本周菜单更新").performClick();
        Intent article = Screens.started(main);
        assertEquals(WebViewActivity.class.getName(), article.getComponent().getClassName());
        // Articles open with urlType 2, and adverts with urlType 1.
        assertEquals(2, article.getIntExtra("urlType", 0));
        assertEquals("a01", article.getStringExtra("uuid"));
    }

    @Test
    public void tilesOpenParkingRepairsDesksAndRooms() throws Exception {
        home();
        final View parking = main.findViewById(R.id.i_home_tab_image_layout1);
        // A one-slot array lets the lambda below hand back the intent, because a lambda cannot
        // assign a local variable.
        final Intent[] next = new Intent[1];
        // the seed user's car is parked; once the park answer is in, parking opens ParkingActivity
        Screens.idleUntil(() -> {
            // Clicks until one click starts an activity, because clicks made before the park
            // answer arrives open nothing.
            parking.performClick();
            next[0] = shadowOf(main).getNextStartedActivity();
            return next[0] != null;
        });
        assertEquals(ParkingActivity.class.getName(), next[0].getComponent().getClassName());
        int[] tiles = {R.id.i_home_tab_image_layout2, R.id.i_home_tab_image_layout3, R.id.i_home_tab_image_layout4};
        Class<?>[] screens = {WarrantyActivity.class, StationListActivity.class, ConferenceActivity.class};
        // The other three tiles open their screens without waiting for any answer.
        for (int i = 0; i < 3; i++) {
            main.findViewById(tiles[i]).performClick();
            assertEquals(screens[i].getName(), Screens.started(main).getComponent().getClassName());
        }
    }

    @Test
    public void parkingTileWaitsForTheParkAnswerAndWithoutAParkedCarOpensParks() throws Exception {
        // With car c1 removed, the seed user has no parked car, so the parking tile must choose
        // ParkActivity.
        assertEquals(1.0, Network.create().carmanageRemove("c1").blockingFirst().get("code"));
        TestScheduler io = new TestScheduler();
        // From here every io-scheduled task waits until triggerActions releases it.
        RxJavaPlugins.setIoSchedulerHandler(s -> io);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Releases only the tasks queued so far, which is enough for the Home tab to show while
        // the park query still waits.
        io.triggerActions();
        Screens.waitFor(main, "园区停车");
        main.findViewById(R.id.i_home_tab_image_layout1).performClick();
        // A tap before the park answer shows a wait message and starts nothing.
        Screens.waitFor(main, "停车数据获取中，请稍后重试");
        assertNull(shadowOf(main).getNextStartedActivity());
        // Each round releases the queued io work and then settles the main looper, so follow-up
        // requests made from main-thread callbacks get queued for the next round.
        for (int i = 0; i < 3; i++) {
            io.triggerActions();
            Screens.settle();
        }
        main.findViewById(R.id.i_home_tab_image_layout1).performClick();
        assertEquals(ParkActivity.class.getName(), Screens.started(main).getComponent().getClassName());
    }

    @Test
    public void loadingMoreWhileTheAdvertsLoadStillLetsTheParkAnswerIn() throws Exception {
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(s -> io);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        io.triggerActions();
        Screens.waitFor(main, "园区停车");
        // the advert query still waits when the user scrolls to the end of the list
        list().scrollToPosition(12);
        // The load-more request is now queued behind the still-waiting advert query.
        Screens.settle();
        for (int i = 0; i < 3; i++) {
            io.triggerActions();
            Screens.settle();
        }
        // Page 2 arrived even though it was requested while the adverts were loading.
        assertEquals(15, list().getAdapter().getItemCount());
        // Scrolling back lays out the tile row, so the parking tile can be clicked.
        list().scrollToPosition(0);
        Screens.settle();
        main.findViewById(R.id.i_home_tab_image_layout1).performClick();
        // The car is still parked, so once the park answer is in, the tile opens ParkingActivity.
        assertEquals(ParkingActivity.class.getName(), Screens.started(main).getComponent().getClassName());
    }

    @Test
    public void webPageLoadsItsUrlTypeWithTheTokenAndBackCloses() throws Exception {
        String token = App.getLoginToken();
        // Type 1 with a uuid builds the advert page URL. Type 2 adds a date parameter whose value
        // varies, hence the prefix check. Type 3 needs no uuid. An empty uuid with a linkUrl loads
        // the link as it stands.
        assertEquals("https://app.example/advertisement/app_advert.html?uuid=a01", load(web(1, "a01", null), token));
        assertTrue(load(web(2, "a01", null), token).startsWith("https://app.example/article/app_article.html?uuid=a01&date="));
        assertEquals("https://app.example/parkDetail/app_carport.html", load(web(3, null, null), token));
        assertEquals("https://app.example/promo.html", load(web(1, "", "https://app.example/promo.html"), token));
        // an outside link gets no token
        WebViewActivity outside = web(1, "", "https://other.example/a.html");
        assertEquals("https://other.example/a.html", load(outside, null));
        // The back press closes the page.
        outside.onBackPressed();
        assertTrue(outside.isFinishing());
    }

    private void home() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Blocks until the Home tab's content is shown, which every test above treats as ready.
        Screens.waitFor(main, "园区停车");
    }

    private RecyclerView list() {
        // The view with this id wraps the SwipeRefreshLayout as its first child, and the
        // RecyclerView sits among that layout's children.
        ViewGroup swipe = (ViewGroup) ((ViewGroup) main.findViewById(R.id.f_home_recyclerView)).getChildAt(0);
        for (int i = 0; ; i++) {
            if (swipe.getChildAt(i) instanceof RecyclerView) {
                return (RecyclerView) swipe.getChildAt(i);
            }
        }
    }

    private View row(String name) {
        RecyclerView list = list();
        for (int i = 0; ; i++) {
            // Only laid-out rows are searched, so callers scroll the wanted row on screen first.
            TextView text = list.getChildAt(i).findViewById(R.id.i_home_content_name_tv);
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
    }

    private static void pull(RecyclerView list) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling its
        // onRefresh runs the same refresh as a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
    }

    private static WebViewActivity web(int urlType, String uuid, String linkUrl) {
        // Extras passed as null come back as null from getStringExtra.
        Intent intent = new Intent().putExtra("urlType", urlType).putExtra("uuid", uuid).putExtra("linkUrl", linkUrl);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /**
     * Asserts the token header sent with the last load, null when there was none, and returns the
     * URL that was loaded.
     */
    private static String load(WebViewActivity web, String token) {
        ShadowWebView page = shadowOf((WebView) web.findViewById(R.id.a_webview_webView));
        Map<String, String> headers = page.getLastAdditionalHttpHeaders();
        // The headers map is null when the page was loaded without extra headers.
        assertEquals(token, headers == null ? null : headers.get("token"));
        return page.getLastLoadedUrl();
    }

}
