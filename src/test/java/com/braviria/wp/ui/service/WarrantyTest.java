/*
 * Robolectric tests drive the repair list and the repair report form, each after a login done in
 * setUp. Requests are added on the server with Network.create().addFault(...).blockingFirst(),
 * which waits for the answer, before a list is built or refreshed; the list also holds a request
 * named 三楼空调不制冷 that no test here adds. The form steps reuse FeedbackTest's photo, pick, row and
 * type helpers, while submitExpecting and addPhoto here work on the repair form's button and photo
 * slots. StubServer.shared().breakPath makes the report call fail.
 */
package com.braviria.wp.ui.service;

import static com.braviria.wp.ui.service.FeedbackTest.photo;
import static com.braviria.wp.ui.service.FeedbackTest.pick;
import static com.braviria.wp.ui.service.FeedbackTest.row;
import static com.braviria.wp.ui.service.FeedbackTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.braviria.wp.R;
import com.braviria.wp.Screens;
import com.braviria.wp.network.Network;
import com.braviria.wp.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Repairs: the list (labels, colours, pictures, paging), cancelling, and reporting a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class WarrantyTest {
    @Before
    public void setUp() throws Exception {
        // Each test starts logged in against the server Screens provides.
        Screens.login(Screens.server());
    }

    @Test
    public void listShowsEachRequestAndPagesOn() throws Exception {
        for (int i = 1; i <= 10; i++) {
            // blockingFirst makes each call finish before the next, so all ten exist before the
            // list is built; the first argument is passed as it stands.
            Network.create().addFault(1, "报修" + i, "内容", "张三", "13800138000", null, null, null).blockingFirst();
        }
        WarrantyActivity list = Robolectric.buildActivity(WarrantyActivity.class).setup().get();
        // Waits until the last request added is on screen.
        Screens.waitFor(list, "报修10");
        TextView label = row(list, "报修10").findViewById(R.id.i_content_warranty_message_type_tv);
        assertEquals("已提交", label.getText().toString());
        // Colours compare as ARGB ints; the 受理中 label below is expected in the same colour.
        assertEquals(0xFF42C263, label.getCurrentTextColor());
        // Three getParent calls lead from the label to the RecyclerView, so this cast depends on
        // how deep the label sits in the row layout.
        RecyclerView rows = (RecyclerView) ((View) label.getParent().getParent().getParent());
        // Eleven items before paging; scrolling to position 10, the last, makes the list load
        // more, and the count grows to twelve.
        assertEquals(11, rows.getAdapter().getItemCount());
        rows.scrollToPosition(10);
        Screens.idleUntil(() -> rows.getAdapter().getItemCount() == 12);
        rows.scrollToPosition(11);
        // The seeded request is found only after that second load.
        Screens.waitFor(list, "三楼空调不制冷");
        View seed = row(list, "三楼空调不制冷");
        assertTrue(Screens.shows(seed, "301 室空调开启后无冷风。"));
        assertEquals(0xFF42C263, Screens.find(seed, "受理中").getCurrentTextColor());
        // A request in 受理中 shows no cancel button, unlike a just submitted one in the cancel test.
        assertEquals(View.INVISIBLE, seed.findViewById(R.id.i_content_warranty_remove_btn_tv).getVisibility());
        ImageView pic = seed.findViewById(R.id.i_content_warranty_pic_iv1);
        // Pictures load asynchronously, so the test polls until the first one is set.
        Screens.idleUntil(() -> pic.getDrawable() != null);
    }

    @Test
    public void aSubmittedRequestIsCancelledAfterAsking() throws Exception {
        Network.create().addFault(2, "门禁失灵", "B 座门禁刷卡无反应", "张三", "13800138000", null, null, null).blockingFirst();
        WarrantyActivity list = Robolectric.buildActivity(WarrantyActivity.class).setup().get();
        Screens.waitFor(list, "门禁失灵");
        row(list, "门禁失灵").findViewById(R.id.i_content_warranty_remove_btn_tv).performClick();
        // The cancel button opens a confirmation dialog, the latest dialog shown.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(Screens.shows(ask.getWindow().getDecorView(), "你确定要取消报修吗？"));
        // Confirming sends the cancellation; its success message shows before the row's label
        // changes.
        ask.findViewById(R.id.dialog_warn_confirm_tv).performClick();
        Screens.waitFor(list, "撤销成功");
        // The row is looked up again on each poll, as the list may rebind or replace it after the
        // cancel.
        Screens.idleUntil(() -> "已取消".contentEquals(((TextView) row(list, "门禁失灵")
                .findViewById(R.id.i_content_warranty_message_type_tv)).getText()));
        // A cancelled request offers no cancel button any more.
        assertEquals(View.INVISIBLE, row(list, "门禁失灵").findViewById(R.id.i_content_warranty_remove_btn_tv).getVisibility());
    }

    @Test
    public void aReportIsCheckedSentWithItsPhotosAndListed() throws Exception {
        // The controller is kept so the list can be run through a stop and restart after the form
        // closes.
        ActivityController<WarrantyActivity> controller = Robolectric.buildActivity(WarrantyActivity.class).setup();
        WarrantyActivity list = controller.get();
        Screens.waitFor(list, "三楼空调不制冷");
        list.findViewById(R.id.a_warranty_btn_tv).performClick();
        // Screens.follow opens the activity the list has just started.
        WarrantySubmitActivity form = Screens.follow(list, WarrantySubmitActivity.class);
        // Each submit shows the first failing check, so this pins the order title, type, content,
        // photo, name, mobile.
        submitExpecting(form, "请填写报修标题");
        type(form, R.id.a_warranty_title_et, "走廊灯不亮");
        submitExpecting(form, "请选择报修类型");
        form.findViewById(R.id.a_warranty_submit_showPopBtn_et).performClick();
        pick(1);
        submitExpecting(form, "请填写报修内容");
        type(form, R.id.a_warranty_comment_et, "五楼东侧走廊");
        submitExpecting(form, "请添加报修图片");
        addPhoto(form, R.id.a_warranty_submit_camera_iv1, R.id.a_warranty_submit_iv1);
        // The second photo slot appears only once the first has an uploaded photo.
        assertEquals(View.VISIBLE, form.findViewById(R.id.a_warranty_submit_camera_layout2).getVisibility());
        addPhoto(form, R.id.a_warranty_submit_camera_iv2, R.id.a_warranty_submit_iv2);
        submitExpecting(form, "请填写报修人姓名");
        type(form, R.id.a_warranty_creatorName_et, "张三");
        submitExpecting(form, "请填写联系人手机");
        type(form, R.id.a_warranty_creatorMobile_et, "13800138000");
        submitExpecting(form, "提交成功");
        // Advances the paused main looper 1100 ms so a close the form posts with a shorter delay
        // has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(form.isFinishing());

        // The test relies on the list loading again during this cycle, since nothing else brings
        // the new report into it.
        controller.pause().stop().restart().resume();
        Screens.waitFor(list, "走廊灯不亮");
        View added = row(list, "走廊灯不亮");
        assertTrue(Screens.shows(added, "已提交"));
        ImageView pic1 = added.findViewById(R.id.i_content_warranty_pic_iv1);
        ImageView pic2 = added.findViewById(R.id.i_content_warranty_pic_iv2);
        // Both photos sent with the report must come back as the row's pictures.
        Screens.idleUntil(() -> pic1.getDrawable() != null && pic2.getDrawable() != null);
    }

    @Test
    public void aReusedRowShowsOnlyItsOwnPictures() throws Exception {
        // A row that showed the seeded request's picture is bound again after a refresh; the new
        // request has no pictures, so its first picture must be empty rather than the old one.
        WarrantyActivity list = Robolectric.buildActivity(WarrantyActivity.class).setup().get();
        Screens.waitFor(list, "三楼空调不制冷");
        ImageView seedPic = row(list, "三楼空调不制冷").findViewById(R.id.i_content_warranty_pic_iv1);
        Screens.idleUntil(() -> seedPic.getDrawable() != null);
        // Added after the list has loaded, with null for every picture argument.
        Network.create().addFault(1, "窗户漏风", "内容", "张三", "13800138000", null, null, null).blockingFirst();
        // Called directly, as a swipe-to-refresh would.
        list.onRefresh();
        Screens.waitFor(list, "窗户漏风");
        // Lets pending work settle, so a late picture load meant for the old row would have landed
        // before the check.
        Screens.settle();
        assertNull(((ImageView) row(list, "窗户漏风").findViewById(R.id.i_content_warranty_pic_iv1)).getDrawable());
    }

    @Test
    public void aMissingOrCancelledPhotoSendsNothingStaleAndAFailedReportIsShown() throws Exception {
        WarrantySubmitActivity form = Robolectric.buildActivity(WarrantySubmitActivity.class).setup().get();
        // Size -1 writes no picture in this test, so the upload for slot 1 fails.
        photo(form, R.id.a_warranty_submit_camera_iv1, R.id.dialog_buttom_title_tv2, -1);
        Screens.waitFor(form, "上传失败");
        assertTrue(form.findViewById(R.id.a_warranty_submit_camera_iv1).isClickable());
        assertNotEquals(View.VISIBLE, form.findViewById(R.id.a_warranty_submit_ProgressBar1).getVisibility());
        addPhoto(form, R.id.a_warranty_submit_camera_iv1, R.id.a_warranty_submit_iv1);
        // A cancelled crop in slot 2 must leave that slot with no spinner and no result icon.
        photo(form, R.id.a_warranty_submit_camera_iv2, R.id.dialog_buttom_title_tv2, -1, Activity.RESULT_CANCELED);
        Screens.settle();
        assertNotEquals(View.VISIBLE, form.findViewById(R.id.a_warranty_submit_ProgressBar2).getVisibility());
        assertFalse(form.findViewById(R.id.a_warranty_submit_iv2).isShown());

        type(form, R.id.a_warranty_title_et, "走廊灯不亮");
        form.findViewById(R.id.a_warranty_submit_showPopBtn_et).performClick();
        pick(0);
        type(form, R.id.a_warranty_comment_et, "五楼东侧走廊");
        type(form, R.id.a_warranty_creatorName_et, "张三");
        type(form, R.id.a_warranty_creatorMobile_et, "13800138000");
        // Every field and slot 1 are valid, so only the broken addFault call can fail.
        StubServer.shared().breakPath("/pro/addFault");
        submitExpecting(form, "网络连接超时");
        // The form stays open so the report can be sent again.
        assertFalse(form.isFinishing());
    }

    /**
     * The repair form has its own submit button id, hence this helper rather than FeedbackTest's.
     */
    private static void submitExpecting(Activity form, String message) throws Exception {
        form.findViewById(R.id.a_warranty_submit_btn).performClick();
        Screens.waitFor(form, message);
    }

    /** A photo from the gallery, cropped and uploaded into this slot (done: the slot's result icon). */
    private static void addPhoto(Activity form, int slot, int done) throws Exception {
        // Uses the dialog's second option and a 20 by 20 picture.
        photo(form, slot, R.id.dialog_buttom_title_tv2, 20);
        // Waits for the slot's result icon to show, then checks the success message is on screen.
        Screens.idleUntil(() -> form.findViewById(done).isShown());
        assertTrue(Screens.shows(form, "上传成功"));
    }
}
