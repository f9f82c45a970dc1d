/*
 * Opens MainActivity's Circle tab and checks the article feed, paging, pull-to-refresh, search and
 * row taps. It also builds ArticleDetailsActivity directly for articles, adverts and unknown
 * uuids. The feed's shape is compared through types(), a string with one adapter view type per
 * row. In it, the single 1 marks the divider row that opens nothing, and the final 2 is the last
 * row. Detail tests poll until the loaded texts and icons appear, and they query the server
 * directly to confirm that likes and read counts were stored.
 */
package com.braviria.wp.ui.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.braviria.wp.MainActivity;
import com.braviria.wp.R;
import com.braviria.wp.Screens;
import com.braviria.wp.network.Network;
import com.braviria.wp.ui.CircleFragment;
import com.braviria.wp.ui.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The Circle tab (article feed, paging, search, opening an article) and the article/advert details screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CircleTest {
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Screens.login(Screens.server());
    }

    @Test
    public void feedShowsTodaysTimeOlderDatesAndOneDividerBeforeTheFirstOlder() throws Exception {
        openCircle();
        // Two of today's articles, the divider at position 2, eight older articles, and the final
        // row.
        assertEquals("001000000002", types());
        View first = row(0);
        assertEquals("兴趣圈", text(first, R.id.i_content_circle_columnName_tv));
        // Today's articles show only the time of day, while older ones show a date, as position 3
        // does.
        assertEquals("12:10:00", text(first, R.id.i_content_circle_time_tv));
        assertEquals("午间瑜伽小组招新", text(first, R.id.i_content_circle_titleName_tv));
        assertEquals("每周二四午间一起练习。", text(first, R.id.i_content_circle_content_tv));
        // The row image loads asynchronously, so this waits for its drawable.
        Screens.idleUntil(() -> ((ImageView) first.findViewById(R.id.i_park_content_iv)).getDrawable() != null);
        assertEquals("羽毛球周末约场", text(row(3), R.id.i_content_circle_titleName_tv));
        assertEquals(Screens.day(-1), text(row(3), R.id.i_content_circle_time_tv));
    }

    @Test
    public void scrollingToTheEndLoadsMorePullingRefreshesAndAnEmptyPageSaysNoMore() throws Exception {
        openCircle();
        // Scrolling to the last row loads page 2: two more rows arrive before the final row, so 12
        // become 14.
        list.scrollToPosition(11);
        Screens.idleUntil(() -> list.getAdapter().getItemCount() == 14);
        assertEquals("00100000000002", types());
        assertEquals("园区绿植认领", text(row(12), R.id.i_content_circle_titleName_tv));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // A refresh keeps only page 1's 12 rows.
        Screens.idleUntil(() -> list.getAdapter().getItemCount() == 12);
        list.scrollToPosition(11);
        Screens.idleUntil(() -> list.getAdapter().getItemCount() == 14);
        // one more pull-up (the list itself stops after the last page): the empty page says so, the rows stay
        circle().onLoadMore();
        Screens.waitFor(main, "没有更多数据了");
        assertEquals(14, list.getAdapter().getItemCount());
    }

    @Test
    public void searchingListsOnlyMatchingArticlesAndClearingListsAllAgain() throws Exception {
        openCircle();
        // A single older match gives divider, article and final row, so the match sits at position
        // 1.
        search("咖啡", "102");
        assertEquals("咖啡拼单群", text(row(1), R.id.i_content_circle_titleName_tv));
        // With no match, only the final row is left.
        search("没有这篇", "2");
        // Clearing the text restores the full first page.
        search("", "001000000002");
    }

    @Test
    public void aRowOpensItsArticlePageAndTheDividerOpensNothing() throws Exception {
        openCircle();
        // Position 2 is the divider, so tapping it starts nothing.
        row(2).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        row(1).performClick();
        WebViewActivity page = Screens.follow(main, WebViewActivity.class);
        String url = shadowOf((WebView) page.findViewById(R.id.a_webview_webView)).getLastLoadedUrl();
        // Only a fragment is checked, because more query parameters follow the uuid.
        assertTrue(url, url.contains("/article/app_article.html?uuid=c02&"));
    }

    @Test
    public void anArticleShowsItsCountsAndALikeTapAtOnceAndKeepsIt() throws Exception {
        ArticleDetailsActivity details = details("c03", false).get();
        Screens.waitFor(details, "羽毛球周末约场");
        assertTrue(Screens.shows(details, "兴趣圈"));
        assertTrue(Screens.shows(details, Screens.day(-1) + " 20:30:00"));
        assertTrue(Screens.shows(details, "周六上午 9 点体育馆，三缺一。"));
        assertTrue(details.findViewById(R.id.a_article_details_layout).isShown());
        Screens.idleUntil(() -> ((ImageView) details.findViewById(R.id.a_article_details_pic_iv)).getDrawable() != null);
        assertLike(details, R.mipmap.btn_gray_like);
        assertCounts(details, "0", "0");
        // a tap cancels the read record still in flight, so the tap waits for it to land
        Screens.idleUntil(() -> "1.0".equals(String.valueOf(((Map<?, ?>) Network.create().articlerecordCount("c03")
                .blockingFirst().get("result")).get("readCount"))));
        // Three taps (like, unlike, like) each flip the icon at once, and the server agrees after
        // each.
        details.findViewById(R.id.a_article_details_state_iv).performClick();
        assertLike(details, R.mipmap.btn_blue_like);
        assertTrue(liked("c03"));
        details.findViewById(R.id.a_article_details_state_iv).performClick();
        assertLike(details, R.mipmap.btn_gray_like);
        assertFalse(liked("c03"));
        details.findViewById(R.id.a_article_details_state_iv).performClick();
        assertLike(details, R.mipmap.btn_blue_like);
        // A fresh screen for the same article must load the liked icon and show one read and one
        // like from the server.
        ArticleDetailsActivity again = details("c03", false).get();
        assertLike(again, R.mipmap.btn_blue_like);
        assertCounts(again, "1", "1");
    }

    @Test
    public void anAdvertShowsItsTextsWithoutTheLikeRow() throws Exception {
        ArticleDetailsActivity details = details("ad2", true).get();
        Screens.waitFor(details, "共享办公限时优惠");
        assertTrue(Screens.shows(details, "园区运营中心"));
        assertTrue(Screens.shows(details, "工位预订八折优惠，截至月底。"));
        // Adverts hide the like row entirely (GONE), not just its contents.
        assertEquals(View.GONE, details.findViewById(R.id.a_article_details_layout).getVisibility());
    }

    @Test
    public void anUnknownArticleOrAdvertSaysSo() throws Exception {
        // Unknown uuids report which kind was not found.
        Screens.waitFor(details("x", false).get(), "文章不存在");
        Screens.waitFor(details("x", true).get(), "广告不存在");
    }

    private void openCircle() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rl3).performClick();
        // The tab wraps its SwipeRefreshLayout the same way as Home; every child is scanned, and
        // the last RecyclerView found is kept.
        ViewGroup swipe = (ViewGroup) ((ViewGroup) main.findViewById(R.id.f_park_recyclerView)).getChildAt(0);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i) instanceof RecyclerView) {
                list = (RecyclerView) swipe.getChildAt(i);
            }
        }
        Screens.idleUntil(() -> list.getAdapter().getItemCount() > 0);
    }

    private CircleFragment circle() {
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CircleFragment) {
                return (CircleFragment) f;
            }
        }
        // Fails the test at once if the Circle tab's fragment was never created.
        throw new AssertionError("no CircleFragment");
    }

    private void search(String text, String listed) throws Exception {
        ((EditText) main.findViewById(R.id.f_park_title_search_et)).setText(text);
        Screens.idleUntil(() -> listed.equals(types()));
    }

    private String types() {
        StringBuilder out = new StringBuilder();
        // Appends one character per row; that is one digit per row only while every view type
        // stays below 10.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.append(list.getAdapter().getItemViewType(i));
        }
        return out.toString();
    }

    private View row(int position) throws Exception {
        // Scrolls and settles first, so the holder at that position is bound; a null holder fails
        // the test.
        list.scrollToPosition(position);
        Screens.settle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }


    private static ActivityController<ArticleDetailsActivity> details(String uuid, boolean advert) {
        Intent intent = new Intent().putExtra("uuid", uuid).putExtra("isAdvertise", advert);
        return Robolectric.buildActivity(ArticleDetailsActivity.class, intent).setup();
    }

    private static boolean liked(String uuid) {
        // A status of 1.0 means the article is liked.
        return "1.0".equals(String.valueOf(((Map<?, ?>) Network.create().articleGetone(uuid).blockingFirst().get("result")).get("status")));
    }

    /** Waits for the loaded article to show this like icon. */
    private static void assertLike(ArticleDetailsActivity details, int icon) throws Exception {
        ImageView like = details.findViewById(R.id.a_article_details_state_iv);
        // Waits for the title first, so the icon is judged only after the article has loaded and
        // not in its initial state.
        Screens.idleUntil(() -> ((TextView) details.findViewById(R.id.a_article_details_titleName_tv)).length() > 0
                && icon == shadowOf(like.getDrawable()).getCreatedFromResId());
    }

    /** Waits for the read count on the left and the like count beside the icon. */
    private static void assertCounts(ArticleDetailsActivity details, String reads, String likes) throws Exception {
        // Both counts are looked up within the activity's content view, and both must match
        // together.
        Screens.idleUntil(() -> text(details.findViewById(android.R.id.content), R.id.a_article_details_number_tv).equals(reads)
                && text(details.findViewById(android.R.id.content), R.id.a_article_details_number_tv1).equals(likes));
    }
}
