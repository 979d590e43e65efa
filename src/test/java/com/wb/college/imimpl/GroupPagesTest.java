/*
 * Drives the group screens of the chat kit under Robolectric against the server object held by
 * ChatScreens, and each test ends by polling that server until the action has landed. A test
 * builds a group on the server, opens a screen, and clicks through its views. Screens that a click
 * starts are not launched by themselves: the test takes the intent from getNextStartedActivity and
 * opens it with screens.open. Results that finishing screens return are fed back by hand with
 * receiveResult. setUp gives each test a fresh ChatScreens with one extra user, and tearDown stops
 * it.
 */
package com.wb.college.imimpl;

import static com.wb.college.imimpl.ChatScreens.cards;
import static com.wb.college.imimpl.ChatScreens.layOut;
import static com.wb.college.imimpl.ChatScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.gmacs.activity.InviteConfirmationActivity;
import com.android.gmacs.activity.SearchForGroupOwnerActivity;
import com.android.gmacs.activity.SearchForUserAtActivity;
import com.android.gmacs.activity.SelectForGroupOwnerActivity;
import com.android.gmacs.activity.SelectForUserAtActivity;
import com.android.gmacs.activity.ShowAllInviteesActivity;
import com.android.gmacs.activity.WChatInviteDetailActivity;
import com.android.gmacs.chat.view.card.IMGroupInviteNotificationMsgView;
import com.wb.college.imimpl.kit.activities.WChatDetailActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 5, the group pages: the owner confirms an invitation (and sees all invitees), an invited user
 * joins from the invitation card, "@" picks a member (also by search), and the owner hands the
 * group over to a member found by search.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupPagesTest {

    /**
     * Members are named in this suffixed form wherever createGroup and inviteAs take them and
     * where groupOwner is compared, so ME, BOB and CAROL all carry the same suffix.
     */
    private static final String ME = ChatScreens.ME + "@48";
    private static final String BOB = "bob@48";
    private static final String CAROL = "carol@48";

    private ChatScreens screens;

    @Before
    public void setUp() throws Exception {
        screens = ChatScreens.start();
        // Dave is the user Bob invites in theOwnerConfirmsAnInvitation; the invitee list must show
        // his display name "Dave".
        screens.server.addUser("dave", ChatScreens.SOURCE, "Dave", "token-dave");
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    /**
     * Opens a group talk by intent rather than by route, with talkType 4 and the group id as
     * userId. It blocks until exactly the given number of message cards show, so callers pass how
     * many messages the group already holds.
     */
    private WChatDetailActivity groupChat(String groupId, int cards) throws Exception {
        Intent intent = new Intent(screens.app, WChatDetailActivity.class).putExtra("clientIndex", 0)
                .putExtra("talkType", 4).putExtra("userId", groupId).putExtra("userSource", 10001).putExtra("focusId", -1L);
        WChatDetailActivity chat = screens.open(intent, WChatDetailActivity.class);
        screens.awaitCards(chat, cards);
        return chat;
    }

    /**
     * Fires the first ClickableSpan in the view's text, as a tap on the linked words would. The
     * text must be Spanned and hold at least one span, or this throws. Idling afterwards lets the
     * click's startActivity be recorded before the caller reads it.
     */
    private static void clickLink(TextView view) {
        ClickableSpan[] spans = ((Spanned) view.getText()).getSpans(0, view.getText().length(), ClickableSpan.class);
        spans[0].onClick(view);
        ChatScreens.idle();
    }

    @Test
    public void theOwnerConfirmsAnInvitation() throws Exception {
        // The group starts with two members, ME and Bob, so a member count of 3 later proves that
        // Dave's invitation was confirmed.
        String group = screens.server.createGroup("求职交流群", true, ME, BOB);
        screens.server.inviteAs(BOB, group, "一起找工作", "dave@48");
        WChatDetailActivity chat = groupChat(group, 1);

        ChatScreens.Card notice = cards(chat).get(0);
        assertTrue(notice.card instanceof IMGroupInviteNotificationMsgView);
        // The count in the notice is the number of invitees, which is 1 here because only Dave is
        // invited. The trailing "去确认" is the part that clickLink taps.
        assertEquals("Bob想邀请1位朋友加入群聊  去确认", notice.texts().get(0));
        clickLink((TextView) notice.view);
        Intent confirmIntent = shadowOf(chat).getNextStartedActivity();
        InviteConfirmationActivity confirm = screens.open(confirmIntent, InviteConfirmationActivity.class);
        assertEquals("邀请1位朋友加入群聊", ((TextView) confirm.findViewById(com.android.gmacs.R.id.tv_invite_count)).getText().toString());
        assertEquals("\"一起找工作\"", ((TextView) confirm.findViewById(com.android.gmacs.R.id.tv_invite_reason)).getText().toString());
        TextView inviter = confirm.findViewById(com.android.gmacs.R.id.tv_nickname);
        // The inviter's name fills in after the page opens, so it is awaited instead of asserted
        // at once.
        screens.await(() -> "Bob".equals(inviter.getText().toString()));

        // All invitees, as the last cell of the waiting list opens them.
        Intent all = new Intent(screens.app, ShowAllInviteesActivity.class).putExtra("clientIndex", 0)
                .putExtras(confirmIntent.getExtras());
        // The extras are copied from the confirm intent so that the invitee page reads the same
        // invitation and can list Dave.
        ShowAllInviteesActivity invitees = screens.open(all, ShowAllInviteesActivity.class);
        screens.await(() -> texts(invitees.getWindow().getDecorView()).contains("Dave"));

        confirm.findViewById(com.android.gmacs.R.id.btn_confirm_invite).performClick();
        // The count goes from 2 (ME, Bob) to 3 once the confirm button's request reaches the
        // server.
        screens.await(() -> screens.server.groupMemberCount(group) == 3);
    }

    @Test
    public void anInvitedUserJoinsFromTheInvitationCard() throws Exception {
        // ME is not yet a member here: the group holds Carol and Bob, and Bob invites ME with an
        // empty reason.
        String group = screens.server.createGroup("校招群", true, CAROL, BOB);
        screens.server.inviteAs(BOB, group, "", ME);
        // The card's default_text "X邀请你加入校招群" has pos_start 0 and pos_end 1 around the "X". The
        // assertion below shows that range rendered as the quoted sender name, which gives
        // "\"Bob\"邀请你加入校招群".
        screens.server.sendAs("bob", ChatScreens.SOURCE, ChatScreens.ME, ChatScreens.SOURCE, new JSONObject()
                .put("show_type", "invitee_agreement").put("title", "邀请你加入群聊").put("default_text", "X邀请你加入校招群")
                .put("pos_start", 0).put("pos_end", 1).put("group_id", group).put("group_source", 10001)
                .put("invite_id", "inv1").put("members_name", "Carol、Bob"));
        WChatDetailActivity chat = screens.route("college://im/chatDetail", "{\"userID\":\"bob\"}", WChatDetailActivity.class);
        screens.awaitCards(chat, 1);
        assertTrue(cards(chat).get(0).texts().contains("\"Bob\"邀请你加入校招群"));

        cards(chat).get(0).view.performClick();
        WChatInviteDetailActivity detail = screens.open(shadowOf(chat).getNextStartedActivity(), WChatInviteDetailActivity.class);
        assertEquals("确认加入群聊", ((TextView) detail.findViewById(com.android.gmacs.R.id.invite_des)).getText().toString());
        detail.findViewById(com.android.gmacs.R.id.confirm_btn).performClick();
        // 3 members means Carol, Bob and now ME, so the confirm button on the detail page joined
        // the group.
        screens.await(() -> screens.server.groupMemberCount(group) == 3);
    }

    @Test
    public void atPicksAMemberFoundBySearch() throws Exception {
        String group = screens.server.createGroup("面试群", false, ME, BOB, CAROL);
        // One text from Bob gives the talk the single card that groupChat waits for.
        screens.text("bob", group, "大家好");
        WChatDetailActivity chat = groupChat(group, 1);

        EditText input = chat.findViewById(com.android.gmacs.R.id.et_send_msg);
        // Typing "@" into the input is what starts the member picker; idle lets that start happen.
        input.getText().append("@");
        ChatScreens.idle();
        Intent selectIntent = shadowOf(chat).getNextStartedActivity();
        SelectForUserAtActivity select = screens.open(selectIntent, SelectForUserAtActivity.class);
        ListView members = select.findViewById(com.android.gmacs.R.id.pinnedheaderlistview_contacts);
        // For this three-member group the picker must list two rows once header views are
        // subtracted.
        screens.await(() -> members.getAdapter().getCount() - members.getHeaderViewsCount() == 2);
        assertEquals("选择提醒的人", ((TextView) select.findViewById(com.android.gmacs.R.id.tv_title)).getText().toString());

        // The search bar leads to the member search.
        members.getAdapter().getView(0, null, members).findViewById(com.android.gmacs.R.id.search_content).performClick();
        Intent searchIntent = shadowOf(select).getNextStartedActivity();
        SearchForUserAtActivity search = screens.open(searchIntent, SearchForUserAtActivity.class);
        ((EditText) search.findViewById(com.android.gmacs.R.id.et_search_bar)).setText("Car");
        ListView results = search.findViewById(com.android.gmacs.R.id.detail_search_result);
        screens.await(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        // The item click is passed a null view, so picking a result here does not depend on the
        // row view.
        results.performItemClick(null, 0, 0);
        assertTrue(search.isFinishing());

        // The result chains back by hand: search to picker, which then finishes with its own
        // result, then picker to chat. The chat inserts "@Carol " with its trailing space.
        shadowOf(select).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertTrue(select.isFinishing());
        shadowOf(chat).receiveResult(selectIntent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals("@Carol ", input.getText().toString());
    }

    @Test
    public void theOwnerHandsTheGroupToAMemberFoundBySearch() throws Exception {
        // ME owns the group, which has two other members to hand it to.
        String group = screens.server.createGroup("实习群", false, ME, BOB, CAROL);
        Intent intent = new Intent(screens.app, SelectForGroupOwnerActivity.class).putExtra("clientIndex", 0)
                .putExtra("userId", group).putExtra("userSource", 10001);
        SelectForGroupOwnerActivity select = screens.open(intent, SelectForGroupOwnerActivity.class);
        ListView members = select.findViewById(com.android.gmacs.R.id.pinnedheaderlistview_contacts);
        screens.await(() -> members.getAdapter().getCount() - members.getHeaderViewsCount() == 2);

        members.getAdapter().getView(0, null, members).findViewById(com.android.gmacs.R.id.search_content).performClick();
        Intent searchIntent = shadowOf(select).getNextStartedActivity();
        SearchForGroupOwnerActivity search = screens.open(searchIntent, SearchForGroupOwnerActivity.class);
        ((EditText) search.findViewById(com.android.gmacs.R.id.et_search_bar)).setText("Bob");
        ListView results = search.findViewById(com.android.gmacs.R.id.detail_search_result);
        screens.await(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        // The list is laid out so that getChildAt(0) exists, because this item click is given the
        // row view.
        layOut(results, 1000);
        results.performItemClick(results.getChildAt(0), 0, 0);
        // Confirming in the title bar does not transfer at once; it raises a dialog whose message
        // names the chosen member.
        search.findViewById(com.android.gmacs.R.id.title_bar_confirm).performClick();
        ChatScreens.idle();
        TextView question = ShadowDialog.getLatestDialog().findViewById(com.android.gmacs.R.id.tvMsg);
        assertEquals("确定选择Bob为新群主，你将自动放弃群主身份", question.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(com.android.gmacs.R.id.tvOk).performClick();
        // Ownership has moved once the server reports Bob as owner.
        screens.await(() -> BOB.equals(screens.server.groupOwner(group)));
    }
}
