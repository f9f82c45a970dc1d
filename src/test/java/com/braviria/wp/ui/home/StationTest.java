/*
 * Drives the desk list and booking screens under Robolectric against a stub server that setUp
 * creates and logs into before each test. List tests build StationListActivity, find a tab's
 * RecyclerView by fragment class through list(), and read a row's remaining-desk text with
 * remain(). Booking tests open StationDetailsActivity through details(), which returns only once
 * the discount line has been priced. Two tests take control of timing, one by swapping the RxJava
 * io scheduler and one by shadowing PayTask, so tearDown resets the RxJava plugins after each
 * test.
 */
package com.braviria.wp.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.braviria.wp.R;
import com.braviria.wp.Screens;
import com.braviria.wp.network.Network;
import com.braviria.wp.stub.StubServer;
import com.braviria.wp.ui.order.OrderActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * The desk lists (today, tomorrow, a picked day) and booking a desk.
 */
@RunWith(RobolectricTestRunner.class)
public class StationTest {
    /**
     * Stub server for the current test; the submit test reads the number of the order it last
     * created from it.
     */
    private StubServer server;

    /** Holds the payment answer until the test lets it go, as while the user is still in the payment app. */
    @Implements(PayTask.class)
    public static class HeldPayTask {
        /**
         * Starts with no permits, so a payV2 call blocks in acquire until the test calls release;
         * the test polls hasQueuedThreads to know a call has reached that point. Being static, it
         * is shared by every test that installs this shadow.
         */
        static final Semaphore answer = new Semaphore(0);

        /**
         * Under the shadow, payV2 ignores its arguments, blocks on answer, then returns a map
         * whose resultStatus is 6001.
         */
        @Implementation
        protected Map<String, String> payV2(String orderInfo, boolean showPayLoading) throws InterruptedException {
            answer.acquire();
            Map<String, String> result = new HashMap<>();
            result.put("resultStatus", "6001");
            return result;
        }
    }

    @Before
    public void setUp() throws Exception {
        // A fresh stub server per test, logged in so the list and detail screens load as a
        // signed-in user.
        server = Screens.server();
        Screens.login(server);
    }

    @After
    public void tearDown() {
        // Clears any io scheduler handler a test installed, even when that test failed before its
        // own reset, so later tests get the real schedulers.
        RxJavaPlugins.reset();
    }

    @Test
    public void todayAndTomorrowListTheirDesksWithPagingAndARowOpensBooking() throws Exception {
        StationListActivity desks = Robolectric.buildActivity(StationListActivity.class).setup().get();
        // The area name appearing means the first page of today's list has been delivered and
        // bound.
        Screens.waitFor(desks, "A区 开放工位");
        final RecyclerView today = list(desks, StationListTodayFragment.class);
        // The first page holds 11 items; scrolling to the last one makes the adapter grow to 13,
        // so reaching the end loads more.
        assertEquals(11, today.getAdapter().getItemCount());
        assertEquals("12 个工位可预订", remain(today, 0));
        today.scrollToPosition(10);
        Screens.idleUntil(new Screens.Condition() {
            @Override
            public boolean holds() {
                return today.getAdapter().getItemCount() == 13;
            }
        });
        ((TabLayout) desks.findViewById(R.id.a_station_list_tablayout)).getTabAt(1).select();
        final RecyclerView tomorrow = list(desks, StationListTomorrowFragment.class);
        Screens.idleUntil(new Screens.Condition() {
            @Override
            public boolean holds() {
                return tomorrow.getAdapter().getItemCount() == 11;
            }
        });
        // the seed holds an order of 2 desks of A区 for tomorrow
        assertEquals("10 个工位可预订", remain(tomorrow, 0));
        // Row 0 of tomorrow is desk s01, so booking must start with day(1) as the date and s01 as
        // the uuid.
        tomorrow.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent booking = Screens.started(desks);
        assertEquals(StationDetailsActivity.class.getName(), booking.getComponent().getClassName());
        assertEquals(Screens.day(1), booking.getStringExtra("date"));
        assertEquals("s01", booking.getStringExtra("uuid"));
    }

