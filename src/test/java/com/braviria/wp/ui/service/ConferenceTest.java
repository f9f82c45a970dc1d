/*
 * Drives the meeting-room screens under Robolectric: the room list, a room's day timeline with
 * taken slots, the booking form's validation and submission, and the user's bookings with their
 * tabs and cancel flow. Each test logs in first, then builds activities and waits on texts or
 * conditions through Screens. Picker dialogs are driven by choose(), which sets each NumberPicker
 * wheel through a private method and then confirms. taken() scrolls the timeline and reads a
 * slot's background colour. The tests borrow pick, row and type from FeedbackTest for popup rows,
 * list rows and text entry.
 */
package com.braviria.wp.ui.service;

import static com.braviria.wp.ui.service.FeedbackTest.pick;
import static com.braviria.wp.ui.service.FeedbackTest.row;
import static com.braviria.wp.ui.service.FeedbackTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.braviria.wp.R;
import com.braviria.wp.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rooms: the list, a room's day with its taken slots, booking one, and my bookings with their tabs and cancelling.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {
    @Before
    public void setUp() throws Exception {
        Screens.login(Screens.server());
    }

    @Test
    public void aRoomIsBookedForAFreeRangeOfAPickedDayAndThatRangeShowsTaken() throws Exception {
        ConferenceActivity rooms = Robolectric.buildActivity(ConferenceActivity.class).setup().get();
        Screens.waitFor(rooms, "一号会议室（12人）");
        row(rooms, "一号会议室（12人）").performClick();
        ConferenceInfoActivity info = Screens.follow(rooms, ConferenceInfoActivity.class);
        Screens.waitFor(info, "星河科技园");
        info.findViewById(R.id.a_conference_info_date_tv).performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Calendar months start at 0, hence the +1. The three wheels are set to tomorrow's year,
        // month and day.
        choose(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH));
        Screens.waitFor(info, tomorrow("yyyy年MM月dd日"));
        // Hour 11 is already drawn as taken on that day before any booking, so waiting on it shows
        // the new date's timeline has loaded.
        Screens.idleUntil(() -> taken(info, 11, R.id.i_content_conference_info_left_view));
        // A half flag of 1 adds 30 minutes, so (12, 0, 13, 1) picks 12:00 to 13:30, the range
        // later listed as "12:00-13:30".
        times(info, 12, 0, 13, 1);
        TextView end = info.findViewById(R.id.a_conference_info_end_time_tv2);
        assertEquals("该时间段可使用", end.getText().toString());
        assertEquals(0xFF42C263, end.getCurrentTextColor());
        info.findViewById(R.id.a_conference_info_type_tv).performClick();
        // Row 1 of the meeting-type popup, which the booking list later shows as "商务活动".
        pick(1);
        type(info, R.id.a_conference_info_name_et, "张三");
        type(info, R.id.a_conference_info_hone_et, "13800138000");
        info.findViewById(R.id.a_conference_info_btn).performClick();
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Screens.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "提交成功"));
        // Cancelling the success dialog leads on to ConferenceMeActivity, where the new booking is
        // listed for tomorrow.
        ShadowDialog.getLatestDialog().cancel();
        ConferenceMeActivity mine = Screens.follow(info, ConferenceMeActivity.class);
        Screens.waitFor(mine, tomorrow("yyyy-MM-dd") + " 12:00-13:30");
        assertTrue(Screens.shows(row(mine, tomorrow("yyyy-MM-dd") + " 12:00-13:30"), "商务活动"));

        // A fresh page for room r1 opens on the current day, and one forward press moves it to
        // tomorrow. There the booked range shows in the hour 12 and 13 right-hand slots, while
        // hour 14's left slot stays free.
        ConferenceInfoActivity again = open("r1");
        again.findViewById(R.id.a_conference_info_go_date_iv).performClick();
        Screens.idleUntil(() -> taken(again, 12, R.id.i_content_conference_info_right_view));
        assertTrue(taken(again, 13, R.id.i_content_conference_info_right_view));
        assertFalse(taken(again, 14, R.id.i_content_conference_info_left_view));
    }

    @Test
    public void eachMissingFieldAClashAndAnEmptyRangeStopTheBookingButTouchingRangesDoNot() throws Exception {
        ConferenceInfoActivity info = open("r1");
        // Two steps forward and one back land on tomorrow, which exercises both arrows.
        info.findViewById(R.id.a_conference_info_go_date_iv).performClick();
        info.findViewById(R.id.a_conference_info_go_date_iv).performClick();
        info.findViewById(R.id.a_conference_info_back_date_iv).performClick();
        Screens.waitFor(info, tomorrow("yyyy年MM月dd日"));
        Screens.idleUntil(() -> taken(info, 10, R.id.i_content_conference_info_right_view));
        // Each submit reports only the first failing check, in this order: start, end, name,
        // phone, clash, and finally the 30-minute minimum.
        submitExpecting(info, "请选择开始时间");
        info.findViewById(R.id.a_conference_info_start_time_tv).performClick();
        choose(11, 0);
        submitExpecting(info, "请选择结束时间");
        info.findViewById(R.id.a_conference_info_end_time_tv).performClick();
        choose(12, 0);
        TextView end = info.findViewById(R.id.a_conference_info_end_time_tv2);
        // 11:00 to 12:00 clashes with an existing booking that day, so the label turns red
        // (0xFFFF4141) as soon as the range is picked, before any submit.
        assertEquals("该时间段会议冲突", end.getText().toString());
        assertEquals(0xFFFF4141, end.getCurrentTextColor());
        submitExpecting(info, "请填写预约人姓名");
        type(info, R.id.a_conference_info_name_et, "张三");
        submitExpecting(info, "请填写预约人手机号");
        type(info, R.id.a_conference_info_hone_et, "13800138000");
        submitExpecting(info, "时间段会议冲突");
        // 11:30 to 12:00 and 9:00 to 10:00 both show as usable, so ranges that only touch a booked
        // one do not clash.
        times(info, 11, 1, 12, 0);
        assertEquals("该时间段可使用", end.getText().toString());
        times(info, 9, 0, 10, 0);
        assertEquals("该时间段可使用", end.getText().toString());
        // A zero-length range from 12:00 to 12:00 gets past the clash check but is refused with
        // the 30-minute message.
        times(info, 12, 0, 12, 0);
        submitExpecting(info, "会议室预约时间需超过30分钟");
    }

    @Test
    public void aPickedRangeIsCheckedAgainstTheNewDayAndAReversedOneIsRefused() throws Exception {
        ConferenceInfoActivity info = open("r1");
        // 10:00 to 11:00 is free on the day the page opens.
        times(info, 10, 0, 11, 0);
        TextView end = info.findViewById(R.id.a_conference_info_end_time_tv2);
        assertEquals("该时间段可使用", end.getText().toString());
        type(info, R.id.a_conference_info_name_et, "张三");
        type(info, R.id.a_conference_info_hone_et, "13800138000");
        // Moving to the next day rechecks the kept range against that day's bookings and turns the
        // label to the clash message without a new pick.
        info.findViewById(R.id.a_conference_info_go_date_iv).performClick();
        Screens.idleUntil(() -> taken(info, 10, R.id.i_content_conference_info_right_view));
        assertEquals("该时间段会议冲突", end.getText().toString());
        submitExpecting(info, "时间段会议冲突");
        // A reversed range, 14:00 to 13:00, gets the same 30-minute message as an empty one.
        times(info, 14, 0, 13, 0);
        submitExpecting(info, "会议室预约时间需超过30分钟");

        times(info, 10, 0, 11, 0);
        // Back on the first day the range is usable again, and with the name and phone still
        // filled in, the booking is submitted.
        info.findViewById(R.id.a_conference_info_back_date_iv).performClick();
        Screens.idleUntil(() -> !taken(info, 10, R.id.i_content_conference_info_right_view));
        assertEquals("该时间段可使用", end.getText().toString());
        info.findViewById(R.id.a_conference_info_btn).performClick();
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Screens.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "提交成功"));
    }

    @Test
    public void swipingThePagerSelectsItsTab() {
        ConferenceMeActivity mine = Robolectric.buildActivity(ConferenceMeActivity.class).setup().get();
        ((ViewPager) mine.findViewById(R.id.a_conference_me_viewPager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((TabLayout) mine.findViewById(R.id.a_conference_me_tablayout)).getSelectedTabPosition());
    }

    @Test
    public void myBookingsFilterByTabAndACancelledOneMovesToCancelled() throws Exception {
        ConferenceMeActivity mine = Robolectric.buildActivity(ConferenceMeActivity.class).setup().get();
        // Tab 0 lists both rooms' bookings, while tab 1 lists only room two's.
        Screens.waitFor(mine, "取消预约");
        assertTrue(Screens.shows(page(mine), "一号会议室（12人）"));
        assertTrue(Screens.shows(page(mine), "二号会议室（6人）"));
        TabLayout tabs = mine.findViewById(R.id.a_conference_me_tablayout);
        tabs.getTabAt(1).select();
        Screens.idleUntil(() -> Screens.shows(page(mine), "二号会议室（6人）"));
        assertFalse(Screens.shows(page(mine), "一号会议室（12人）"));

        tabs.getTabAt(0).select();
        Screens.idleUntil(() -> Screens.shows(page(mine), "取消预约"));
        ((View) Screens.find(page(mine), "取消预约").getParent()).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(Screens.shows(ask.getWindow().getDecorView(), "你确定要取消预约吗？"));
        ask.findViewById(R.id.dialog_warn_confirm_tv).performClick();
        Screens.waitFor(mine, "取消成功");
        Screens.idleUntil(() -> !Screens.shows(page(mine), "取消预约"));
        // After the cancel, tab 2 lists room one's booking and not room two's.
        tabs.getTabAt(2).select();
        Screens.idleUntil(() -> Screens.shows(page(mine), "一号会议室（12人）"));
        assertFalse(Screens.shows(page(mine), "二号会议室（6人）"));
    }

    @Test
    public void resultPageShowsItsTitleAndCloses() {
        ConferenceResultActivity result = Robolectric.buildActivity(ConferenceResultActivity.class).setup().get();
        assertTrue(Screens.shows(result, "预约认证"));
        // After 600 ms of main-looper time, the page has finished itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(result.isFinishing());
    }

    /** The page of the tab the user sees. */
    private static View page(ConferenceMeActivity mine) {
        // The first fragment whose user-visible hint is set counts as the shown page, since the
        // pager sets that hint on its current page.
        for (Fragment f : mine.getSupportFragmentManager().getFragments()) {
            if (f.getUserVisibleHint()) {
                return f.getView();
            }
        }
        throw new AssertionError("no page shown");
    }

    private static ConferenceInfoActivity open(String uuid) throws Exception {
        // Only uuid varies; the name extra is always room one's.
        Intent intent = new Intent().putExtra("uuid", uuid).putExtra("name", "一号会议室（12人）");
        ConferenceInfoActivity info = Robolectric.buildActivity(ConferenceInfoActivity.class, intent).setup().get();
        Screens.waitFor(info, "星河科技园");
        return info;
    }

    /**
     * Opens the start picker and then the end picker. Each takes an hour and a half flag, where 1
     * means half past.
     */
    private static void times(ConferenceInfoActivity info, int startHour, int startHalf, int endHour, int endHalf) throws Exception {
        info.findViewById(R.id.a_conference_info_start_time_tv).performClick();
        choose(startHour, startHalf);
        info.findViewById(R.id.a_conference_info_end_time_tv).performClick();
        choose(endHour, endHalf);
    }

    private static void submitExpecting(ConferenceInfoActivity info, String message) throws Exception {
        info.findViewById(R.id.a_conference_info_btn).performClick();
        Screens.waitFor(info, message);
    }

    private static String tomorrow(String pattern) {
        // Tomorrow is taken as now plus 86,400,000 ms, formatted in the default locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(System.currentTimeMillis() + 86400000L));
    }

    /** Sets the shown picker's wheels as a user turns them, then confirms. */
    private static void choose(int... values) throws Exception {
        // Wheels are collected from the latest AlertDialog in tree order, and wheel i gets
        // values[i]. Passing more values than there are wheels throws IndexOutOfBoundsException.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<NumberPicker> wheels = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), wheels);
        // setValueInternal is private. Passing true makes the picker call its value-change
        // listener as a user turn does, which the public setValue does not.
        Method set = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        set.setAccessible(true);
        for (int i = 0; i < values.length; i++) {
            set.invoke(wheels.get(i), values[i], true);
        }
        // Confirms with the positive button and idles, so the dialog's result reaches the page.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(View view, List<NumberPicker> out) {
        // Adds pickers in tree order and does not search inside a NumberPicker's own children.
        if (view instanceof NumberPicker) {
            out.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** True when the timeline draws this half of the hour's slot as taken (grey). */
    private static boolean taken(ConferenceInfoActivity info, int hour, int half) {
        RecyclerView timeline = info.findViewById(R.id.a_conference_info_recyclerView);
        // Scrolls to the row at position hour so it gets bound, then looks for the "hour:00" text.
        // If that text is not found, the slot counts as not taken.
        timeline.scrollToPosition(hour);
        shadowOf(Looper.getMainLooper()).idle();
        TextView time = Screens.find(timeline, hour + ":00");
        if (time == null) {
            return false;
        }
        // half is a view id inside the hour's row. The slot counts as taken only when its
        // background is a ColorDrawable of exactly 0x99999999.
        View slot = ((View) time.getParent()).findViewById(half);
        return slot.getBackground() instanceof ColorDrawable && ((ColorDrawable) slot.getBackground()).getColor() == 0x99999999;
    }
}
