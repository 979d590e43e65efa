package com.dortefen.collegeshareimp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;

import com.dortefen.collegeshareapi.interfaces.IShareListener;
import com.dortefen.collegeshareapi.services.IShareService;
import com.dortefen.collegeshareimp.kit.utils.ShareProxy;
import com.dortefen.jiuyetong.BridgeCall;
import com.dortefen.mobile.middle.mis.base.route.Router;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.tools.WeChatStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4: the share routes called as a web page calls them, and the chooser behind
 * /college/shareService. WeChat is WeChatStandIn: the test reads the SDK requests sent to it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    /**
     * Holds the JPEG files that image() writes; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppCompatActivity activity;
    private WeChatStandIn weChat;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Installed fresh for each test so that sent starts empty and onlyRequest can demand
        // exactly one request.
        weChat = WeChatStandIn.install(ApplicationProvider.getApplicationContext(), "wx-test");
    }

    @Test
    public void shareWebpageSendsTheWebpageToAChat() {
        // Title and description arrive percent-encoded, with + for a space; the asserts below
        // expect them decoded, with the + turned into a space.
        BridgeCall call = BridgeCall.call(activity, "college://share/shareWebpage",
                "{\"title\":\"%E6%A0%A1%E5%9B%AD%E6%8B%9B%E8%81%98\",\"description\":\"%E5%90%8D%E4%BC%81+%E7%9B%B4%E8%BE%BE\","
                        + "\"url\":\"https://m.example/job/1\",\"thumb\":\"thumb-data\"}");
        SendMessageToWX.Req req = onlyRequest();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("校园招聘", req.message.title);
        assertEquals("名企 直达", req.message.description);
        assertEquals("https://m.example/job/1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // A given thumb string is used as the thumbnail bytes as it stands.
        assertArrayEquals("thumb-data".getBytes(), req.message.thumbData);
        // The transaction id ends with the kind of message: webpage here, miniProgram for mini
        // programs.
        assertTrue(req.transaction.endsWith("webpage"));

        // the page hears back once WeChat answers
        assertNull(call.success);
        // answer builds a response with the given error code, and handleResult hands it to the
        // waiting call, which replies with code 0.
        ShareProxy.handleResult(WeChatStandIn.answer(BaseResp.ErrCode.ERR_OK));
        assertEquals(0, call.success.get("code"));
        assertEquals("分享成功", call.success.get("message"));
    }

    @Test
    public void shareWebpageMakesTheThumbnailFromTheImage() throws Exception {
        // 900 by 600 is larger than a thumbnail, so the route has to scale it down.
        File image = image(900, 600);
        BridgeCall call = BridgeCall.call(activity, "college://share/shareWebpage",
                "{\"title\":\"t\",\"description\":\"d\",\"url\":\"https://m.example/\",\"imageUrl\":\"" + image + "\"}");
        // The thumbnail is made off the calling path, so the test waits for the reply.
        waitFor(() -> call.success != null);
        SendMessageToWX.Req req = onlyRequest();
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        // The longer side becomes 200 px, so 900x600 comes out at about 200x133, and the bytes
        // must stay within 256 KB.
        assertEquals(200, Math.max(thumb.getWidth(), thumb.getHeight()));
        assertTrue(req.message.thumbData.length <= 256 * 1024);
    }

    @Test
    public void shareWebpageErrors() {
        // A missing url fails with code -1.
        assertEquals("{\"code\":-1,\"message\":\"当前分享内容地址为空\"}",
                BridgeCall.call(activity, "college://share/shareWebpage", "{\"title\":\"t\",\"description\":\"d\"}").failMessage);
        // no thumbnail and no image to make one from
        assertEquals("{\"code\":-1,\"message\":\"分享失败\"}",
                BridgeCall.call(activity, "college://share/shareWebpage",
                        "{\"title\":\"t\",\"description\":\"d\",\"url\":\"https://m.example/\"}").failMessage);
        // Neither failure sent anything to WeChat.
        assertTrue(weChat.sent.isEmpty());
    }

    @Test
    public void shareAppletsSendsTheCallersMiniProgram() {
        // appId becomes the mini program's userName and path its path, while url fills its
        // webpageUrl.
        BridgeCall call = BridgeCall.call(activity, "college://share/shareApplets",
                "{\"title\":\"t\",\"description\":\"d\",\"url\":\"https://m.example/\",\"imageUrl\":\"https://img.example/a.png\","
                        + "\"thumb\":\"thumb-data\",\"appId\":\"gh_1\",\"path\":\"/pages/job\"}");
        SendMessageToWX.Req req = onlyRequest();
        WXMiniProgramObject miniProgram = (WXMiniProgramObject) req.message.mediaObject;
        assertEquals("gh_1", miniProgram.userName);
        assertEquals("/pages/job", miniProgram.path);
        assertEquals("https://m.example/", miniProgram.webpageUrl);
        assertEquals("t", req.message.title);
        assertEquals("d", req.message.description);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertArrayEquals("thumb-data".getBytes(), req.message.thumbData);
        assertTrue(req.transaction.endsWith("miniProgram"));

        // the page hears back once WeChat answers
        assertNull(call.success);
        ShareProxy.handleResult(WeChatStandIn.answer(BaseResp.ErrCode.ERR_OK));
        assertEquals(0, call.success.get("code"));
        // answered and released: a second answer reaches no one
        call.success = null;
        ShareProxy.handleResult(WeChatStandIn.answer(BaseResp.ErrCode.ERR_OK));
        assertNull(call.success);
    }

    @Test
    public void openShareAsksWhereAndSendsToMoments() throws Exception {
        // No thumb is given, so the image file is the source of the thumbnail.
        File image = image(300, 300);
        BridgeCall call = BridgeCall.call(activity, "college://share/openShare",
                "{\"title\":\"t\",\"description\":\"d\",\"url\":\"https://m.example/job/2\",\"imageUrl\":\"" + image + "\"}");
        // openShare sends nothing until a target is picked in the chooser.
        DialogFragment chooser = chooser();
        assertTrue(chooser.getDialog().isShowing());
        assertTrue(weChat.sent.isEmpty());

        // The moments button sends to the timeline scene, not the session scene used by direct
        // shares.
        chooser.getView().findViewById(R.id.share_tv_moments).performClick();
        waitFor(() -> call.success != null);
        SendMessageToWX.Req req = onlyRequest();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("https://m.example/job/2", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals(0, call.success.get("code"));
    }

    @Test
    public void openShareWithoutAnAddressShowsNothing() {
        BridgeCall call = BridgeCall.call(activity, "college://share/openShare", "{\"title\":\"t\",\"description\":\"d\"}");
        // Without a url the route shows no chooser and neither succeeds nor fails, so the page
        // gets no reply.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ShareDialogFragment"));
        assertNull(call.success);
        assertNull(call.failMessage);
    }

    @Test
    public void shareServiceChooser() throws Exception {
        // Records listener calls in order, so comparing one string checks both which calls came
        // and in what order.
        List<String> outcome = new ArrayList<>();
        IShareListener listener = new IShareListener() {
            @Override
            public void shareBegin() {
                outcome.add("begin");
            }

            @Override
            public void shareSuccess() {
                outcome.add("success");
            }

            @Override
            public void shareFailure() {
                outcome.add("failure");
            }

            @Override
            public void shareCancel() {
                outcome.add("cancel");
            }
        };
        // Each share below uses a service from a new Router lookup.
        IShareService service = (IShareService) Router.build("/college/shareService").navigation(activity);

        // text to a chat
        service.shareText(activity, "你好", listener);
        chooser().getView().findViewById(R.id.share_tv_wechat).performClick();
        idle();
        SendMessageToWX.Req text = onlyRequest();
        assertEquals("你好", ((WXTextObject) text.message.mediaObject).text);
        assertEquals(SendMessageToWX.Req.WXSceneSession, text.scene);

        // cancel sends nothing
        weChat.sent.clear();
        IShareService second = (IShareService) Router.build("/college/shareService").navigation(activity);
        second.shareImage(activity, image(50, 50).getAbsolutePath(), listener);
        chooser().getView().findViewById(R.id.share_tv_cancel).performClick();
        idle();
        // Cancel reports cancel alone, with no begin.
        assertEquals("[cancel]", outcome.toString());
        assertTrue(weChat.sent.isEmpty());

        // an image to a chat
        File picture = image(60, 40);
        IShareService third = (IShareService) Router.build("/college/shareService").navigation(activity);
        third.shareImage(activity, picture.getAbsolutePath(), listener);
        chooser().getView().findViewById(R.id.share_tv_wechat).performClick();
        waitFor(() -> outcome.contains("success"));
        // begin comes before success, and both follow the earlier cancel.
        assertEquals("[cancel, begin, success]", outcome.toString());
        SendMessageToWX.Req req = onlyRequest();
        // The image goes by its file path, not by its bytes.
        assertEquals(picture.getAbsolutePath(), ((WXImageObject) req.message.mediaObject).imagePath);

        // released: a late answer reaches no one
        third.recycle();
        ShareProxy.handleResult(WeChatStandIn.answer(BaseResp.ErrCode.ERR_OK));
        assertEquals(3, outcome.size());
    }

    /**
     * Runs the looper first so that a fragment committed by the call is attached before the tag
     * lookup; fails if none is found.
     */
    private DialogFragment chooser() {
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ShareDialogFragment");
        assertFalse(fragment == null);
        return fragment;
    }

    /**
     * Fails unless exactly one request was sent, then returns it.
     */
    private SendMessageToWX.Req onlyRequest() {
        assertEquals(1, weChat.sent.size());
        return (SendMessageToWX.Req) weChat.sent.get(0);
    }

    private File image(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The colour and the file name both follow from the size, which matters because newFile
        // refuses a name that already exists in the folder.
        bitmap.eraseColor(Color.rgb(width % 256, height % 256, 128));
        File file = folder.newFile("img" + width + "x" + height + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Polls up to 200 times, 25 ms apart (about 5 seconds), running the main looper before each
     * check; throws "timed out" if the condition never holds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    private static void idle() {
        // Drains the main looper so that posted callbacks, such as the results of chooser clicks,
        // run.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
