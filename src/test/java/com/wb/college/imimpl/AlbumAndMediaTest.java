/*
 * Drives the chat app's picture and file screens under Robolectric. A content provider registered
 * under the media authority answers the album's queries, and picture files are written into app
 * storage from one small image. Each screen is opened from the intent the previous one started,
 * and activity results are handed back by hand through the shadows. Each test starts a fresh
 * ChatScreens environment before it and stops it after; its server counts uploads and delivers
 * messages from a peer user. The chunked-download test adds its own short-lived HTTP server.
 */
package com.wb.college.imimpl;

import static com.wb.college.imimpl.ChatScreens.cards;
import static com.wb.college.imimpl.ChatScreens.layOut;
import static com.wb.college.imimpl.ChatScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.gmacs.album.view.AnimatedImageView;
import com.android.gmacs.album.view.GmacsMediaActivity;
import com.android.gmacs.album.view.WChatAlbumBrowserActivity;
import com.android.gmacs.album.view.WChatAlbumsPreviewActivity;
import com.android.gmacs.activity.WChatFilePreviewActivity;
import com.android.gmacs.chat.view.card.IMImageMsgView;
import com.android.gmacs.downloader.oneshot.RequestManager;
import com.android.gmacs.photo.GmacsAlbumActivity;
import com.android.gmacs.photo.GmacsAlbumBrowserActivity;
import com.wb.college.imimpl.kit.activities.WChatDetailActivity;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Job 4: pictures are picked from the phone's album (GmacsAlbumActivity), looked at in the picker's
 * browser and sent; a received picture opens in the viewer, and from there the talk's album; the
 * albums preview lists the talks' pictures; a received file is downloaded in its preview.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumAndMediaTest {

    /**
     * Image bytes reused for every picture file and every uploaded or camera-written body.
     */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGP4z8AARwzEcQCukw/x0F8jngAAAABJRU5ErkJggg==", Base64.DEFAULT);

    /**
     * Created anew in setUp for every test.
     */
    private ChatScreens screens;

    /**
     * The phone's media store as the album reads it: data, mime type, folder, date, duration.
     */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static because Robolectric builds the provider instance itself; cleared in setUp so rows
         * never leak between tests, and each row lists its values in the order the album's
         * projection asks for them.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Columns come from the caller's projection, and selection, args and sort order are
            // ignored, so every query returns all rows in insertion order; a row whose length
            // differs from the projection makes addRow throw.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are accepted and dropped: insert gives null, and delete and update report zero
         * rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        screens = ChatScreens.start();
        // Reported as mounted so code that checks external storage goes on to read pictures.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screens.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FakeMediaStore.rows.clear();
        // Registers under the authority MediaStore URIs use, so the album's queries reach this
        // provider.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    private File picture(String name) throws Exception {
        // Written in the app's files directory; the returned path is what a media row carries in
        // its data column.
        File file = new File(screens.app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(PNG);
        }
        return file;
    }

    private WChatDetailActivity chatWithBob(int cards) throws Exception {
        // Opens the chat through the router with the peer's user id, then waits until the given
        // number of message cards show.
        WChatDetailActivity chat = screens.route("college://im/chatDetail", "{\"userID\":\"bob\"}", WChatDetailActivity.class);
        screens.awaitCards(chat, cards);
        return chat;
    }

    @Test
    public void picturesArePickedBrowsedAndSent() throws Exception {
        // Two still pictures in one folder, the first with the later date; both have zero
        // duration.
        FakeMediaStore.rows.add(new Object[]{picture("a.png").getPath(), "image/png", "Camera", 200L, 0L});
        FakeMediaStore.rows.add(new Object[]{picture("b.png").getPath(), "image/png", "Camera", 100L, 0L});
        WChatDetailActivity chat = chatWithBob(0);

        // The "album" entry of the more panel shows the recent pictures, with the way to the album.
        chat.onMoreItemClick(0);
        chat.findViewById(com.android.gmacs.R.id.tv_send_more_open_album).performClick();
        ChatScreens.idle();
        Intent albumIntent = shadowOf(chat).getNextStartedActivity();
        GmacsAlbumActivity album = screens.open(albumIntent, GmacsAlbumActivity.class);
        GridView grid = album.findViewById(com.android.gmacs.R.id.grid_view);
        // The grid fills asynchronously, so the test waits for both entries before touching any
        // child view.
        screens.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // Laying the grid out at 1920 px creates its item views, which getChildAt needs.
        layOut(grid, 1920);

        // Ticking a picture counts it on the send button.
        grid.getChildAt(0).findViewById(com.android.gmacs.R.id.checkbox).performClick();
        // A ticked box shows its place in the selection, here 1; the next click unticks it so only
        // the browsed picture is sent.
        assertEquals("1", ((TextView) grid.getChildAt(0).findViewById(com.android.gmacs.R.id.checkbox)).getText().toString());
        grid.getChildAt(0).findViewById(com.android.gmacs.R.id.checkbox).performClick();

        // Tapping the second picture browses the folder at it; send there sends that one picture.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent browserIntent = shadowOf(album).getNextStartedActivity();
        GmacsAlbumBrowserActivity browser = screens.open(browserIntent, GmacsAlbumBrowserActivity.class);
        ViewPager pager = browser.findViewById(com.android.gmacs.R.id.view_pager);
        // The browser pages through the whole folder, two pictures, starting at the tapped index
        // 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The title bar's right text is the send action, and it finishes the browser with its
        // result.
        browser.titleBar.rightTextView.performClick();
        assertTrue(browser.isFinishing());
        // Results are passed back by hand, in the order a real run gives: browser to album, then
        // album to chat.
        shadowOf(album).receiveResult(browserIntent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        screens.await(album::isFinishing);

        shadowOf(chat).receiveResult(albumIntent, Activity.RESULT_OK, shadowOf(album).getResultIntent());
        // Waits for the one card to exist and its message to report a successful send, then the
        // server must hold exactly one upload.
        screens.await(() -> cards(chat).size() == 1 && cards(chat).get(0).card.getIMMessage().message.isMsgSendSuccess());
        assertTrue(cards(chat).get(0).card instanceof IMImageMsgView);
        assertEquals(1, screens.server.mediaCount());
    }

    @Test
    public void aPhotoTakenWithTheCameraIsSent() throws Exception {
        shadowOf(screens.app).grantPermissions(Manifest.permission.CAMERA);
        WChatDetailActivity chat = chatWithBob(0);
        chat.hiddenEntrance = "video";
        chat.requestOpenCamera();
        ChatScreens.idle();
        // The camera intent carries its output URI in EXTRA_OUTPUT, and the test writes the image
        // there itself.
        Intent capture = shadowOf(chat).getNextStartedActivity();
        // The camera app writes the photo where the intent tells it to.
        try (OutputStream out = screens.app.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(PNG);
        }
        // The result has no data intent, since the photo is already at the output URI.
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
        // The chat then shows the photo in WChatAlbumBrowserActivity, and an OK result from it
        // sends the photo.
        Intent preview = shadowOf(chat).getNextStartedActivity();
        assertEquals(WChatAlbumBrowserActivity.class.getName(), preview.getComponent().getClassName());
        shadowOf(chat).receiveResult(preview, Activity.RESULT_OK, new Intent());
        screens.await(() -> cards(chat).size() == 1 && cards(chat).get(0).card.getIMMessage().message.isMsgSendSuccess());
    }

    @Test
    public void aPictureWhoseThumbnailFailsShowsItsFullImage() throws Exception {
        // The loader's batch that an earlier test posted went with that test's main looper.
        ReflectionHelpers.setStaticField(RequestManager.class, "instance", null);
        AnimatedImageView view = new AnimatedImageView(screens.host);
        layOut(view, 1920);
        // The thumbnail address is port 1 on the loopback host, where this test expects the load
        // to fail, so the local full image must be drawn instead.
        view.setImageUrl(4, 4, "http://127.0.0.1:1/e.png", picture("e.png").getPath());
        // Polls until the view has a drawable, idling the main looper for 100 ms each round.
        screens.await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the loader hands its answers over in batches
            return view.getDrawable() != null;
        });
    }

    @Test
    public void aReceivedPictureOpensTheViewerAndTheTalkAlbum() throws Exception {
        // Both pictures are stored on the server and sent by the peer before the chat opens, so
        // they arrive as history.
        for (String name : new String[]{"c.png", "d.png"}) {
            String url = screens.server.putMedia(name, PNG);
            screens.server.sendAs("bob", ChatScreens.SOURCE, ChatScreens.ME, ChatScreens.SOURCE,
                    new JSONObject().put("show_type", "image").put("url", url).put("width", 4).put("height", 4));
        }
        WChatDetailActivity chat = chatWithBob(2);

        // Tapping the second picture card opens the viewer at index 1 of the two pictures.
        cards(chat).get(1).view.performClick();
        ChatScreens.idle();
        GmacsMediaActivity viewer = screens.open(shadowOf(chat).getNextStartedActivity(), GmacsMediaActivity.class);
        ViewPager pager = viewer.findViewById(com.android.gmacs.R.id.vp_content_image);
        screens.await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        assertEquals(1, pager.getCurrentItem());

        // The album button opens the talk's album in place of the viewer.
        viewer.findViewById(com.android.gmacs.R.id.album_launcher).performClick();
        // The viewer finishes once it starts the talk's album.
        assertTrue(viewer.isFinishing());
        WChatAlbumBrowserActivity talkAlbum = screens.open(shadowOf(viewer).getNextStartedActivity(), WChatAlbumBrowserActivity.class);
        ListView albumList = talkAlbum.findViewById(com.android.gmacs.R.id.album_list);
        screens.await(() -> albumList.getAdapter() != null && albumList.getAdapter().getCount() > 0);

        // The albums preview gathers the pictures of the talks.
        Intent intent = new Intent(screens.app, WChatAlbumsPreviewActivity.class).putExtra("clientIndex", 0);
        WChatAlbumsPreviewActivity preview = screens.open(intent, WChatAlbumsPreviewActivity.class);
        ListView previewList = preview.findViewById(com.android.gmacs.R.id.album_list);
        screens.await(() -> previewList.getAdapter() != null && previewList.getAdapter().getCount() > 0);
        // Laid out so texts() can read the item views; the peer's display name must be among them.
        layOut(previewList, 1920);
        assertTrue(texts(previewList).contains("Bob"));
    }

    @Test
    public void aReceivedFileIsDownloadedInItsPreview() throws Exception {
        String url = screens.server.putMedia("cv.pdf", "%PDF-1.4 résumé".getBytes("UTF-8"));
        screens.server.sendAs("bob", ChatScreens.SOURCE, ChatScreens.ME, ChatScreens.SOURCE,
                new JSONObject().put("show_type", "file").put("url", url).put("file_name", "简历.pdf")
                        .put("format", "application/pdf").put("size", 16));
        WChatDetailActivity chat = chatWithBob(1);

        cards(chat).get(0).view.performClick();
        // Built with its own controller, not through screens.open, so that recreate() can be
        // called; it is torn down at the end.
        ActivityController<WChatFilePreviewActivity> preview = Robolectric.buildActivity(WChatFilePreviewActivity.class, shadowOf(chat).getNextStartedActivity()).setup();
        assertEquals("简历.pdf", ((TextView) preview.get().findViewById(com.android.gmacs.R.id.file_name)).getText().toString());
        // The system kills the process in the background and brings the screen back in a new one,
        // where the static hand-off is empty.
        ReflectionHelpers.setStaticField(WChatFilePreviewActivity.class, "fileMsg", null);
        // With the static hand-off now null, the recreated screen must take the file name from its
        // intent or saved state.
        preview.recreate();
        assertEquals("简历.pdf", ((TextView) preview.get().findViewById(com.android.gmacs.R.id.file_name)).getText().toString());
        TextView action = preview.get().findViewById(com.android.gmacs.R.id.file_button);
        // Before the download the button offers to start it; after the click, the test waits for
        // the label offering other apps.
        assertEquals(preview.get().getString(com.android.gmacs.R.string.file_start_downloading), action.getText().toString());

        action.performClick();
        screens.await(() -> preview.get().getString(com.android.gmacs.R.string.file_open_with_other_apps).equals(action.getText().toString()));
        preview.pause().stop().destroy();
    }

    @Test
    public void aReceivedFileSentWithoutLengthIsDownloaded() throws Exception {
        // The file the IM server knows, served by a file server that streams it in chunks, with
        // no Content-Length.
        byte[] pdf = "%PDF-1.4 résumé".getBytes("UTF-8");
        // The IM server stores the file too, while the message below points at the local file
        // server instead.
        screens.server.putMedia("cv2.pdf", pdf);
        // Port 0 lets the system pick a free port, read back later with getAddress().
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/cv2.pdf", exchange -> {
            // For the JDK server, a response length of 0 means a chunked body sent without a
            // Content-Length header.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(pdf);
            }
        });
        files.start();
        try {
            String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/cv2.pdf";
            screens.server.sendAs("bob", ChatScreens.SOURCE, ChatScreens.ME, ChatScreens.SOURCE,
                    new JSONObject().put("show_type", "file").put("url", url).put("file_name", "简历2.pdf")
                            .put("format", "application/pdf").put("size", 16));
            WChatDetailActivity chat = chatWithBob(1);

            cards(chat).get(0).view.performClick();
            WChatFilePreviewActivity preview = screens.open(shadowOf(chat).getNextStartedActivity(), WChatFilePreviewActivity.class);
            TextView action = preview.findViewById(com.android.gmacs.R.id.file_button);
            action.performClick();
            screens.await(() -> preview.getString(com.android.gmacs.R.string.file_open_with_other_apps).equals(action.getText().toString()));
        } finally {
            // Stopped in finally with no delay, so the port is freed even when an assertion fails.
            files.stop(0);
        }
    }
}
