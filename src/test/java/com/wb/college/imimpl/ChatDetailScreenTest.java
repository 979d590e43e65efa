/*
 * Exercises WChatDetailActivity under Robolectric against the ChatScreens server. Messages of each
 * kind are put on the server as if sent by a peer user before the chat opens, so they arrive as
 * history, while typed text and emoji go out through the input bar and come back as cards. The
 * long-press menu is driven through ChatScreens helpers that return its entries by label, and
 * cards() gives the cards in message order. Each test builds a fresh ChatScreens environment and
 * stops it afterwards.
 */
package com.wb.college.imimpl;

import static com.wb.college.imimpl.ChatScreens.cards;
import static com.wb.college.imimpl.ChatScreens.choose;
import static com.wb.college.imimpl.ChatScreens.findRecycler;
import static com.wb.college.imimpl.ChatScreens.findText;
import static com.wb.college.imimpl.ChatScreens.labels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.gmacs.chat.view.card.IMAudioMsgView;
import com.android.gmacs.chat.view.card.IMDefaultContactInfoCardView;
import com.android.gmacs.chat.view.card.IMEvaluationCard1MsgView;
import com.android.gmacs.chat.view.card.IMEvaluationCard2MsgView;
import com.android.gmacs.chat.view.card.IMFileMsgView;
import com.android.gmacs.chat.view.card.IMImageMsgView;
import com.android.gmacs.chat.view.card.IMInvitedCardMsgView;
import com.android.gmacs.chat.view.card.IMLocationMsgView;
import com.android.gmacs.chat.view.card.IMModifyMsgView;
import com.android.gmacs.chat.view.card.IMTextMsgView;
import com.android.gmacs.chat.view.card.IMUniversalCard1MsgView;
import com.android.gmacs.chat.view.card.IMVideoMsgView;
import com.android.gmacs.forward.activity.WChatForwardMessageActivity;
import com.wb.college.imimpl.kit.activities.WChatDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Job 2: college://im/chatDetail opens the chat with one user; what is typed is sent and shown as
 * cards, each kind of message the other side sends shows as its card, and the long-press menu does
 * what its entries say.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatDetailScreenTest {

    /**
     * Gives each test its own app context and server.
     */
    private ChatScreens screens;

    @Before
    public void setUp() throws Exception {
        screens = ChatScreens.start();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    private WChatDetailActivity openChatWithBob() {
        // Opens the chat with the peer whose user id is given in the route's JSON.
        return screens.route("college://im/chatDetail", "{\"userID\":\"bob\"}", WChatDetailActivity.class);
    }

    private void receive(String showType, JSONObject content) throws Exception {
        // Adds show_type to the content and has the server deliver it from the peer to this user,
        // with SOURCE given as both sides' source.
        screens.server.sendAs("bob", ChatScreens.SOURCE, ChatScreens.ME, ChatScreens.SOURCE, content.put("show_type", showType));
    }

    @Test
    public void eachKindOfMessageShowsAsItsCard() throws Exception {
        // Ten messages, one of each kind, put on the server in the order the expected card classes
        // are listed below.
        receive("text", new JSONObject().put("msg", "你好"));
        receive("image", new JSONObject().put("url", "http://127.0.0.1:1/a.jpg").put("width", 40).put("height", 30));
        receive("audio", new JSONObject().put("url", "http://127.0.0.1:1/a.amr").put("duration", 7));
        receive("video", new JSONObject().put("url", "http://127.0.0.1:1/v.mp4").put("duration", 65)
                .put("thumbnail_url", "http://127.0.0.1:1/v.jpg").put("thumbnail_width", 40).put("thumbnail_height", 30));
        receive("file", new JSONObject().put("url", "http://127.0.0.1:1/f.pdf").put("file_name", "简历.pdf").put("size", 2048));
        receive("location", new JSONObject().put("longitude", 116.4).put("latitude", 39.9).put("address", "北京市海淀区"));
        receive("universal_card1", new JSONObject().put("card_title", "面试邀请").put("card_content", "周五上午十点"));
        receive("standard_evaluate_card1", new JSONObject().put("title", "请评价本次服务").put("status", 0)
                .put("options", new JSONArray().put(new JSONObject().put("index", 1).put("title", "满意"))
                        .put(new JSONObject().put("index", 2).put("title", "不满意"))));
        receive("invitee_agreement", new JSONObject().put("title", "邀请你加入群聊").put("default_text", "Bob邀请你加入群聊")
                .put("pos_start", 0).put("pos_end", 3).put("group_id", "g1").put("group_source", 10001)
                .put("members_name", "Bob、Carol"));
        receive("default_contactinfo_card", new JSONObject().put("text", "交换联系方式"));

        // Opened only after all ten messages are on the server; the test then waits for ten cards.
        WChatDetailActivity activity = openChatWithBob();
        List<ChatScreens.Card> cards = screens.awaitCards(activity, 10);

        Class<?>[] expected = {IMTextMsgView.class, IMImageMsgView.class, IMAudioMsgView.class, IMVideoMsgView.class,
                IMFileMsgView.class, IMLocationMsgView.class, IMUniversalCard1MsgView.class,
                IMEvaluationCard1MsgView.class, IMInvitedCardMsgView.class, IMDefaultContactInfoCardView.class};
        for (int i = 0; i < expected.length; i++) {
            // The class must match exactly, so a subclass or a fallback card fails.
            assertEquals(expected[i], cards.get(i).card.getClass());
        }
        assertTrue(cards.get(0).texts().contains("你好"));
        // Audio of 7 s reads 7秒, and below, video of 65 s reads 1:05, that is one minute and five
        // seconds.
        assertTrue(cards.get(2).texts().contains("7秒"));
        assertTrue(cards.get(3).texts().contains("1:05"));
        assertTrue(cards.get(4).texts().contains("简历.pdf"));
        assertTrue(cards.get(5).texts().contains("北京市海淀区"));
        assertTrue(cards.get(6).texts().contains("面试邀请"));
        assertTrue(cards.get(7).texts().contains("请评价本次服务"));
        assertTrue(cards.get(8).texts().contains("邀请你加入群聊"));
        // The contact card's texts must include the peer's display name.
        assertTrue(cards.get(9).texts().contains("Bob"));
    }

    @Test
    public void aScoreCardNotYetScoredAndAnInvitationWithoutPlaceholderShow() throws Exception {
        // Status 0 with two dimensions: a score card that has not been scored yet.
        receive("standard_evaluate_card2", new JSONObject().put("title", "请为面试官打分").put("status", 0)
                .put("dimensions", new JSONArray().put(new JSONObject().put("index", 1).put("title", "专业"))
                        .put(new JSONObject().put("index", 2).put("title", "态度"))));
        // pos_start equal to pos_end gives an empty range, and default_text must still be shown
        // whole.
        receive("invitee_agreement", new JSONObject().put("title", "邀请你加入群聊").put("default_text", "欢迎加入校招群")
                .put("pos_start", 0).put("pos_end", 0).put("group_id", "g1").put("group_source", 10001));

        List<ChatScreens.Card> cards = screens.awaitCards(openChatWithBob(), 2);
        assertEquals(IMEvaluationCard2MsgView.class, cards.get(0).card.getClass());
        assertTrue(cards.get(0).texts().contains("请为面试官打分"));
        assertTrue(cards.get(1).texts().contains("欢迎加入校招群"));
    }

    @Test
    public void textAndEmojiAreSentAndShownAsCards() throws Exception {
        WChatDetailActivity activity = openChatWithBob();
        EditText input = activity.findViewById(com.android.gmacs.R.id.et_send_msg);
        input.setText("今天有空吗");
        activity.findViewById(com.android.gmacs.R.id.tv_send).performClick();
        List<ChatScreens.Card> cards = screens.awaitCards(activity, 1);
        assertTrue(cards.get(0).texts().contains("今天有空吗"));
        // A sent text clears the input.
        assertEquals("", input.getText().toString());

        // An emoji picked from the panel goes into the input, and is sent and shown as a picture.
        activity.findViewById(com.android.gmacs.R.id.iv_send_emoji).performClick();
        ChatScreens.idle();
        // The emoji grid is measured and laid out at exactly 1080×800 px so that its first item
        // view exists to be clicked.
        RecyclerView emojiGrid = findRecycler(activity.findViewById(com.android.gmacs.R.id.fl_emoji));
        emojiGrid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        emojiGrid.layout(0, 0, 1080, 800);
        emojiGrid.getChildAt(0).performClick();
        // The picked emoji lands in the input as text, and that text is sent as it stands.
        String emoji = input.getText().toString();
        assertFalse(emoji.isEmpty());
        activity.findViewById(com.android.gmacs.R.id.tv_send).performClick();
        cards = screens.awaitCards(activity, 2);
        TextView shown = findText(cards.get(1).view, emoji);
        // The shown card must draw that text with an image span within its length.
        assertTrue(((Spanned) shown.getText()).getSpans(0, emoji.length(), ImageSpan.class).length > 0);
        // Both sent messages reach the server: the peer has two unread messages from this user.
        assertTrue(screens.server.unreadOf("bob", ChatScreens.SOURCE, ChatScreens.ME, ChatScreens.SOURCE) == 2);
    }

    @Test
    public void typedTextCanStillBeSentAfterVoiceThenEmoji() throws Exception {
        // Granted so tapping the voice button is not held up by the audio permission.
        shadowOf(screens.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WChatDetailActivity activity = openChatWithBob();
        EditText input = activity.findViewById(com.android.gmacs.R.id.et_send_msg);
        input.setText("晚点再聊");
        activity.findViewById(com.android.gmacs.R.id.iv_send_voice).performClick();
        ChatScreens.idle();
        activity.findViewById(com.android.gmacs.R.id.iv_send_emoji).performClick();
        ChatScreens.idle();
        // Back at the text input, which still holds the text, send shows in place of more.
        assertEquals(View.VISIBLE, activity.findViewById(com.android.gmacs.R.id.tv_send).getVisibility());
        assertEquals(View.GONE, activity.findViewById(com.android.gmacs.R.id.iv_send_more).getVisibility());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void sentCardAndInputShowAndRowsTickInMultiSelect() throws Exception {
        screens.text("bob", ChatScreens.ME, "收到请回复");
        WChatDetailActivity activity = openChatWithBob();
        screens.awaitCards(activity, 1);
        EditText input = activity.findViewById(com.android.gmacs.R.id.et_send_msg);
        input.setText("收到");
        activity.findViewById(com.android.gmacs.R.id.tv_send).performClick();
        screens.awaitCards(activity, 2);
        // Long-pressing the peer's card and choosing 多选 switches the list into multi-select.
        choose(screens.longPress(cards(activity).get(0)), "多选");
        View sentRow = cards(activity).get(1).row;

        // On the phone's screen my sent card and the input have a width, and rows show check boxes.
        View screen = activity.getWindow().getDecorView();
        // A layout pass is requested and then run by idling, so widths and positions are set
        // before the checks.
        screen.requestLayout();
        ChatScreens.idle();
        assertTrue(input.getWidth() > 0);
        View sentCard = sentRow.findViewById(com.android.gmacs.R.id.content_item);
        assertTrue(sentCard.getWidth() > 0);
        CheckBox box = sentRow.findViewById(com.android.gmacs.R.id.message_check);
        assertTrue(box.isShown() && box.getWidth() > 0 && !box.isChecked());

        // A tap on the row, on its card, ticks it.
        int[] at = new int[2];
        // The tap point is the card's centre in window coordinates: a card at (100, 200) measuring
        // 400×120 px gives (300, 260).
        sentCard.getLocationInWindow(at);
        float x = at[0] + sentCard.getWidth() / 2f;
        float y = at[1] + sentCard.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later go through the decor view, so the screen's own touch
        // handling decides whether the row is ticked.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ChatScreens.idle();
        assertTrue(box.isChecked());
    }

    @Test
    public void longPressCopiesForwardsDeletesAndRecalls() throws Exception {
        screens.text("bob", ChatScreens.ME, "收到请回复");
        WChatDetailActivity activity = openChatWithBob();
        screens.awaitCards(activity, 1);
        EditText input = activity.findViewById(com.android.gmacs.R.id.et_send_msg);
        input.setText("收到");
        activity.findViewById(com.android.gmacs.R.id.tv_send).performClick();
        // Waits for the send to succeed before any menu is opened.
        screens.await(() -> cards(activity).size() == 2 && cards(activity).get(1).card.getIMMessage().message.isMsgSendSuccess());

        // Bob's message: copy, forward, collect, delete, multi-select and quote, but no recall.
        List<View> menu = screens.longPress(cards(activity).get(0));
        // The peer's message offers exactly these entries, in this order, with no recall entry.
        assertEquals(java.util.Arrays.asList("复制", "转发", "收藏", "删除", "多选", "引用"), labels(menu));
        choose(menu, "复制");
        ClipboardManager clipboard = (ClipboardManager) screens.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("收到请回复", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        choose(screens.longPress(cards(activity).get(0)), "转发");
        // Forward starts the forward screen.
        assertEquals(WChatForwardMessageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // My own sent message can also be recalled; the card turns into a notice.
        menu = screens.longPress(cards(activity).get(1));
        assertTrue(labels(menu).contains("撤回"));
        choose(menu, "撤回");
        screens.await(() -> cards(activity).get(1).card instanceof IMModifyMsgView);
        // The recalled card turns into a notice card whose only text is the recall notice with its
        // re-edit text.
        assertEquals(java.util.Collections.singletonList("你撤回了一条消息 重新编辑"), cards(activity).get(1).texts());

        // Delete asks first, then removes bob's message from the list.
        choose(screens.longPress(cards(activity).get(0)), "删除");
        // The batch_delete view in the confirm dialog carries out the delete.
        ShadowDialog.getLatestDialog().findViewById(com.android.gmacs.R.id.batch_delete).performClick();
        screens.await(() -> cards(activity).size() == 1);
        // Only the recall notice is left.
        assertTrue(cards(activity).get(0).card instanceof IMModifyMsgView);
    }

    @Test
    public void aCardWithADecimalPriceShowsThePrice() throws Exception {
        // The price is sent as the decimal string 9.9 and must appear unchanged among the card's
        // texts.
        receive("universal_card2", new JSONObject().put("card_title", "宣讲会").put("card_place", "北京")
                .put("card_price", "9.9").put("card_show_type", "NONE_IMG"));
        assertTrue(screens.awaitCards(openChatWithBob(), 1).get(0).texts().contains("9.9"));
    }

    @Test
    public void backFromMultiSelectBringsBackTheDetailsButton() throws Exception {
        screens.text("bob", ChatScreens.ME, "收到请回复");
        WChatDetailActivity activity = openChatWithBob();
        screens.awaitCards(activity, 1);
        View more = activity.findViewById(com.wb.college.imimpl.R.id.im_toolbar_more);
        choose(screens.longPress(cards(activity).get(0)), "多选");
        // In multi-select the more button is INVISIBLE, so it still keeps its space.
        assertEquals(View.INVISIBLE, more.getVisibility());
        // Back leaves multi-select rather than the screen, which brings the button back.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, more.getVisibility());
    }

    @Test
    public void tappingTheTitleAddsNoMessage() throws Exception {
        WChatDetailActivity activity = openChatWithBob();
        activity.findViewById(com.wb.college.imimpl.R.id.title_text).performClick();
        // After the title tap a text is typed and sent, and the chat must then hold only that one
        // card.
        ChatScreens.type(activity, "在吗");
        screens.await(() -> cards(activity).stream().anyMatch(c -> c.texts().contains("在吗") && c.card.getIMMessage().message.isMsgSendSuccess()));
        assertEquals(1, cards(activity).size());
    }
}
