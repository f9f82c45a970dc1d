/*
 * Drives the parking screens under Robolectric against StubServer's seeded data, and checks what
 * each screen shows, starts or sends to the server. setUp logs in through Screens first. Each test
 * then builds one or more activities and passes texts or conditions to Screens helpers such as
 * waitFor and idleUntil before it asserts. Tests on ParkingActivity share the controller in
 * parking, which parking() sets and tearDown pauses and stops; other tests build their activities
 * directly. Private helpers read view text, open the space dialog and the car popup, ask the
 * server for a car's bound space and sample pixels of the lot picture.
 */
package com.braviria.wp.ui.park;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.braviria.wp.R;
import com.braviria.wp.Screens;
import com.braviria.wp.network.Network;
import com.braviria.wp.stub.StubServer;
import com.braviria.wp.ui.WebViewActivity;
import com.braviria.wp.ui.me.MyCarNewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Parking against the stand-in: the seed user's 粤B12345 is parked for 2 h 15 min in 星河科技园 (5 yuan an hour)
 * on space A123, 粤B6789D is not parked.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkTest {
    /**
     * The seeded car that is parked; parking() waits for its charge of 15.00 and its space A123,
     * shown split as "A" and "123".
     */
    private static final String CAR1 = "粤B12345";
    /**
     * The seeded car that is not parked until a test calls server.carIn for it.
     */
    private static final String CAR2 = "粤B6789D";
    private StubServer server;
    /**
     * Set only by parking(). JUnit builds a new ParkTest for each test, so this is null in tests
     * that never call parking(), and tearDown then skips it.
     */
    private ActivityController<ParkingActivity> parking;

    /** The payment SDK holds its answer until the test releases it. */
    @Implements(PayTask.class)
    public static class ShadowSlowPayTask {
        static CountDownLatch release;

        /**
         * Blocks until release is counted down, or for at most 10 seconds, then returns an empty
         * result map. The payment answer therefore arrives only when the test lets it go.
         */
        @Implementation
        protected Map<String, String> payV2(String orderInfo, boolean showPayLoading) throws InterruptedException {
            release.await(10, TimeUnit.SECONDS);
            return new HashMap<>();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Kept for the tests and helpers that change or query server data, such as carIn,
        // breakPath, notifyPaid and lastOrderNumber.
        server = Screens.server();
        Screens.login(server);
    }

    @After
    public void tearDown() {
        if (parking != null) {
            parking.pause().stop(); // stops the stay clock's timer
        }
    }

    @Test
    public void stayShowsCarAddressChargeClockSpaceAndLinks() throws Exception {
        final ParkingActivity a = parking(null);
        assertEquals(CAR1, text(a, R.id.title));
        assertEquals(CAR1, text(a, R.id.a_parking_carCode_tv));
        assertEquals("星河路88号", text(a, R.id.a_parking_address_tv));
        assertEquals("A", text(a, R.id.a_parking_parkNum_tv1));
        assertEquals("123", text(a, R.id.a_parking_parkNum_tv2));
        // Only the prefix "02:1" is checked, so any clock reading from 02:10 to 02:19 passes. That
        // covers the seeded 2 h 15 min plus the time the test itself takes.
        Screens.idleUntil(() -> text(a, R.id.a_parking_time_tv).startsWith("02:1"));

        // Each click is checked through assertStarted: the record icon must start
        // ParkRecordActivity and the park-list text must start ParkActivity.
        a.findViewById(R.id.a_parking_title_top_record_iv).performClick();
        assertStarted(a, ParkRecordActivity.class);
        a.findViewById(R.id.a_parking_park_list_tv).performClick();
        assertStarted(a, ParkActivity.class);
    }

    @Test
    public void titleCarListSwitchesTheCar() throws Exception {
        // Parks the second car for 30 minutes before the screen opens, so the title's car list has
        // a second row to pick.
        server.carIn(CAR2, 30);
        final ParkingActivity a = parking(null);
        a.findViewById(R.id.title).performClick();
        // Row 1 is CAR2. The 5.00 charge equals one hour at 5 yuan for its 30-minute stay, and its
        // space labels are expected to be empty.
        pick(1);
        Screens.waitFor(a, "5.00");
        assertEquals(CAR2, text(a, R.id.title));
        assertEquals(CAR2, text(a, R.id.a_parking_carCode_tv));
        Screens.idleUntil(() -> text(a, R.id.a_parking_parkNum_tv1).isEmpty() && text(a, R.id.a_parking_time_tv).startsWith("00:3"));
    }

    @Test
    public void spaceDialogBindsAtMostFiveLettersAndDigits() throws Exception {
        ParkingActivity a = parking(null);
        Dialog dialog = spaceDialog(a);
        // Six keys are pressed but at most five characters are kept: B, 2, 0, 7 and X stay and the
        // final 9 is dropped, which gives "B207X".
        for (String key : new String[]{"B", "2", "0", "7", "X", "9"}) {
            Screens.find(dialog.getWindow().getDecorView(), key).performClick();
        }
        dialog.findViewById(R.id.btn_qd).performClick();
        Screens.waitFor(a, "车位车牌关联成功");
        // The first character goes to the first label and the rest to the second, so "B207X" shows
        // as "B" and "207X". spaceOf then checks that the server stored the same value for CAR1.
        assertEquals("B", text(a, R.id.a_parking_parkNum_tv1));
        assertEquals("207X", text(a, R.id.a_parking_parkNum_tv2));
        assertEquals("B207X", spaceOf(CAR1));
    }

    @Test
    public void emptySpaceEntryClearsTheLabelsAndBindsNothing() throws Exception {
        ParkingActivity a = parking(null);
        // Confirms the dialog without pressing any key.
        spaceDialog(a).findViewById(R.id.btn_qd).performClick();
        Screens.settle();
        // Both labels are empty, no success message appears, and the server keeps the seeded A123
        // for CAR1.
        assertEquals("", text(a, R.id.a_parking_parkNum_tv1) + text(a, R.id.a_parking_parkNum_tv2));
        assertFalse(Screens.shows(a, "车位车牌关联成功"));
        assertEquals("A123", spaceOf(CAR1));
    }

    @Test
    public void feeIsPaidOnlyWhenTheNoticeMarkedTheOrderPaid() throws Exception {
        final ParkingActivity a = parking(null);
        assertTrue(a.findViewById(R.id.a_parking_pay_btn).isClickable());
        Screens.idleUntil(() -> text(a, R.id.a_parking_time_tv).startsWith("02:1"));
        a.findViewById(R.id.a_parking_pay_btn).performClick();
        final ParkingPayActivity pay = Screens.follow(a, ParkingPayActivity.class);
        // The pay page creates a charge order when it opens. Waiting until the server records the
        // order number ensures that notifyPaid below has an order to mark.
        Screens.idleUntil(() -> server.lastOrderNumber() != null);
        assertEquals("星河科技园", text(pay, R.id.a_parking_name_tv));
        assertEquals(CAR1, text(pay, R.id.a_parking_carCode_tv));
        // The expected 15.00 equals 3 × 5 yuan, not 2.25 × 5 = 11.25, for the 2 h 15 min stay.
        assertEquals("15.00", text(pay, R.id.a_parking_cost_tv));
        assertEquals("停车时间", text(pay, R.id.a_parking_tv2));
        assertTrue(text(pay, R.id.a_parking_tv1).startsWith("02:1"));

        // Pressed twice in a row while the server has not yet marked the order paid. The page
        // shows "订单处理中", its isClick flag returns to false and the page stays open.
        pay.findViewById(R.id.a_parking_pay_Alipay_btn).performClick();
        pay.findViewById(R.id.a_parking_pay_Alipay_btn).performClick();
        Screens.waitFor(pay, "订单处理中");
        Screens.idleUntil(() -> !pay.isClick);
        assertFalse(pay.isFinishing());

        // notifyPaid marks the last order as paid on the server. The next press then shows "支付成功"
        // and the page finishes.
        assertTrue(server.notifyPaid(server.lastOrderNumber()));
        pay.findViewById(R.id.a_parking_pay_Alipay_btn).performClick();
        Screens.waitFor(pay, "支付成功");
        assertTrue(pay.isFinishing());

        // Cycling the controller brings ParkingActivity back through restart and resume, after
        // which its charge reads 0.00. Pressing pay then shows "没有停车费用" and starts no activity.
        parking.pause().stop().restart().start().resume();
        Screens.waitFor(a, "0.00");
        a.findViewById(R.id.a_parking_pay_btn).performClick();
        Screens.waitFor(a, "没有停车费用");
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void parksShowFreeSpacesHoursAndPricesAndOpenTheLotAndDetails() throws Exception {
        ParkActivity a = Robolectric.buildActivity(ParkActivity.class).setup().get();
        // Waits for "云谷创业园" so that the list rows are bound before they are read.
        Screens.waitFor(a, "云谷创业园");
        RecyclerView list = (RecyclerView) a.findViewById(R.id.a_parking_recyclerView);
        View first = list.getChildAt(0);
        // The first row must show its name, address, free count 83, opening hours and both prices.
        // Each text is passed as the assertion message, so a failure names the missing text.
        for (String text : new String[]{"星河科技园", "星河路88号", "83", "00:00-24:00", "5元/小时", "50元/天"}) {
            assertTrue(text, Screens.shows(first, text));
        }
        // The second row shows 0 free spaces.
        assertEquals("0", ((TextView) list.getChildAt(1).findViewById(R.id.i_content_park_number_tv)).getText().toString());

        // Tapping the row opens CarportActivity, while the "收费详情" text inside the same row opens
        // WebViewActivity with urlType 3.
        first.performClick();
        assertStarted(a, CarportActivity.class);
        Screens.find(first, "收费详情").performClick();
        assertEquals(3, assertStarted(a, WebViewActivity.class).getIntExtra("urlType", 0));
    }

    @Test
    public void parksWithoutACarShowTheEmptyPageThatAddsOne() throws Exception {
        // Removes both seeded cars, c1 and c2, on the server and blocks on each reply, so they are
        // gone before ParkActivity makes its first query.
        Network.create().carmanageRemove("c1").blockingFirst();
        Network.create().carmanageRemove("c2").blockingFirst();
        ParkActivity a = Robolectric.buildActivity(ParkActivity.class).setup().get();
        Screens.waitFor(a, "添加车辆");
        // With no car, the list is GONE and the add-car text leads to MyCarNewActivity.
        assertEquals(View.GONE, a.findViewById(R.id.a_parking_recyclerView).getVisibility());
        Screens.find(a.getWindow().getDecorView(), "添加车辆").performClick();
        assertStarted(a, MyCarNewActivity.class);
    }

    @Test
    public void failedCarOrParkQueryStillShowsTheListAndSaysSo() throws Exception {
        // With the car query broken, the timeout message shows and the park list still loads.
        server.breakPath("/carmanage/query");
        ParkActivity a = Robolectric.buildActivity(ParkActivity.class).setup().get();
        Screens.waitFor(a, "网络连接超时");
        Screens.waitFor(a, "星河科技园");

        // A second activity, built with the free-space count path broken, shows the timeout
        // message and keeps the list VISIBLE.
        server.breakPath("/carmanage/getspacesnum");
        ParkActivity b = Robolectric.buildActivity(ParkActivity.class).setup().get();
        Screens.waitFor(b, "网络连接超时");
        assertEquals(View.VISIBLE, b.findViewById(R.id.a_parking_recyclerView).getVisibility());
    }

    @Test
    public void failedFeeOrderLeavesNoPayButton() throws Exception {
        // CAR2 has no charge, so the pay button is disabled.
        ParkingPayActivity a = Robolectric.buildActivity(ParkingPayActivity.class, payIntent(CAR2)).setup().get();
        Screens.waitFor(a, "没有停车费用"); // not parked
        assertFalse(a.findViewById(R.id.a_parking_pay_Alipay_btn).isEnabled());

        // With order creation broken for the parked car, the pay button is disabled too.
        server.breakPath("/chargeorder/create");
        ParkingPayActivity b = Robolectric.buildActivity(ParkingPayActivity.class, payIntent(CAR1)).setup().get();
        Screens.waitFor(b, "网络连接超时");
        assertFalse(b.findViewById(R.id.a_parking_pay_Alipay_btn).isEnabled());
    }

    @Test
    @Config(shadows = ShadowSlowPayTask.class)
    public void payResultArrivingAfterThePageIsGoneIsDropped() throws Exception {
        // payV2 reads this latch, so it must exist before the pay button is pressed below.
        ShadowSlowPayTask.release = new CountDownLatch(1);
        ActivityController<ParkingPayActivity> pay = Robolectric.buildActivity(ParkingPayActivity.class, payIntent(CAR1)).setup();
        Screens.idleUntil(() -> server.lastOrderNumber() != null);
        Screens.settle();
        pay.get().findViewById(R.id.a_parking_pay_Alipay_btn).performClick();
        // Only a weak reference to the activity is kept, and the controller is cleared right after
        // destroy, so nothing in the test still holds the page.
        WeakReference<ParkingPayActivity> gone = new WeakReference<>(pay.get());
        pay.pause().stop().destroy();
        pay = null;
        shadowOf(Looper.getMainLooper()).idle();
        // Releases the held payment answer only after the page is destroyed and the main looper
        // has been idled.
        ShadowSlowPayTask.release.countDown();
        // Runs at most 250 rounds of 20 ms (about 5 s) and forces a GC in each round. It stops
        // early once the activity has been collected and the main looper is no longer idle,
        // meaning a message is waiting to be handled.
        for (int i = 0; i < 250 && (shadowOf(Looper.getMainLooper()).isIdle() || gone.get() != null); i++) {
            System.gc();
            Thread.sleep(20);
        }
        // The activity must be collectable while its payment result is still pending. Idling
        // afterwards delivers that result, and the test fails if handling it throws.
        assertNull(gone.get());
        shadowOf(Looper.getMainLooper()).idle(); // the result reaches the handler
    }

    /**
     * NATIVE graphics mode makes the bitmap hold real drawn pixels, which spaceColor reads.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void lotPictureMarksTheEightSpacesFreeOrTaken() throws Exception {
        CarportActivity a = Robolectric.buildActivity(CarportActivity.class).setup().get();
        final ImageView photo = (ImageView) a.findViewById(R.id.a_carport_photoView);
        // Opaque ARGB colours expected inside a free space's label and a taken space's label.
        final int free = 0xff4caf50;
        final int taken = 0xff8c8c8c;
        // Waits for a BitmapDrawable 1500 pixels high whose space 1 already reads as free, because
        // the seeded space 1 is free.
        Screens.idleUntil(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight() == 1500 && spaceColor(photo, 0) == free);
        // the seed's 星河科技园: spaces 1..8 = 0 1 0 0 1 1 0 1
        int[] expected = {free, taken, free, free, taken, taken, free, taken};
        for (int i = 0; i < 8; i++) {
            // Compared as hex strings, so a failure prints colours such as ff4caf50 rather than
            // signed ints.
            assertEquals("space" + (i + 1), Integer.toHexString(expected[i]), Integer.toHexString(spaceColor(photo, i)));
        }
    }

    @Test
    public void recordsOfTheFirstCarPageAndFollowTheChosenCar() throws Exception {
        final ParkRecordActivity a = Robolectric.buildActivity(ParkRecordActivity.class).setup().get();
        Screens.waitFor(a, "9小时30分钟");
        assertEquals(CAR1, text(a, R.id.title));
        final RecyclerView list = recycler(a.findViewById(R.id.a_parking_record_recyclerView));
        View first = list.getChildAt(0);
        // Yesterday is computed as now minus 86,400,000 ms (24 h) and formatted the way the record
        // row shows dates.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis() - 86400000L);
        for (String text : new String[]{"星河科技园", yesterday, "¥50.00", "星河路88号"}) {
            assertTrue(text, Screens.shows(first, text));
        }
        assertEquals(11, list.getAdapter().getItemCount()); // ten of its 11 stays and the footer
        // Scrolling to the footer at position 10 and letting 100 ms of main-looper time pass loads
        // more records. The count then reaches 12: all 11 stays plus the footer.
        list.scrollToPosition(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Screens.idleUntil(() -> list.getAdapter().getItemCount() == 12);

        a.findViewById(R.id.title).performClick();
        // Row 1 of the title's car list is CAR2. Its records show a 30-minute stay costing ¥4.00,
        // and the adapter then holds two items.
        pick(1);
        Screens.waitFor(a, "云谷创业园");
        assertEquals(CAR2, text(a, R.id.title));
        assertTrue(Screens.shows(a, "0小时30分钟") && Screens.shows(a, "¥4.00"));
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void parkDetailsShowThePicturesAndTexts() throws Exception {
        // Two copies of the same server image plus the park texts, with coutCw 120 and prepCw 83.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ParkDetailsActivity.class)
                .putStringArrayListExtra("pic", new ArrayList<>(Arrays.asList(server.url() + "img/pic.png", server.url() + "img/pic.png")))
                .putExtra("parkName", "星河科技园").putExtra("address", "星河路88号").putExtra("openTime", "00:00-24:00")
                .putExtra("coutCw", 120).putExtra("prepCw", 83).putExtra("sale1", "5元/小时").putExtra("sale2", "50元/天");
        ParkDetailsActivity a = Robolectric.buildActivity(ParkDetailsActivity.class, intent).setup().get();
        // The banner's first child is taken as its ViewPager, which has one page per picture URL.
        final ViewPager pager = (ViewPager) ((ViewGroup) a.findViewById(R.id.a_park_detais_banner)).getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        // Waits until the first page's image has loaded.
        Screens.idleUntil(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null);
        assertEquals("星河科技园", text(a, R.id.a_park_detais_name_tv));
        assertEquals("星河路88号", text(a, R.id.a_park_detais_address_tv));
        assertEquals("00:00-24:00", text(a, R.id.a_park_detais_time_tv));
        // Only the leading number of "5元/小时" shows. prepCw fills the first count label and coutCw
        // the second.
        assertEquals("5", text(a, R.id.a_park_detais_cost1_tv));
        assertEquals("83", text(a, R.id.a_park_detais_number_tv1));
        assertEquals("120", text(a, R.id.a_park_detais_number_tv2));
    }

    @Test
    public void parkDetailsWithoutExtrasShowTheDefaults() throws Exception {
        ParkDetailsActivity a = Robolectric.buildActivity(ParkDetailsActivity.class).setup().get();
        // Without extras, the page falls back to fixed texts and zeros.
        assertEquals("停车场", text(a, R.id.a_park_detais_name_tv));
        assertEquals("地址", text(a, R.id.a_park_detais_address_tv));
        assertEquals("0", text(a, R.id.a_park_detais_cost1_tv));
        assertEquals("0", text(a, R.id.a_park_detais_number_tv2));
    }

    /** Runs ParkingActivity (stopped again after the test) until the charge of its first car shows. */
    private ParkingActivity parking(Intent intent) throws Exception {
        // Stores the controller so tearDown can stop it and tests can cycle it. Waiting for both
        // the charge 15.00 and the space part "123" means the fee reply and the space reply have
        // both been shown before any assertion.
        parking = Robolectric.buildActivity(ParkingActivity.class, intent).setup();
        final ParkingActivity a = parking.get();
        Screens.idleUntil(() -> "15.00".equals(text(a, R.id.a_parking_cost_tv)) && "123".equals(text(a, R.id.a_parking_parkNum_tv2)));
        return a;
    }

    private static Intent payIntent(String carCode) {
        // Builds the extras the pay page gets in these tests: typePay "2", the car, the park name,
        // the charge and a stay of 02:15:00.
        return new Intent(RuntimeEnvironment.getApplication(), ParkingPayActivity.class).putExtra("typePay", "2")
                .putExtra("carCode", carCode).putExtra("name", "星河科技园").putExtra("chargeMoney", "15.00").putExtra("time", "02:15:00");
    }

    private static Dialog spaceDialog(ParkingActivity a) {
        // Clicking the space area opens the dialog, and ShadowDialog returns the most recently
        // created dialog.
        a.findViewById(R.id.a_parking_dialog_layout).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static String spaceOf(String carCode) {
        // Asks the server for the car's binding and reads result.spaceId. String.valueOf yields
        // "null" when spaceId is absent, so the equality check fails instead of throwing.
        return String.valueOf(((Map<?, ?>) Network.create().carcdsprltQuery(carCode).blockingFirst().get("result")).get("spaceId"));
    }

    /** Picks a row of the car list the title dropped down. */
    private static void pick(int row) {
        // The list comes from the last popup window the application opened.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.root_listview);
        // Idles the main looper first, so work queued for the popup runs before the row is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).performItemClick(row);
    }

    private static Intent assertStarted(Activity from, Class<?> cls) throws Exception {
        // The started intent's component class must match cls. The intent is returned so callers
        // can check its extras, as with urlType.
        Intent intent = Screens.started(from);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The colour inside the label drawn for space i (0..7) onto the lot picture. */
    private static int spaceColor(ImageView photo, int i) {
        Bitmap bitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // Label x positions for spaces 1 to 8: the first seven step left by 36 pixels from 816,
        // and the eighth sits at 270 on a lower row. The sample point lies 20 pixels right and 2
        // down of each position, so space 1 reads pixel (836, 1377) and space 8 reads (290, 1402).
        int[] x = {816, 780, 744, 708, 672, 636, 600, 270};
        return bitmap.getPixel(x[i] + 20, (i == 7 ? 1400 : 1375) + 2);
    }

    private static RecyclerView recycler(View view) {
        // A depth-first search that returns the first RecyclerView at or under view, or null when
        // there is none. It lets the records test find the list even when the view with that id is
        // a wrapper around it.
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
