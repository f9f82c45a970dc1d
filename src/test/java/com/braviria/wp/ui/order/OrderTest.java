/*
 * Exercises the order screens against a stub server: desk orders across four tabs, parking and
 * meeting-room lists behind the title's drop-down, payment, cancellation, refund, the access QR
 * code and the status screen. Orders are created through Network.create() and the stub's
 * lastOrderNumber, then found on screen by their "订单号" row text. The payment SDK's payV2 is
 * replaced by ShadowPayTask, whose static switches setUp resets so one test's choice cannot leak
 * into the next. Native graphics mode gives bitmaps real pixels, which the QR decoding relies on.
 */
package com.braviria.wp.ui.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.braviria.wp.MainActivity;
import com.braviria.wp.R;
import com.braviria.wp.Screens;
import com.braviria.wp.network.Network;
import com.braviria.wp.stub.StubServer;
import com.braviria.wp.ui.me.QRCodeActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * My orders: the desk order tabs and parking fees, cancelling and paying an open order, refunding a paid one,
 * its access QR code, and the order status screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = OrderTest.ShadowPayTask.class)
public class OrderTest {
    /**
     * Fresh stub for each test; tests mark orders paid on it, break paths and read back the last
     * order number.
     */
    private StubServer server;

    /**
     * When paid is set, the payment SDK answers paid after the payment notice has reached the server, as it would.
     * When held is set, it answers only once held is counted down, as a user still in the payment app.
     */
    @Implements(PayTask.class)
    public static class ShadowPayTask {
        static boolean paid;
        /**
         * volatile since payV2 can run on a thread other than the test's, while the test polls
         * asked or counts held down; paid is only set before a payment starts.
         */
        static volatile CountDownLatch held;
        static volatile boolean asked;
        @RealObject
        private PayTask real;

        @Implementation
        protected Map<String, String> payV2(String orderInfo, boolean showPayLoading) throws Exception {
            // Set first, so a test can tell the payment has started even while the call is held.
            asked = true;
            if (held != null) {
                // Waits at most ten seconds; a latch never counted down lets the call go on after
                // that.
                held.await(10, TimeUnit.SECONDS);
            }
            if (!paid) {
                // Not paid: the call goes to the real SDK method through the @Direct reflector,
                // bypassing this shadow, and the screen then reports the payment as unfinished.
                return reflector(PayTaskReflector.class, real).payV2(orderInfo, showPayLoading);
            }
            // Takes the out_trade_no value from the order string, e.g.
            // "a=1&out_trade_no=ST20240004&b=2" gives "ST20240004", and marks that order paid on
            // the shared stub before answering.
            StubServer.shared().notifyPaid(orderInfo.replaceAll(".*out_trade_no=([^&]*).*", "$1"));
            Map<String, String> result = new HashMap<>();
            // 9000 is the SDK's status for a successful payment.
            result.put("resultStatus", "9000");
            return result;
        }
    }

    @ForType(PayTask.class)
    interface PayTaskReflector {
        @Direct
        Map<String, String> payV2(String orderInfo, boolean showPayLoading);
    }

    @Before
    public void setUp() throws Exception {
        server = Screens.server();
        Screens.login(server);
        ShadowPayTask.paid = false;
        ShadowPayTask.held = null;
        ShadowPayTask.asked = false;
    }

