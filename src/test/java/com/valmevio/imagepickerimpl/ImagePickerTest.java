/*
 * Tests the picture routes on a plain AppCompatActivity with native graphics, so bitmaps really
 * encode and decode. The picture selector screen is never run: the test reads the started intent's
 * request code, then hands call.provider.onActivityResult a result built with
 * PictureSelector.putIntentResult from LocalMedia made by `picked`. The asserted request codes are
 * 2003 for the gallery, 2004 for the camera and 2002 for the circle picture. The gallery tests
 * build ImagePreviewActivity from the captured intent and poll the main looper with short sleeps
 * for work done off it, then look for the saved file in the public Pictures directory.
 */
package com.valmevio.imagepickerimpl;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dortefen.jiuyetong.BridgeCall;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.DoubleUtils;
import com.valmevio.imagepickerimpl.kit.activities.ImagePreviewActivity;
import com.valmevio.imagepickerimpl.lib.model.PickBean;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1: picking pictures (college://kit/selectPicture, selectCirclePicture), the gallery
 * (college://kit/openImageGallery) and saving base64 images (college://picture/saveBase64Image),
 * called as a web page calls them. The picture selector's own screen is the user's part: the test
 * answers it with the pictures "picked".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest {
    /**
     * A fresh folder per test holds the source images and is deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        Application app = androidx.test.core.app.ApplicationProvider.getApplicationContext();
        // Camera and storage are granted up front so the routes go straight on to the selector.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // the picture selector ignores an open within 800 ms of the last (its clock, not this test's)
        ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", 0L);
    }

    @Test
    public void selectPictureFromTheGalleryReturnsPathsAndBase64() throws Exception {
        BridgeCall call = BridgeCall.call(activity, "college://kit/selectPicture", "{\"number\":2,\"crop\":false}");
        Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag("PickerBottomSheetFragment");
        assertNotNull(sheet);
        sheet.getView().findViewById(R.id.ip_tv_gallery).performClick();
        // Runs the work the click posted, after which the selector's start is recorded.
        idle();

        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PictureSelectorActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(2003, open.requestCode);

        // The sizes differ so the decoded dimensions show which file a result came from.
        File red = image("red.jpg", Color.RED, 40, 30);
        File blue = image("blue.jpg", Color.BLUE, 20, 50);
        // The result goes straight to the provider the call resolved to, as if the selector had
        // returned it.
        call.provider.onActivityResult(activity, 2003, Activity.RESULT_OK,
                PictureSelector.putIntentResult(new ArrayList<>(Arrays.asList(picked(red, "red.jpg"), picked(blue, null)))));

        // Here the code is the string "0", unlike the integer 0 of the storage routes.
        assertEquals("0", call.success.get("code"));
        List<?> images = (List<?>) call.success.get("images");
        assertEquals(2, images.size());
        PickBean first = (PickBean) images.get(0);
        assertEquals(red.getAbsolutePath(), first.getPath());
        assertEquals("red.jpg", first.getFileName());
        assertEquals(red.length(), first.getSize());
        assertTrue(first.getBase64().startsWith("data:image/jpeg;base64,"));
        // The data URI must decode back to a 40 by 30 bitmap, so the base64 holds the real
        // picture.
        Bitmap decoded = decode(first.getBase64());
        assertEquals(40, decoded.getWidth());
        assertEquals(30, decoded.getHeight());
        // no file name from the selector: the path's last part
        assertEquals("blue.jpg", ((PickBean) images.get(1)).getFileName());
    }

    @Test
    public void selectPictureCameraAndCancel() {
        BridgeCall call = BridgeCall.call(activity, "college://kit/selectPicture", "{\"number\":1,\"crop\":true}");
        activity.getSupportFragmentManager().findFragmentByTag("PickerBottomSheetFragment")
                .getView().findViewById(R.id.ip_tv_camera).performClick();
        idle();
        assertEquals(2004, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // A cancel with no data intent is answered as a failure.
        call.provider.onActivityResult(activity, 2004, Activity.RESULT_CANCELED, null);
        assertTrue(call.failMessage.contains("get image failure"));
    }

    @Test
    public void selectCirclePictureReturnsOnePictureWithoutBase64() throws Exception {
        BridgeCall call = BridgeCall.call(activity, "college://kit/selectCirclePicture", "{}");
        // No bottom sheet appears for this route: after idling, the selector itself has been
        // started.
        idle();
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PictureSelectorActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(2002, open.requestCode);

        File head = image("head.jpg", Color.GREEN, 64, 64);
        // a result for another request code is not this provider's
        call.provider.onActivityResult(activity, 2003, Activity.RESULT_OK,
                PictureSelector.putIntentResult(new ArrayList<>(Arrays.asList(picked(head, "head.jpg")))));
        // A result for another request code is ignored, so no answer is recorded yet.
        assertNull(call.success);

        call.provider.onActivityResult(activity, 2002, Activity.RESULT_OK,
                PictureSelector.putIntentResult(new ArrayList<>(Arrays.asList(picked(head, "head.jpg")))));
        List<?> images = (List<?>) call.success.get("images");
        assertEquals(1, images.size());
        PickBean bean = (PickBean) images.get(0);
        assertEquals(head.getAbsolutePath(), bean.getPath());
        assertEquals("head.jpg", bean.getFileName());
        // The circle route returns the picture without base64 data.
        assertNull(bean.getBase64());
    }

    @Test
    public void openImageGalleryShowsThePagesAndSavesOne() throws Exception {
        File a = image("a.jpg", Color.RED, 30, 30);
        File b = image("b.jpg", Color.GREEN, 30, 30);
        File c = image("c.jpg", Color.BLUE, 30, 30);
        // Paths are put into the JSON unescaped, which holds while they contain no quotes or
        // backslashes; index 1 opens on b.
        String params = "{\"imageLists\":[{\"path\":\"" + a + "\"},{\"path\":\"" + b + "\"},{\"path\":\"" + c + "\"}],\"index\":1}";
        BridgeCall.call(activity, "college://kit/openImageGallery", params);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), intent.getComponent().getClassName());

        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
        idle();
        ViewPager pager = preview.findViewById(R.id.ip_rv_image_list);
        // The pager holds one page per listed image and opens on the given index.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // the pages show their pictures (Glide loads them off the main thread)
        for (int i = 0; i < 200 && ((ImageView) pager.getChildAt(0)).getDrawable() == null; i++) {
            // Up to 200 rounds of 25 ms, about 5 s, for the image load to finish.
            idle();
            Thread.sleep(25);
        }
        assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());

        // save the page that shows (b) into the gallery folder
        preview.findViewById(R.id.ip_iv_save_image).performClick();
        // The toast is awaited first so the saved file is read only once it has been written
        // whole.
        File saved = waitForSavedToast();
        // Equal bytes show that the saved file is an exact copy of b.
        assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(b.toPath()), java.nio.file.Files.readAllBytes(saved.toPath())));

        // a tap on the picture closes the gallery
        pager.setCurrentItem(2, false);
        idle();
        View page = pager.getChildAt(0);
        // A tap on the page finishes the preview.
        page.performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void galleryStillSavesAfterTheUserLeavesAndComesBack() throws Exception {
        File a = image("a.jpg", Color.RED, 30, 30);
        BridgeCall.call(activity, "college://kit/openImageGallery", "{\"imageLists\":[{\"path\":\"" + a + "\"}],\"index\":0}");
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().pause().stop().restart().start().resume().get();
        idle();

        preview.findViewById(R.id.ip_iv_save_image).performClick();
        File saved = waitForSavedToast();
        assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(a.toPath()), java.nio.file.Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void saveBase64ImageWritesIntoTheGallery() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The PNG is wrapped in a data URI with its type prefix, the form the route is given.
        String base64 = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);

        BridgeCall call = BridgeCall.call(activity, "college://picture/saveBase64Image", "{\"image64\":\"" + base64 + "\"}");
        // The call succeeds at once, while the file is polled for because it is written later.
        assertEquals("call-1", call.successId);
        File saved = waitForGalleryFile();
        Bitmap written = BitmapFactory.decodeFile(saved.getAbsolutePath());
        // The written file decodes to the 40 by 30 size of the source bitmap.
        assertEquals(40, written.getWidth());
        assertEquals(30, written.getHeight());
    }

    @Test
    public void saveBase64ImageErrors() {
        // not base64 at all, and base64 that is no image: nothing saved
        assertEquals("{\"code\":-1,\"message\":\"保存失败\"}",
                BridgeCall.call(activity, "college://picture/saveBase64Image", "{\"image64\":\"%%%not base64%%%\"}").failMessage);
        assertEquals("{\"code\":-1,\"message\":\"保存失败\"}",
                BridgeCall.call(activity, "college://picture/saveBase64Image", "{\"image64\":\"aGVsbG8gd29ybGQ=\"}").failMessage);
        // A missing params object and one without image64 both fail as bad parameters.
        assertEquals("{\"code\":-1,\"message\":\"参数错误\"}",
                BridgeCall.call(activity, "college://picture/saveBase64Image", null).failMessage);
        assertEquals("{\"code\":-1,\"message\":\"参数错误\"}",
                BridgeCall.call(activity, "college://picture/saveBase64Image", "{}").failMessage);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The Pictures directory is absent or empty, so no failing call wrote a file.
        assertTrue(!dir.exists() || dir.list().length == 0);
    }

    @Test
    public void openImageGalleryWithoutAListFails() {
        BridgeCall call = BridgeCall.call(activity, "college://kit/openImageGallery", "{}");
        assertEquals("{\"code\":-1,\"message\":\"don have correct list\"}", call.failMessage);
        // The failed call starts no preview activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Writes a solid-colour JPEG at quality 90 into the temporary folder and returns it.
     */
    private File image(String name, int color, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A picture as the selector reports it on Android Q and later: its copy in the app's sandbox. */
    private static LocalMedia picked(File file, String fileName) {
        LocalMedia media = new LocalMedia();
        // The content URI is made from the file name's hash, so different files get different
        // URIs; the real file goes in the Q path and the real path.
        media.setPath("content://media/external/images/media/" + Math.abs(file.getName().hashCode()));
        media.setAndroidQToPath(file.getAbsolutePath());
        media.setRealPath(file.getAbsolutePath());
        media.setFileName(fileName);
        media.setSize(file.length());
        media.setMimeType("image/jpeg");
        return media;
    }

    private static Bitmap decode(String dataUri) {
        // Everything up to the first comma is dropped; with no comma indexOf gives -1, the offset
        // becomes 0 and the whole string is decoded.
        byte[] bytes = Base64.decode(dataUri.substring(dataUri.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** The gallery's toast comes once the copy is written whole. */
    private static File waitForSavedToast() throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 s. If the toast never shows, the search below still
        // runs and fails on its own time limit.
        for (int i = 0; i < 100 && !"保存到相册".equals(ShadowToast.getTextOfLatestToast()); i++) {
            idle();
            Thread.sleep(50);
        }
        return waitForGalleryFile();
    }

    private static File waitForGalleryFile() throws InterruptedException {
        // Polls the public Pictures directory up to 100 times at 50 ms and returns the first file
        // listed. It assumes the directory held nothing before the save.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        for (int i = 0; i < 100; i++) {
            idle();
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                return files[0];
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing saved in " + dir);
    }

    private static void idle() {
        // Runs every task queued on the main looper, including work that background threads posted
        // back to it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
