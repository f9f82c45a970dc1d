/*
 * Robolectric tests drive the feedback form and the list screen through their views, each after a
 * login done in setUp. The static helpers carry the steps: submitExpecting taps submit and waits
 * for a message, type and pick fill fields, and photo answers the form's source and crop requests
 * by hand and writes the cropped picture itself. StubServer.shared().breakPath makes one server
 * call fail for the failure cases. The helpers are package-visible, and WarrantyTest imports
 * photo, pick, row and type.
 */
package com.braviria.wp.ui.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.braviria.wp.R;
import com.braviria.wp.Screens;
import com.braviria.wp.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/**
 * Feedback: the form (type popup, photo through camera and crop, upload, checks, addFeedback) and the list page.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    @Before
    public void setUp() throws Exception {
        // Logs in against the server Screens provides, so every test below starts from a logged-in
        // state.
        Screens.login(Screens.server());
        // FileProvider keeps the storage root of the first test in this JVM; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is static, hence get(null); setAccessible lets reflection read it whatever its
        // access modifier.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Each submit shows the message of the first check that fails, so this test pins the order
     * type, content, photo, name, mobile; changing that order changes which message each step
     * waits for.
     */
    @Test
    public void feedbackIsCheckedInOrderThenSentAndTheFormCloses() throws Exception {
        FeedbackSubmitActivity form = Robolectric.buildActivity(FeedbackSubmitActivity.class).setup().get();
        // Nothing is filled yet, so the type check fails first.
        submitExpecting(form, "请选择意见反馈类型");
        form.findViewById(R.id.a_feedback_submit_showPopBtn_et).performClick();
        // Position 1 is the popup's second row; picking it writes that row's text into the field.
        pick(1);
        assertEquals("建议", ((EditText) form.findViewById(R.id.a_feedback_submit_showPopBtn_et)).getText().toString());
        submitExpecting(form, "请填写反馈内容");
        type(form, R.id.a_feedback_submit_content_et, "电梯太慢");
        // Type and content now pass, so the photo check is the next to fail.
        submitExpecting(form, "图片不能为空");

        // A 20 by 20 PNG through the first dialog option; the upload's outcome only arrives as a
        // message, hence the wait.
        photo(form, R.id.a_feedback_submit_camera_iv, R.id.dialog_buttom_title_tv1, 20);
        Screens.waitFor(form, "上传成功");

        submitExpecting(form, "请填写联系人姓名");
        type(form, R.id.a_feedback_creatorName_et, "张三");
        submitExpecting(form, "请填写联系人手机");
        type(form, R.id.a_feedback_creatorMobile_et, "13800138000");
        form.findViewById(R.id.a_feedback_submit_btn).performClick();
        Screens.waitFor(form, "提交成功");
        // Advances the paused main looper by 1100 ms of fake time so a close the form posts with a
        // shorter delay has run before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(form.isFinishing());
    }

    @Test
    public void aFailedUploadShowsRedAndLeavesThePhotoMissing() throws Exception {
        FeedbackSubmitActivity form = Robolectric.buildActivity(FeedbackSubmitActivity.class).setup().get();
        // Size 0 leaves an empty picture file, and the upload of it fails.
        photo(form, R.id.a_feedback_submit_camera_iv, R.id.dialog_buttom_title_tv1, 0);
        Screens.waitFor(form, "上传失败");
        ImageView status = form.findViewById(R.id.a_feedback_submit_iv);
        // getCreatedFromResId gives the resource the status drawable was loaded from, here the red
        // error icon.
        assertEquals(R.mipmap.ic_red_error, shadowOf(status.getDrawable()).getCreatedFromResId());
        // The photo button must be usable again after the failure so another photo can be taken.
        assertTrue(form.findViewById(R.id.a_feedback_submit_camera_iv).isClickable());
        form.findViewById(R.id.a_feedback_submit_showPopBtn_et).performClick();
        pick(0);
        type(form, R.id.a_feedback_submit_content_et, "电梯太慢");
        // Type and content are set, so this message shows the failed upload left the form without
        // a photo.
        submitExpecting(form, "图片不能为空");
    }

    @Test
    public void aCancelledCropOrAMissingPhotoLeavesThePhotoButtonUsableAndAFailedSendIsShown() throws Exception {
        FeedbackSubmitActivity form = Robolectric.buildActivity(FeedbackSubmitActivity.class).setup().get();
        View button = form.findViewById(R.id.a_feedback_submit_camera_iv);
        View spinner = form.findViewById(R.id.a_feedback_submit_ProgressBar);
        // A cancelled crop with size -1 writes nothing; afterwards no spinner may show and the
        // button must stay clickable.
        photo(form, R.id.a_feedback_submit_camera_iv, R.id.dialog_buttom_title_tv1, -1, Activity.RESULT_CANCELED);
        assertTrue(button.isClickable());
        assertNotEquals(View.VISIBLE, spinner.getVisibility());
        // The crop reports success, but nothing was written to the photo file in this test, so the
        // upload fails.
        photo(form, R.id.a_feedback_submit_camera_iv, R.id.dialog_buttom_title_tv1, -1);
        Screens.waitFor(form, "上传失败");
        assertTrue(button.isClickable());
        assertNotEquals(View.VISIBLE, spinner.getVisibility());

        // A good photo now uploads, so every check passes and only the network call can fail.
        photo(form, R.id.a_feedback_submit_camera_iv, R.id.dialog_buttom_title_tv1, 20);
        Screens.waitFor(form, "上传成功");
        form.findViewById(R.id.a_feedback_submit_showPopBtn_et).performClick();
        pick(0);
        type(form, R.id.a_feedback_submit_content_et, "电梯太慢");
        type(form, R.id.a_feedback_creatorName_et, "张三");
        type(form, R.id.a_feedback_creatorMobile_et, "13800138000");
        // breakPath makes the addFeedback call fail; the form must show the timeout message and
        // stay open.
        StubServer.shared().breakPath("/pro/addFeedback");
        submitExpecting(form, "网络连接超时");
        assertFalse(form.isFinishing());
    }

    @Test
    public void listPageButtonOpensTheForm() throws Exception {
        FeedbackActivity list = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        assertTrue(Screens.shows(list, "意见反馈"));
        list.findViewById(R.id.a_feedback_btn_tv).performClick();
        // Screens.started gives the intent the list started; its component must be the form.
        assertEquals(FeedbackSubmitActivity.class.getName(), Screens.started(list).getComponent().getClassName());
    }

    /**
     * Taps the feedback form's submit button, then waits until the message appears.
     */
    static void submitExpecting(Activity form, String message) throws Exception {
        form.findViewById(R.id.a_feedback_submit_btn).performClick();
        Screens.waitFor(form, message);
    }

    /**
     * Sets the text directly, so no key events or input method are involved, though TextWatchers
     * on the field still fire.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The list row that shows this text. */
    static View row(Activity activity, String text) {
        // Finds the view showing the text anywhere in the window.
        View view = Screens.find(activity.getWindow().getDecorView(), text);
        // Climbs to the RecyclerView's direct child, the row's root view; text outside any
        // RecyclerView makes the climb end in an exception instead of returning null.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Picks the row at this position in the popup just shown. */
    static void pick(int position) {
        // The shadow application records the popup windows shown; the latest must still be
        // showing, or the tap before this did not open it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.root_listview);
        // performItemClick only calls the list's item-click listener; the row view handed over is
        // made by the adapter for this position, and the position also serves as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static void photo(Activity form, int button, int option, int size) throws Exception {
        // The crop succeeds unless a result is given.
        photo(form, button, option, size, Activity.RESULT_OK);
    }

    /**
     * Taps the photo button, takes the camera or gallery option of the dialog, and plays the camera or gallery and
     * then the crop, which writes a picture of this size (0: an empty file; below 0: leaves the file as it is) to the
     * screen's photo file and ends with this result.
     */
    static void photo(Activity form, int button, int option, int size, int cropResult) throws Exception {
        form.findViewById(button).performClick();
        // The photo button opens a dialog, and the chosen option makes the form start its picture
        // source for a result.
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        Intent source = shadowOf(form).getNextStartedActivityForResult().intent;
        boolean camera = MediaStore.ACTION_IMAGE_CAPTURE.equals(source.getAction());
        // Either source is accepted; which one starts depends on the option id passed in.
        assertTrue(camera || Intent.ACTION_PICK.equals(source.getAction()));
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The camera answers with no data, the gallery with the picked URI as the intent's data.
        shadowOf(form).receiveResult(source, Activity.RESULT_OK, camera ? null : new Intent().setData(picked));
        // Once the source has answered, the form must start a crop for a result.
        Intent crop = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        if (!camera) {
            // For a gallery pick, the crop must work on the picked URI.
            assertEquals(picked, crop.getData());
        }
        // The file the form's photo flow uses, under the external storage root.
        File file = new File(Environment.getExternalStorageDirectory(), "00WisdomPark/feedback.png");
        // Creates the folder the first time; when it exists, mkdirs does nothing.
        file.getParentFile().mkdirs();
        // For size below 0 the resource is null, which try-with-resources allows and skips on
        // close, so the file keeps what it had; size 0 opens and truncates it to an empty file.
        try (FileOutputStream out = size < 0 ? null : new FileOutputStream(file)) {
            if (size > 0) {
                // PNG is lossless, so the quality value 100 has no effect.
                Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // The crop answers with no data and the given result code.
        shadowOf(form).receiveResult(crop, cropResult, null);
        // Runs the main-looper tasks due within 600 ms of fake time; callers still wait for the
        // upload's message afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }
}