    @Test
    public void ordersShowInTheirTabsAndParkingFeesInTheDropDown() throws Exception {
        String open = newOrder();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Me tab is opened by its label 我的 here, then the order list from its order entry.
        Screens.find(main.getWindow().getDecorView(), "我的").performClick();
        Screens.settle();
        main.findViewById(R.id.f_me_order_tv).performClick();
        OrderActivity orders = Screens.follow(main, OrderActivity.class);
        View all = waitRow(orders, 0, open);
        // The new unpaid order's row shows status, desk, address, date, both prices, desk count,
        // total and the 30-minute payment notice.
        for (String text : new String[] {"待支付", "F区 开放工位", "星河路88号 6层", Screens.day(1), "￥20.00", "￥25.00",
                "共计1个工位", "20.00", "（订单将于30分钟后失效，请及时支付）"}) {
            assertTrue(text, Screens.shows(row(all, open), text));
        }
        // ST20240001 to ST20240003 are orders the stub already holds; ST20240003 is shown at
        // 24.00.
        assertTrue(Screens.shows(row(all, "ST20240003"), "￥24.00"));
        ImageView picture = (ImageView) row(all, open).findViewById(R.id.i_content_order_pic_iv);
        Screens.idleUntil(() -> picture.getDrawable() != null);
        // Tab indices as used here: 0 all, 1 unpaid, 2 paid, 3 refunds.
        tab(orders, 1);
        assertFalse(Screens.shows(waitRow(orders, 1, open), "订单号 ST20240003"));
        tab(orders, 2);
        View paid = waitRow(orders, 2, "ST20240003");
        assertTrue(Screens.shows(paid, "订单号 ST20240002"));
        assertFalse(Screens.shows(paid, "订单号 " + open));
        tab(orders, 3);
        assertTrue(Screens.shows(row(waitRow(orders, 3, "ST20240001"), "ST20240001"), "已退款"));

        // Index 1 switches the screen to parking fees: the title changes and the tabbed pager is
        // hidden.
        View fees = dropDown(orders, 1);
        Screens.idleUntil(() -> Screens.shows(fees, "订单号 CO20240001"));
        assertEquals("停车收费订单", ((TextView) orders.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, orders.findViewById(R.id.a_order_viewPager).getVisibility());
        for (String text : new String[] {"粤B12345", "09:30:00", "50.00"}) {
            assertTrue(text, Screens.shows(fees, text));
        }
    }

    @Test
    public void anOpenOrderIsCancelledAfterAskingOrPaidThroughTheDialog() throws Exception {
        String first = newOrder();
        String second = newOrder();
        OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
        tab(orders, 1);
        View unpaid = waitRow(orders, 1, first);
        // Both new orders are on the unpaid page; the first is cancelled and the second paid.
        row(unpaid, first).findViewById(R.id.i_content_order_cancel_order_btn_tv).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(Screens.shows(ask.getWindow().getDecorView(), "订单取消后，将无法恢复，确认是否取消？"));
        // Only the dialog's confirm button cancels the order.
        ask.findViewById(R.id.dialog_warn_confirm_tv).performClick();
        Screens.waitFor(orders, "订单已取消");
        // The cancelled order leaves the unpaid tab but stays on the all tab with status 已取消.
        Screens.idleUntil(() -> !Screens.shows(unpaid, "订单号 " + first));
        tab(orders, 0);
        assertTrue(Screens.shows(row(waitRow(orders, 0, first), first), "已取消"));

        tab(orders, 1);
        row(unpaid, second).findViewById(R.id.i_content_order_continue_order_btn_tv).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        // With paid unset the real SDK answers, so the screen reports the payment unfinished and
        // the row stays unpaid.
        Screens.find(pay.getWindow().getDecorView(), "选择支付宝支付").performClick();
        Screens.waitFor(orders, "支付未完成");
        assertTrue(Screens.shows(row(unpaid, second), "待支付"));
    }

    @Test
    public void aPaymentTheSdkConfirmsShowsSuccessAndTheRefreshedRow() throws Exception {
        // Set before paying, so the shadow marks the order paid on the stub and answers success.
        ShadowPayTask.paid = true;
        String number = newOrder();
        OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
        View all = waitRow(orders, 0, number);
        row(all, number).findViewById(R.id.i_content_order_continue_order_btn_tv).performClick();
        Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "选择支付宝支付").performClick();
        Screens.waitFor(orders, "订单支付成功");
        // The row changes to 已支付 only once the list has reloaded, so it is polled.
        Screens.idleUntil(() -> Screens.shows(row(all, number), "已支付"));
    }