    @Test
    public void swipingThePagerSelectsItsTab() throws Exception {
        StationListActivity desks = Robolectric.buildActivity(StationListActivity.class).setup().get();
        TabLayout tabs = desks.findViewById(R.id.a_station_list_tablayout);
        ViewPager pager = desks.findViewById(R.id.a_station_list_viewPager);
        // settle runs the queued main-looper work, so the page-change callback has updated the
        // selected tab before each assert.
        pager.setCurrentItem(1);
        Screens.settle();
        assertEquals(1, tabs.getSelectedTabPosition());
        pager.setCurrentItem(0);
        Screens.settle();
        assertEquals(0, tabs.getSelectedTabPosition());
    }

    @Test
    public void dateTabPicksADayWithinSevenDaysAndListsIt() throws Exception {
        // Places an order on s01 for day 6 through the network client, so that day's first row
        // shows 9 where today's shows 12.
        Network.create().createStorder("s01", "A区 开放工位", 30, 3, 90, 72, 18, Screens.day(6)).blockingFirst();
        StationListActivity desks = Robolectric.buildActivity(StationListActivity.class).setup().get();
        Screens.waitFor(desks, "A区 开放工位");
        TabLayout tabs = desks.findViewById(R.id.a_station_list_tablayout);
        // Selecting tab 2 does not list anything yet; it opens a date picker dialog.
        tabs.getTabAt(2).select();
        Screens.settle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(picker.isShowing());
        // Today plus 7 is out of range: a toast explains why, and the day wheel goes back to
        // today's day of month.
        pick(picker, 7);
        assertEquals("所选时间必须在7天内", ShadowToast.getTextOfLatestToast());
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), wheels(picker).get(2).getValue());
        // Today plus 6 is accepted; confirming renames tab 2 to that date and loads the list for
        // it.
        pick(picker, 6);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle();
        assertEquals(Screens.day(6), tabs.getTabAt(2).getText().toString());
        assertEquals("9 个工位可预订", remain(list(desks, StationListSelectDateFragment.class), 0));
        // tapping the date tab again reopens the picker
        tabs.getTabAt(2).select();
        Screens.settle();
        // Reselecting the tab builds a new dialog instance rather than showing the old one again.
        assertNotSame(picker, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void countStaysWithinOneAndTheRemainingDesksAndReprices() throws Exception {
        // s05 offers 3 desks at 60.00 with 12.00 off per desk, so one desk costs 60 − 12 = 48.00.
        StationDetailsActivity details = details("s05");
        assertEquals("E区 双人工位", text(details, R.id.a_station_details_name_tv));
        assertEquals("60.00", text(details, R.id.a_station_details_price_tv));
        assertEquals(Screens.day(0), text(details, R.id.a_station_details_date_tv));
        assertEquals("剩余3个", text(details, R.id.a_station_details_all_number_tv));
        assertEquals("-￥12.00", text(details, R.id.a_station_details_discount_tv));
        assertEquals("48.00", text(details, R.id.a_station_details_paymentNun_tv));
        // Three taps from 1 go to 2, then 3, and the third is ignored because only 3 remain; 3
        // desks cost 180 − 36 = 144.00.
        tap(details, R.id.a_station_details_add_tv, 3);
        assertEquals("3", text(details, R.id.a_station_details_number_tv));
        assertEquals("-￥36.00", text(details, R.id.a_station_details_discount_tv));
        assertEquals("144.00", text(details, R.id.a_station_details_paymentNun_tv));
        // Three taps from 3 go to 2, then 1, and the third is ignored, so the count never falls
        // below 1 and the total is back to 48.00.
        tap(details, R.id.a_station_details_minus_tv, 3);
        assertEquals("1", text(details, R.id.a_station_details_number_tv));
        assertEquals("48.00", text(details, R.id.a_station_details_paymentNun_tv));
    }

    @Test
    public void submitOrdersTheShownDesksAndOrdersListItUnpaid() throws Exception {
        StationDetailsActivity details = details("s01");
        // One tap raises s01 from 1 to 2 desks, and 48.00 is the total asserted for those two.
        tap(details, R.id.a_station_details_add_tv, 1);
        assertEquals("48.00", text(details, R.id.a_station_details_paymentNun_tv));
        details.findViewById(R.id.a_station_details_submit_order_tv).performClick();
        OrderActivity orders = Screens.follow(details, OrderActivity.class);
        // Submitting both opens the orders screen and finishes the details screen.
        assertTrue(details.isFinishing());
        Screens.waitFor(orders, "支付未完成");
        Screens.waitFor(orders, "订单号 " + server.lastOrderNumber());
        View row = Screens.find(orders.getWindow().getDecorView(), "订单号 " + server.lastOrderNumber());
        // Walks up from the order-number text to the view whose parent is the RecyclerView, which
        // is the whole row, so the lookups below only search that order's row.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        assertEquals("待支付", ((TextView) row.findViewById(R.id.i_content_order_state_tv)).getText().toString());
        assertEquals("共计2个工位", ((TextView) row.findViewById(R.id.i_order_content_number_tv)).getText().toString());
        assertEquals("48.00", ((TextView) row.findViewById(R.id.i_content_order_price_tv2)).getText().toString());
    }

    @Test
    public void submitWhileTheNewCountIsRepricedWaitsForItsTotal() throws Exception {
        StationDetailsActivity details = details("s01");
        // Installed after the screen has loaded, so only work scheduled from the next clicks on
        // runs on this scheduler.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(s -> io);
        details.findViewById(R.id.a_station_details_add_tv).performClick();
        details.findViewById(R.id.a_station_details_submit_order_tv).performClick();
        // triggerActions runs only the actions due at the scheduler's current time, and that time
        // never advances here; the asserts then require that the submit click started nothing
        // while the total still shows the one-desk 48.00.
        for (int i = 0; i < 3; i++) {
            io.triggerActions();
            Screens.settle();
        }
        assertNull(shadowOf(details).getNextStartedActivity());
        assertEquals("48.00", text(details, R.id.a_station_details_paymentNun_tv));
        RxJavaPlugins.reset();
        // With the real schedulers back, submitting again reaches the orders screen.
        details.findViewById(R.id.a_station_details_submit_order_tv).performClick();
        Screens.follow(details, OrderActivity.class);
    }

    @Test
    @Config(shadows = HeldPayTask.class)
    public void aPaymentAnswerAfterTheScreenClosedOpensNothing() throws Exception {
        // Built by hand rather than through details(), because the controller is needed to destroy
        // the screen later.
        Intent intent = new Intent().putExtra("date", Screens.day(0)).putExtra("uuid", "s01");
        ActivityController<StationDetailsActivity> screen = Robolectric.buildActivity(StationDetailsActivity.class, intent).setup();
        StationDetailsActivity details = screen.get();
        Screens.idleUntil(() -> text(details, R.id.a_station_details_discount_tv).startsWith("-￥"));
        details.findViewById(R.id.a_station_details_submit_order_tv).performClick();
        // The test thread keeps running while payV2 blocks, so the payment call runs off the main
        // thread; waiting here guarantees the call is in progress before the screen goes away.
        Screens.idleUntil(HeldPayTask.answer::hasQueuedThreads);
        // The screen is destroyed first, and only then is the payment answer let go; settling
        // afterwards must start no activity.
        screen.pause().stop().destroy();
        HeldPayTask.answer.release();
        Screens.settle();
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void refusedOrderSaysWhyAndLetsTheUserSubmitAgain() throws Exception {
        StationDetailsActivity details = details("s05");
        // Raises s05 to 3 desks, which is everything the screen last saw as remaining.
        tap(details, R.id.a_station_details_add_tv, 2);
        // someone else takes one of the three desks meanwhile
        Network.create().createStorder("s05", "E区 双人工位", 60, 1, 60, 48, 12, Screens.day(0)).blockingFirst();
        details.findViewById(R.id.a_station_details_submit_order_tv).performClick();
        // The refusal shows the server's message and the screen stays open.
        Screens.waitFor(details, "剩余工位不足");
        assertNull(shadowOf(details).getNextStartedActivity());
        // After the refusal the remaining count reads 2, so lowering the order to 2 lets the next
        // submit go through.
        tap(details, R.id.a_station_details_minus_tv, 1);
        assertEquals("剩余2个", text(details, R.id.a_station_details_all_number_tv));
        details.findViewById(R.id.a_station_details_submit_order_tv).performClick();
        Screens.follow(details, OrderActivity.class);
    }

    @Test
    public void daysBetweenCountsCalendarDaysAcrossYears() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Days are counted by calendar date, not by 24-hour spans: two minutes across midnight
        // count as 1, and 2028 being a leap year gives 366.
        assertEquals(1, StationListBaseFragment.daysBetween(f.parse("2026-12-18 23:59"), f.parse("2026-12-19 00:01")));
        assertEquals(3, StationListBaseFragment.daysBetween(f.parse("2026-12-30 10:00"), f.parse("2027-01-02 09:00")));
        assertEquals(366, StationListBaseFragment.daysBetween(f.parse("2027-12-31 10:00"), f.parse("2028-12-31 10:00")));
        // The result is negative when the second date comes first, including across a year
        // boundary, where it is −1.
        assertEquals(-2, StationListBaseFragment.daysBetween(f.parse("2026-12-18 10:00"), f.parse("2026-12-16 10:00")));
        assertEquals(-1, StationListBaseFragment.daysBetween(f.parse("2027-01-01 10:00"), f.parse("2026-12-31 10:00")));
    }

    /**
     * Opens the booking screen for today and returns only after the discount text starts with
     * "-￥", meaning the first price answer has been shown.
     */
    private static StationDetailsActivity details(String uuid) throws Exception {
        Intent intent = new Intent().putExtra("date", Screens.day(0)).putExtra("uuid", uuid);
        final StationDetailsActivity details = Robolectric.buildActivity(StationDetailsActivity.class, intent).setup().get();
        Screens.idleUntil(new Screens.Condition() {
            @Override
            public boolean holds() {
                return text(details, R.id.a_station_details_discount_tv).startsWith("-￥");
            }
        });
        return details;
    }

    private static void tap(StationDetailsActivity details, int id, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            // Settling after each click lets that click's repricing finish before the next, so
            // counts and totals are read in order.
            details.findViewById(id).performClick();
            Screens.settle();
        }
    }

    private static String text(StationDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(StationListActivity desks, Class<?> tab) {
        for (Fragment fragment : desks.getSupportFragmentManager().getFragments()) {
            // Matches the exact fragment class, not subclasses; if no attached fragment matches,
            // the AssertionError below names the class.
            if (fragment.getClass() == tab) {
                // The view with this id is a container whose first child holds the RecyclerView
                // among its own children.
                ViewGroup swipe = (ViewGroup) ((ViewGroup) fragment.getView().findViewById(R.id.f_station_list_recyclerView)).getChildAt(0);
                for (int i = 0; ; i++) {
                    if (swipe.getChildAt(i) instanceof RecyclerView) {
                        return (RecyclerView) swipe.getChildAt(i);
                    }
                }
            }
        }
        throw new AssertionError(tab);
    }

    private static String remain(RecyclerView list, int position) {
        // Reads the view holder bound at that adapter position, so the row must already be laid
        // out.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.i_content_station_number_tv)).getText().toString();
    }

    /** Turns the picker's wheels to today + days, as a user's scroll would (the change listener hears of it). */
    private static void pick(AlertDialog picker, int days) throws Exception {
        Calendar c = Calendar.getInstance();
        // Adding days rolls the month and year over as needed, for example 6 days after the 28th
        // of a 30-day month is the 4th of the next month.
        c.add(Calendar.DATE, days);
        List<NumberPicker> wheels = wheels(picker);
        wheels.get(0).setValue(c.get(Calendar.YEAR));
        // Calendar months count from 0, while the month wheel counts from 1.
        wheels.get(1).setValue(c.get(Calendar.MONTH) + 1);
        // Year and month are set through setValue, which does not notify the change listener; only
        // the day is set through the internal setter with notify on, so the listener hears a
        // single change that carries the full date.
        Method set = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        set.setAccessible(true);
        set.invoke(wheels.get(2), c.get(Calendar.DAY_OF_MONTH), true);
    }

    private static List<NumberPicker> wheels(AlertDialog picker) {
        List<NumberPicker> out = new ArrayList<>();
        // Expects the dialog's custom view to hold one row whose children are all NumberPickers,
        // in the year, month and day order that pick uses.
        ViewGroup row = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
        for (int i = 0; i < row.getChildCount(); i++) {
            out.add((NumberPicker) row.getChildAt(i));
        }
        return out;
    }

}
