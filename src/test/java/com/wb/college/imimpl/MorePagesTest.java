/*
 * Runs the chat kit's other screens under Robolectric, each against a fresh ChatScreens that is
 * started in setUp and stopped in tearDown. Messages come from the server as JSON cards whose
 * show_type picks the card view. The test taps a card or a list row, opens the started screen from
 * its captured intent, and checks either the views or what reached the server. Screens that return
 * a result have that result handed back to the chat by hand.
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
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.gmacs.activity.GmacsBrandServiceListActivity;
import com.android.gmacs.activity.GmacsCommonInputActivity;
import com.android.gmacs.activity.WChatContactWayActivity;
import com.android.gmacs.activity.WChatShopManageActivity;
import com.android.gmacs.chat.view.card.IMDefaultContactInfoCardView;
import com.android.gmacs.search.view.GlobalSearchActivity;
import com.android.gmacs.search.view.SearchedTalkDetailActivity;
import com.wb.college.imimpl.kit.activities.WChatDetailActivity;
import com.wb.college.imimpl.kit.activities.WChatListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 5, the other pages: the contact-way page answers a request for contact details, the brand
 * service list opens a service's talk, the shop manage page loads the shop's page, a talk found by
 * search lists its matching messages, and the common input page writes an evaluation's remark.
 */
@RunWith(RobolectricTestRunner.class)
public class MorePagesTest {

    private ChatScreens screens;

    @Before
    public void setUp() throws Exception {
        screens = ChatScreens.start();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    /**
     * Routes to the talk with Bob and waits until exactly the given number of cards show.
     */
    private WChatDetailActivity chatWithBob(int cards) throws Exception {
        WChatDetailActivity chat = screens.route("college://im/chatDetail", "{\"userID\":\"bob\"}", WChatDetailActivity.class);
        screens.awaitCards(chat, cards);
        return chat;
    }

    @Test
    public void theContactWayPageAnswersARequestForContactDetails() throws Exception {
        // A provide_contactinfo_card message gives the talk a card whose tap opens the contact-way
        // page.
        screens.server.sendAs("bob", ChatScreens.SOURCE, ChatScreens.ME, ChatScreens.SOURCE, new JSONObject()
                .put("show_type", "provide_contactinfo_card").put("text", "对方想要你的联系方式"));
        WChatDetailActivity chat = chatWithBob(1);
        cards(chat).get(0).view.performClick();
        WChatContactWayActivity page = screens.open(shadowOf(chat).getNextStartedActivity(), WChatContactWayActivity.class);
        EditText phone = page.findViewById(com.android.gmacs.R.id.et_contact_way_phone);
        EditText wechat = page.findViewById(com.android.gmacs.R.id.et_contact_way_wechat);

        // A WeChat id must start with a letter.
        wechat.setText("123456");
        // The bad id is rejected in a dialog instead of being sent. The dialog is dismissed so
        // that the page can be filled in again.
        page.findViewById(com.android.gmacs.R.id.btn_contact_way_send).performClick();
        ChatScreens.idle();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("微信号输入格式有误，请检查输入内容"));
        ShadowDialog.getLatestDialog().dismiss();

        // A phone number with the WeChat field empty is accepted, and the send button is enabled
        // by the phone alone.
        wechat.setText("");
        phone.setText("13800000000");
        assertTrue(page.findViewById(com.android.gmacs.R.id.btn_contact_way_send).isEnabled());
        page.findViewById(com.android.gmacs.R.id.btn_contact_way_send).performClick();
        // Sending closes the page, and the card it sends becomes the talk's second card.
        screens.await(page::isFinishing);
        // The card with my contact details arrives in the chat.
        screens.await(() -> cards(chat).size() == 2 && cards(chat).get(1).card instanceof IMDefaultContactInfoCardView);
    }

    @Test
    public void theBrandServiceListOpensAServicesTalk() throws Exception {
        screens.server.addPublicAccount("jobs", ChatScreens.SOURCE, "校园招聘", "[]");
        Intent intent = new Intent(screens.app, GmacsBrandServiceListActivity.class).putExtra("clientIndex", 0);
        GmacsBrandServiceListActivity list = screens.open(intent, GmacsBrandServiceListActivity.class);
        ListView brands = list.findViewById(com.android.gmacs.R.id.lv_service_brand);
        // One public account on the server gives the brand list exactly one row.
        screens.await(() -> brands.getAdapter().getCount() == 1);
        // The list needs a layout pass before getChildAt(0) and texts can see its rows.
        layOut(brands, 1000);
        assertTrue(texts(brands).contains("校园招聘"));

        brands.performItemClick(brands.getChildAt(0), 0, 0);
        Intent talk = shadowOf(list).getNextStartedActivity();
        assertEquals(WChatDetailActivity.class.getName(), talk.getComponent().getClassName());
        assertEquals("jobs", talk.getStringExtra("userId"));
        // A service talk opens with talkType 3, whereas group talks in GroupPagesTest use 4.
        assertEquals(3, talk.getIntExtra("talkType", -1));
    }