    @Test
    public void aPaidOrderShowsItsAccessCodeAndIsRefundedAfterAsking() throws Exception {
        String number = newOrder();
        // Paid directly on the stub, so the order is loaded already paid.
        server.notifyPaid(number);
        OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
        View all = waitRow(orders, 0, number);
        assertTrue(Screens.shows(row(all, number), "已支付"));

        row(all, number).findViewById(R.id.i_order_content_QR_code_layout).performClick();
        // Peeking leaves the intent queued, so Screens.follow below can still open it.
        Intent started = shadowOf(orders).peekNextStartedActivity();
        // The QR screen is keyed by the order number with an "o" prefix, the same form the cancel
        // and refund API calls take.
        assertEquals("o" + number, started.getStringExtra("uuid"));
        QRCodeActivity qr = Screens.follow(orders, QRCodeActivity.class);
        ImageView code = (ImageView) qr.findViewById(R.id.a_qr_code_pic_iv);
        Screens.idleUntil(() -> code.getDrawable() instanceof BitmapDrawable);
        assertTrue(Screens.shows(qr, "门禁码"));
        // The decoded text must begin with "WP-ORDER:", the order number and a colon; what follows
        // is not checked.
        assertTrue(decode(((BitmapDrawable) code.getDrawable()).getBitmap()).startsWith("WP-ORDER:" + number + ":"));

        row(all, number).findViewById(R.id.i_order_content_refund_tv).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(Screens.shows(ask.getWindow().getDecorView(), "你确认退款吗？"));
        ask.findViewById(R.id.dialog_warn_confirm_tv).performClick();
        Screens.waitFor(orders, "退款申请已提交");
        // After the refund request the row shows 退款中, and the order then appears in the refund tab
        // too.
        Screens.idleUntil(() -> Screens.shows(row(all, number), "退款中"));
        tab(orders, 3);
        assertTrue(Screens.shows(row(waitRow(orders, 3, number), number), "退款中"));
    }

    @Test
    public void theStatusScreenShowsTheStatusTheServerAnswers() throws Exception {
        StatusOrderActivity status = Robolectric.buildActivity(StatusOrderActivity.class,
                new Intent().putExtra("number", "ST20240003").putExtra("status", 0)).setup().get();
        Screens.waitFor(status, "已支付");
        assertTrue(Screens.shows(status, "您提交的订单 [ST20240003 ]"));
        assertTrue(Screens.shows(status, "请在订单列表查询支付状态"));
        // Paid orders show the ic_blue_book_ok icon resource.
        assertEquals(R.mipmap.ic_blue_book_ok, icon(status));
    }

    @Test
    public void roomBookingsFromTheDropDownAreCancelledAndThenDeleted() throws Exception {
        OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
        // Index 2 opens the meeting-room bookings, shown in the same recycler view as the parking
        // fees.
        View rooms = dropDown(orders, 2);
        Screens.idleUntil(() -> Screens.shows(rooms, "一号会议室（12人）"));
        assertEquals("会议室订单", ((TextView) orders.findViewById(R.id.title)).getText().toString());
        assertTrue(Screens.shows(rooms, "二号会议室（6人）"));
        // The buttons pressed belong to the 一号 booking, as only it is cancelled and then removed.
        Screens.find(rooms, "取消预约").performClick();
        Screens.idleUntil(() -> Screens.shows(rooms, "已取消"));
        Screens.find(rooms, "删除预约").performClick();
        Screens.idleUntil(() -> !Screens.shows(rooms, "一号会议室（12人）"));
        assertTrue(Screens.shows(rooms, "二号会议室（6人）"));
    }

    // ---- rules and error paths ----

    @Test
    public void theStatusScreenShowsOtherIconsAndItsButtonCloses() throws Exception {
        StatusOrderActivity refunded = Robolectric.buildActivity(StatusOrderActivity.class,
                new Intent().putExtra("number", "ST20240001")).setup().get();
        Screens.waitFor(refunded, "已退款");
        assertEquals(R.mipmap.ic_blue_order_unpaid, icon(refunded));
        refunded.findViewById(R.id.a_status_order_btn).performClick();
        assertTrue(refunded.isFinishing());
    }

    @Test
    public void theListLoadsMorePagesUntilTheLastAndReloadsTheFirstWhenShownAgain() throws Exception {
        // With eight more orders the first load holds 11 items, and scrolling to position 10 loads
        // one more, which brings in ST20240001.
        for (int i = 0; i < 8; i++) {
            newOrder();
        }
        OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
        waitRow(orders, 0, server.lastOrderNumber());
        RecyclerView list = list(orders, 0);
        assertEquals(11, list.getAdapter().getItemCount());
        list.scrollToPosition(10);
        Screens.idleUntil(() -> list.getAdapter().getItemCount() == 12);
        assertTrue(Screens.shows(list, "订单号 ST20240001"));
        list.scrollToPosition(11);
        Screens.settle();
        // Reaching the end loads nothing further and shows no "没有更多数据了" text.
        assertFalse(Screens.shows(orders, "没有更多数据了"));
        tab(orders, 1);
        // Reselecting the tab reloads only the first page, so the count returns to 11.
        tab(orders, 0);
        Screens.idleUntil(() -> list.getAdapter().getItemCount() == 11);
    }

