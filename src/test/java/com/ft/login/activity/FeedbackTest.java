/*
 * Drives the feedback screen under Robolectric against the test server that TestBase exposes as
 * server. The first test fills in the form and checks that submit is enabled only for a
 * well-formed contact. It then exercises the image limit, delete and clear, submits, and checks
 * that the upload is recorded alongside a feedback record that names the uploaded files. The
 * second test reaches the picker through a read-storage permission request, then checks that a
 * failed upload records no feedback and leaves submit enabled. The helpers pick and images both
 * read screen, so each test must build the activity before calling them.
 */
package com.ft.login.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import com.ft.login.R;
import com.ft.login.TestBase;
import com.xzh.imagepicker.ImagePickerActivity;
import com.xzh.imagepicker.bean.MediaFile;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class FeedbackTest extends TestBase {

    /**
     * Assigned by each test right after the activity is built; pick and images read it.
     */
    private FeedbackActivity screen;

    /** Taps "select images" and answers the picker the way it returns: the chosen files under "selectItems". */
    private void pick(int count) throws IOException {
        click(screen, R.id.select_img_btn);
        Intent picker = nextStarted();
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<MediaFile> chosen = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each file gets distinct, non-empty content, for example shot1.png holds "image 1",
            // so the upload has real bytes to send.
            File file = new File(app.getCacheDir(), "shot" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(("image " + i).getBytes());
            }
            chosen.add(new MediaFile(file.getPath(), 0, 0));
        }
        // Robolectric's receiveResult hands the result to the screen as if ImagePickerActivity had
        // returned RESULT_OK with the chosen files.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("selectItems", chosen));
    }

    private ViewGroup images() {
        // The first child of upload_img_lv is the container holding one child per picked image, so
        // its child count is the number of images shown.
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.upload_img_lv)).getChildAt(0);
    }

    @Test
    public void feedbackWithImagesIsUploadedAndCommitted() throws IOException {
        logIn();
        screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        click(screen, R.id.radio_speed);
        type(screen, R.id.advise_et, "Connecting is slow");
        // Both an empty contact and one that is not an address must keep submit disabled, even
        // though a type and advice are already filled.
        for (String contact : new String[]{"", "not-an-email"}) {
            type(screen, R.id.contact_et, contact);
            assertFalse(screen.findViewById(R.id.title_submit_bu).isEnabled());
        }
        type(screen, R.id.contact_et, "me@example.com");
        assertTrue(screen.findViewById(R.id.title_submit_bu).isEnabled());

        // Five images reach the limit: a further tap on select shows the upload_limit toast and
        // starts no picker.
        pick(5);
        assertEquals(5, images().getChildCount());
        click(screen, R.id.select_img_btn);
        assertEquals(screen.getString(R.string.upload_limit), latestToast());
        assertNull(nextStarted());
        // Deleting one thumbnail through its del_iv takes the count from 5 to 4; clear then
        // empties the list and hides it.
        images().getChildAt(0).findViewById(R.id.del_iv).performClick();
        assertEquals(4, images().getChildCount());
        click(screen, R.id.clear_btn);
        assertEquals(0, images().getChildCount());
        assertFalse(visible(screen.findViewById(R.id.upload_img_lv)));

        pick(2);
        // The image field of the stored feedback must equal the upload's comma-joined file_name,
        // so two picks give two names.
        click(screen, R.id.title_submit_bu);
        String submitted = screen.getString(R.string.submitted);
        assertTrue(runUntil(() -> submitted.equals(dialogText(latestDialog(), R.id.prompt_content))));
        assertEquals(1, server.feedbacks.size());
        Map<String, String> upload = server.uploads.get(0);
        assertEquals("1", upload.get("oper_type"));
        assertEquals(2, upload.get("file_name").split(",").length);
        // The second name resolves to a file under the upload's dir, which shows the bytes were
        // stored and not only listed.
        assertTrue(new File(upload.get("dir"), upload.get("file_name").split(",")[1]).exists());
        Map<String, String> feedback = server.feedbacks.get(0);
        // The speed radio chosen above is sent as type "4".
        assertEquals("4", feedback.get("type"));
        assertEquals("Connecting is slow", feedback.get("advise"));
        assertEquals("me@example.com", feedback.get("contact"));
        assertEquals(upload.get("file_name"), feedback.get("image"));

        // The left button of the submitted dialog finishes the screen.
        latestDialog().findViewById(R.id.btn_left).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pickerOpensOnceReadIsGrantedAndAFailedUploadCommitsNothing() throws IOException {
        logIn();
        // With read storage denied, the select tap must start a permission request instead of the
        // picker.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        click(screen, R.id.select_img_btn);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grant is set on the shadow app first, then the result is delivered by hand, so the
        // activity sees a granted permission and goes on to start the picker.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent picker = nextStarted();
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        // A cancelled pick, with no data, must leave the screen usable for the pick below.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_CANCELED, null);

        click(screen, R.id.radio_other);
        type(screen, R.id.advise_et, "Cannot pay");
        type(screen, R.id.contact_et, "me@example.com");
        pick(1);
        // The server's upload dir is pointed at a subdirectory the test never creates, which makes
        // the upload fail.
        server.uploadDir = new File(server.uploadDir, "missing");
        click(screen, R.id.title_submit_bu);
        String failed = screen.getString(R.string.failed_to_upload);
        // Once the failure toast appears, submit must be enabled again and no feedback must have
        // been recorded.
        assertTrue(runUntil(() -> failed.equals(latestToast())));
        assertTrue(screen.findViewById(R.id.title_submit_bu).isEnabled());
        assertTrue(server.feedbacks.isEmpty());
    }
}