    @Test
    public void theShopManagePageLoadsTheShopsPage() {
        // The URL already has a query "?id=7", so the head flag is appended with "&", as the
        // expected URL below shows.
        Intent intent = new Intent(screens.app, WChatShopManageActivity.class).putExtra("clientIndex", 0)
                .putExtra(WChatShopManageActivity.URL_EXTRA, "https://shop.example/manage?id=7")
                .putExtra(WChatShopManageActivity.TITLE_EXTRA, "店铺管理");
        WChatShopManageActivity page = screens.open(intent, WChatShopManageActivity.class);
        WebView web = page.findViewById(com.android.gmacs.R.id.wb_shop_manage);
        // Without its own title bar the page is asked to hide its head.
        assertEquals("https://shop.example/manage?id=7&show_head=false", shadowOf(web).getLastLoadedUrl());
        assertEquals("店铺管理", page.titleBar.titleText.getText().toString());
        // The title bar's right text closes the page.
        page.titleBar.rightTextView.performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void aTalkFoundBySearchListsItsMatchingMessages() throws Exception {
        // Two of the three messages contain "面试", so the talk's detail below must list exactly two
        // matches.
        screens.text("bob", ChatScreens.ME, "面试在周五");
        screens.text("bob", ChatScreens.ME, "别迟到");
        screens.text("bob", ChatScreens.ME, "面试带简历");
        WChatListActivity talks = screens.route("college://im/chatList", "{}", WChatListActivity.class);
        // The search entry above the talks.
        ((android.view.View) talks.findViewById(com.android.gmacs.R.id.real_search_bar).getParent()).performClick();
        ChatScreens.idle();
        GlobalSearchActivity search = screens.open(shadowOf(talks).getNextStartedActivity(), GlobalSearchActivity.class);
        ((EditText) search.findViewById(com.android.gmacs.R.id.et_search_bar)).setText("面试");
        ListView results = search.findViewById(com.android.gmacs.R.id.detail_search_result);
        // Results arrive asynchronously and rows exist only after layout, so each poll lays the
        // list out again before reading its texts.
        screens.await(() -> {
            layOut(results, 1920);
            return texts(results).contains("Bob");
        });
        // Rows are scanned for Bob's talk; the await above ensures at least one child shows "Bob".
        int row = -1;
        for (int i = 0; i < results.getChildCount(); i++) {
            if (texts(results.getChildAt(i)).contains("Bob")) {
                row = i;
            }
        }
        results.performItemClick(results.getChildAt(row), row, row);
        // The detail screen is built with buildActivity instead of screens.open, so that the
        // controller can later recreate and destroy it.
        ActivityController<SearchedTalkDetailActivity> detail = Robolectric.buildActivity(SearchedTalkDetailActivity.class, shadowOf(search).getNextStartedActivity()).setup();
        ListView messages = detail.get().findViewById(com.android.gmacs.R.id.detail_search_result);
        // Header and footer rows are subtracted, which leaves only the matching messages, and
        // there must be two of them.
        screens.await(() -> messages.getAdapter() != null
                && messages.getAdapter().getCount() - messages.getHeaderViewsCount() - messages.getFooterViewsCount() == 2);
        // A rotation recreates the screen, which still lists them.
        detail.recreate();
        ListView recreated = detail.get().findViewById(com.android.gmacs.R.id.detail_search_result);
        screens.await(() -> recreated.getAdapter() != null
                && recreated.getAdapter().getCount() - recreated.getHeaderViewsCount() - recreated.getFooterViewsCount() == 2);
        // The activity built here is taken through pause, stop and destroy by the test itself.
        detail.pause().stop().destroy();
    }

    @Test
    public void theCommonInputPageWritesAnEvaluationsRemark() throws Exception {
        // Both options share this remark rule: a remark is required, with at most 20 characters.
        JSONObject remark = new JSONObject().put("required", 1).put("max_count", 20);
        screens.server.sendAs("bob", ChatScreens.SOURCE, ChatScreens.ME, ChatScreens.SOURCE, new JSONObject()
                .put("show_type", "standard_evaluate_card1").put("title", "请评价本次面试").put("status", 0)
                .put("options", new JSONArray()
                        .put(new JSONObject().put("index", 0).put("title", "满意").put("level", 0).put("remark_info", remark))
                        .put(new JSONObject().put("index", 1).put("title", "不满意").put("level", 1).put("remark_info", remark))));
        WChatDetailActivity chat = chatWithBob(1);
        ChatScreens.Card card = cards(chat).get(0);
        TextView commit = card.view.findViewById(com.android.gmacs.R.id.commit);

        // "满意" chosen: the remark is required, so commit stays off until one is written.
        card.view.findViewById(com.android.gmacs.R.id.btnOne).performClick();
        ChatScreens.idle();
        // The card is read again after each idle so that the assertions look at the view now
        // shown.
        card = cards(chat).get(0);
        commit = card.view.findViewById(com.android.gmacs.R.id.commit);
        // With a required remark still empty, commit is not clickable.
        assertTrue(!commit.isClickable());
        card.view.findViewById(com.android.gmacs.R.id.remarkInfo).performClick();
        Intent inputIntent = shadowOf(chat).getNextStartedActivity();
        GmacsCommonInputActivity input = screens.open(inputIntent, GmacsCommonInputActivity.class);
        EditText text = input.findViewById(com.android.gmacs.R.id.editText);
        text.setText("准时开始");
        // The title bar's right text finishes the input page with the typed text as its result,
        // which is then handed to the chat.
        input.titleBar.rightTextView.performClick();
        assertTrue(input.isFinishing());
        shadowOf(chat).receiveResult(inputIntent, Activity.RESULT_OK, shadowOf(input).getResultIntent());
        ChatScreens.idle();

        card = cards(chat).get(0);
        assertEquals("准时开始", ((TextView) card.view.findViewById(com.android.gmacs.R.id.remarkInfo)).getText().toString());
        commit = card.view.findViewById(com.android.gmacs.R.id.commit);
        assertTrue(commit.isClickable());
        commit.performClick();
        // Committing sends one evaluation to the server, and its body carries the remark.
        screens.await(() -> screens.server.evaluations().size() == 1);
        assertTrue(screens.server.evaluations().get(0).toString().contains("准时开始"));
    }
}