    @Test
    public void aParkingFeeShowsItsDurationPaddedAndItsAmountInYuan() throws Exception {
        // Amount 5 must be shown as 0.05 in the fee row.
        Network.create().chargeorderCreate("粤B12345", 5).blockingFirst();
        server.notifyPaid(server.lastOrderNumber());
        OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
        View fees = dropDown(orders, 1);
        Screens.idleUntil(() -> Screens.shows(fees, "订单号 " + server.lastOrderNumber()));
        assertTrue(Screens.shows(fees, "0.05"));
        // The duration is zero-padded as hh:mm:ss; either value is accepted, allowing one second
        // to pass before the row is shown.
        assertTrue(Screens.shows(fees, "02:15:00") || Screens.shows(fees, "02:15:01"));
    }

    @Test
    public void whatTheServerRefusesIsShownAndChangesNothing() throws Exception {
        String number = newOrder();
        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class,
                new Intent().putExtra("uuid", "o" + number)).setup().get();
        // An unpaid order has no access code: the screen shows 订单未支付 and no picture.
        Screens.waitFor(qr, "订单未支付");
        assertNull(((ImageView) qr.findViewById(R.id.a_qr_code_pic_iv)).getDrawable());
        OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
        View all = waitRow(orders, 0, number);
        // Cancelled on the server after the list loaded, so the row still offers payment.
        Network.create().cancelStorder("o" + number).blockingFirst();
        row(all, number).findViewById(R.id.i_content_order_continue_order_btn_tv).performClick();
        Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "选择支付宝支付").performClick();
        // The server refuses payment with 订单不可支付, and the row keeps 待支付.
        Screens.waitFor(orders, "订单不可支付");
        assertTrue(Screens.shows(row(all, number), "待支付"));
    }

    @Test
    public void aRefreshLostToTheNetworkSaysSoAndLoadingMoreAddsNoFirstPageAgain() throws Exception {
        // tabs[i] and paths[i] are parallel: each tab and the list path its refresh requests.
        int[] tabs = {0, 2, 3};
        String[] paths = {"/storder/all", "/storder/comp", "/storder/refunds"};
        for (int i = 0; i < tabs.length; i++) {
            // 19 paid orders, the first 10 then refunded, so each tested list has enough orders to
            // fill its first load of 11 items.
            for (int n = 0; n < 19; n++) {
                String number = newOrder();
                server.notifyPaid(number);
                if (n < 10) {
                    Network.create().refundStorder("o" + number).blockingFirst();
                }
            }
            OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
            tab(orders, tabs[i]);
            OrderBaseFragment page = fragment(orders, tabs[i]);
            Screens.idleUntil(() -> page.items.size() == 11);
            // Only the refresh's path is broken, and only after the first page is in.
            server.breakPath(paths[i]);
            page.onRefresh();
            Screens.waitFor(orders, "网络连接超时");
            // The server answers again, its first page now the seed's orders.
            server.reset();
            Screens.login(server);
            list(orders, tabs[i]).scrollToPosition(10);
            Screens.settle();
            // Loading more after the failed refresh must not append a first page again; the count
            // stays 11.
            assertEquals(paths[i], 11, page.items.size());
        }
    }

    @Test
    public void payingRefundingOrCancellingLostToTheNetworkSaysSo() throws Exception {
        String open = newOrder();
        String paid = newOrder();
        server.notifyPaid(paid);
        String[] paths = {"/storder/paycontinue", "/storder/refund", "/storder/cancel"};
        // paths, numbers and buttons are parallel: pay and cancel use the open order, refund the
        // paid one.
        String[] numbers = {open, paid, open};
        int[] buttons = {R.id.i_content_order_continue_order_btn_tv, R.id.i_order_content_refund_tv,
                R.id.i_content_order_cancel_order_btn_tv};
        for (int i = 0; i < paths.length; i++) {
            server.breakPath(paths[i]);
            OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
            View all = waitRow(orders, 0, numbers[i]);
            row(all, numbers[i]).findViewById(buttons[i]).performClick();
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            (i == 0 ? Screens.find(dialog, "选择支付宝支付") : dialog.findViewById(R.id.dialog_warn_confirm_tv)).performClick();
            Screens.waitFor(orders, "网络连接超时");
            // On failure the row keeps its status: 已支付 for the refund, 待支付 otherwise.
            assertTrue(paths[i], Screens.shows(row(all, numbers[i]), i == 1 ? "已支付" : "待支付"));
        }
    }

    @Test
    public void aPaymentAnsweredAfterTheScreenClosedIsDropped() throws Exception {
        // Holds payV2 until counted down, so the payment is still pending when the screen is
        // destroyed.
        ShadowPayTask.held = new CountDownLatch(1);
        String number = newOrder();
        ActivityController<OrderActivity> screen = Robolectric.buildActivity(OrderActivity.class).setup();
        View all = waitRow(screen.get(), 0, number);
        row(all, number).findViewById(R.id.i_content_order_continue_order_btn_tv).performClick();
        Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "选择支付宝支付").performClick();
        Screens.idleUntil(() -> ShadowPayTask.asked);
        // The screen is destroyed while the SDK call waits, and only then is the answer released;
        // settling must finish without the late answer reaching the dead screen.
        screen.pause().stop().destroy();
        ShadowPayTask.held.countDown();
        Screens.settle();
        assertTrue(screen.get().isDestroyed());
    }

    // ---- helpers ----

    private String newOrder() {
        // Creates a one-desk order dated Screens.day(1) through the API; code 1 is the success
        // answer, and the number is read back from the stub.
        Map<String, Object> answer = Network.create()
                .createStorder("s06", "F区 开放工位", 25f, 1, 25f, 25f, 0f, Screens.day(1)).blockingFirst();
        assertEquals(1, ((Number) answer.get("code")).intValue());
        return server.lastOrderNumber();
    }


    private static void tab(OrderActivity orders, int index) throws Exception {
        ((TabLayout) orders.findViewById(R.id.a_order_tablayout)).getTabAt(index).select();
        Screens.settle();
    }

    /** Picks an entry in the title's drop-down: 1 is 停车收费订单, 2 is 会议室订单. */
    private static View dropDown(OrderActivity orders, int index) {
        orders.findViewById(R.id.title).performClick();
        // The drop-down is a PopupWindow; the latest one the application's shadow recorded is the
        // one just opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView().findViewById(R.id.root_listview);
        // The item's index also serves as its id.
        list.performItemClick(list.getChildAt(index), index, index);
        return orders.findViewById(R.id.a_order_recyclerView);
    }

    private static OrderBaseFragment fragment(OrderActivity orders, int index) {
        ViewPager pager = (ViewPager) orders.findViewById(R.id.a_order_viewPager);
        // getItem must hand back the pager's live fragment, since callers read its view and its
        // items.
        return (OrderBaseFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(index);
    }

    private static View page(OrderActivity orders, int index) {
        return fragment(orders, index).getView();
    }

    private static RecyclerView list(OrderActivity orders, int index) {
        // f_order_recyclerView is a container whose first child holds the RecyclerView among its
        // own children; the first RecyclerView found there is returned.
        ViewGroup swipe = (ViewGroup) ((ViewGroup) page(orders, index).findViewById(R.id.f_order_recyclerView)).getChildAt(0);
        for (int i = 0; ; i++) {
            if (swipe.getChildAt(i) instanceof RecyclerView) {
                return (RecyclerView) swipe.getChildAt(i);
            }
        }
    }

    /** The tab's page once it shows the order's row. */
    private static View waitRow(OrderActivity orders, int index, String number) throws Exception {
        View page = page(orders, index);
        // Polled because the page fills only after its request returns.
        Screens.idleUntil(() -> Screens.shows(page, "订单号 " + number));
        return page;
    }

    /** The row of the order on the page. */
    private static View row(View page, String number) {
        // The row view is two parents above its "订单号" text.
        return (View) Screens.find(page, "订单号 " + number).getParent().getParent();
    }

    private static int icon(StatusOrderActivity status) {
        ImageView icon = (ImageView) status.findViewById(R.id.a_order_status_iv);
        // Compared with mipmap ids; -1 would mean the drawable did not come from a resource.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static String decode(Bitmap bitmap) throws Exception {
        // Copies the ARGB pixels and hands them to ZXing as luminance data; decode throws if no
        // code is found.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }
}
