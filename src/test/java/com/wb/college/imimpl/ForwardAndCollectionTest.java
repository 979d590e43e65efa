/*
 * Robolectric tests of forwarding and collecting in the chat screens, driven through ChatScreens.
 * Before each test a fresh IM server holds me, bob and carol, and the app's client is logged in;
 * after each test it is torn down. Messages are seeded from the server side and chat pages are
 * opened through the chatDetail route. Cards are then worked through their long-press menus or
 * multi-select. Each forward goes through the forward picker and its confirm dialog to carol's
 * talk, and is checked first by the server's unread count for carol and then in carol's chat or a
 * viewer page.
 */
package com.wb.college.imimpl;

import static com.wb.college.imimpl.ChatScreens.cards;
import static com.wb.college.imimpl.ChatScreens.choose;
import static com.wb.college.imimpl.ChatScreens.findRecycler;
import static com.wb.college.imimpl.ChatScreens.layOut;
import static com.wb.college.imimpl.ChatScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.gmacs.activity.MyCollectionActivity;
import com.android.gmacs.activity.MyCollectionChatHistoryMsgsViewerActivity;
import com.android.gmacs.chat.view.card.IMBatchForwardCardView;
import com.android.gmacs.forward.activity.BatchForwardMsgViewerActivity;
import com.android.gmacs.forward.activity.WChatForwardMessageActivity;
import com.android.gmacs.widget.swipeRecyclerView.SwipeRecyclerView;
import com.common.gmacs.core.WChatClient;
import com.wb.college.imimpl.kit.activities.WChatDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Job 3: a message and a batch of messages are forwarded to another talk (the forward picker, the
 * batch card and its viewer); collected messages show in my collection and a collected chat
 * history opens in its viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardAndCollectionTest {

    /**
     * Built fresh for each test, so no server, client login or opened activity carries over
     * between tests.
     */
    private ChatScreens screens;

    @Before
    public void setUp() throws Exception {
        // Returns only once client 0 is logged in and its connection status reads 3, so each test
        // starts with a live client.
        screens = ChatScreens.start();
    }

    @After
    public void tearDown() {
        // Destroys the activities opened through screens, logs the clients out and stops the
        // server.
        screens.stop();
    }

    /**
     * Passes the user id as the route's userID JSON param, then waits until exactly that many
     * cards show; with any other count, await fails after its 60 second limit.
     */
    private WChatDetailActivity chatWith(String userId, int cards) throws Exception {
        WChatDetailActivity chat = screens.route("college://im/chatDetail", "{\"userID\":\"" + userId + "\"}", WChatDetailActivity.class);
        screens.awaitCards(chat, cards);
        return chat;
    }

    /**
     * Enters multi-select from the first card's menu and ticks the other cards too.
     */
    private void selectAll(WChatDetailActivity chat) {
        // The "多选" entry comes from the first card's menu, so the ticking loop below starts at
        // index 1.
        choose(screens.longPress(cards(chat).get(0)), "多选");
        List<ChatScreens.Card> cards = cards(chat);
        for (int i = 1; i < cards.size(); i++) {
            // Tapping a row's list_post_title_item view is what ticks that card.
            cards.get(i).row.findViewById(com.android.gmacs.R.id.list_post_title_item).performClick();
        }
    }

    /**
     * In the forward picker opened from chat, picks carol's talk and confirms the dialog.
     */
    private void forwardToCarol(Activity chat) throws Exception {
        // The picker is whatever activity the chat started last; open fails unless it is
        // WChatForwardMessageActivity.
        WChatForwardMessageActivity picker = screens.open(shadowOf(chat).getNextStartedActivity(), WChatForwardMessageActivity.class);
        ListView talks = picker.findViewById(com.android.gmacs.R.id.lv_forward);
        // Two talks are expected, those with bob and carol, which exist because each calling test
        // first seeds a message from carol and from bob.
        screens.await(() -> talks.getAdapter().getCount() == 2);
        // A ListView has no child rows until it is laid out, so the loop below would find nothing
        // without this step.
        layOut(talks, 1920);
        // Stays -1 unless a row shows "Carol"; if several rows match, the last one wins.
        int carol = -1;
        for (int i = 0; i < talks.getChildCount(); i++) {
            if (texts(talks.getChildAt(i)).contains("Carol")) {
                carol = i;
            }
        }
        talks.performItemClick(talks.getChildAt(carol), carol, carol);
        ChatScreens.idle();
        // The pick pops a confirm dialog, and its tv_pos_btn button sends the forward.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(com.android.gmacs.R.id.tv_pos_btn).performClick();
        ChatScreens.idle();
    }

    @Test
    public void forwardsOneMessageAndABatch() throws Exception {
        // Carol's message makes her talk exist for the picker, and it is also her chat's first
        // card later.
        screens.text("carol", ChatScreens.ME, "在吗");
        screens.text("bob", ChatScreens.ME, "周五面试");
        screens.text("bob", ChatScreens.ME, "地址在三楼");
        WChatDetailActivity bob = chatWith("bob", 2);

        // "转发" forwards only the first card, "周五面试".
        choose(screens.longPress(cards(bob).get(0)), "转发");
        forwardToCarol(bob);
        // One message from me now stands unread at carol's end, checked on the server rather than
        // in the UI.
        screens.await(() -> screens.server.unreadOf("carol", ChatScreens.SOURCE, ChatScreens.ME, ChatScreens.SOURCE) == 1);

        // Both messages as one chat-history card.
        selectAll(bob);
        // The forward option opens a dialog that chooses between a batch forward and a one-by-one
        // forward.
        bob.findViewById(com.android.gmacs.R.id.more_option_forward).performClick();
        ChatScreens.idle();
        ShadowDialog.getLatestDialog().findViewById(com.android.gmacs.R.id.batch_forward).performClick();
        ChatScreens.idle();
        forwardToCarol(bob);
        // The count only rises from 1 to 2, since the whole batch arrives as one message.
        screens.await(() -> screens.server.unreadOf("carol", ChatScreens.SOURCE, ChatScreens.ME, ChatScreens.SOURCE) == 2);

        // Three cards: carol's own "在吗", the single forward and the batch card.
        WChatDetailActivity carol = chatWith("carol", 3);
        assertEquals("周五面试", cards(carol).get(1).texts().get(0));
        ChatScreens.Card card = cards(carol).get(2);
        assertTrue(card.card instanceof IMBatchForwardCardView);
        // The batch card's title joins my name "我" with Bob's name as set on the server.
        assertTrue(card.texts().contains("我和Bob的聊天记录"));

        card.view.performClick();
        BatchForwardMsgViewerActivity viewer = screens.open(shadowOf(carol).getNextStartedActivity(), BatchForwardMsgViewerActivity.class);
        RecyclerView list = viewer.findViewById(com.android.gmacs.R.id.recycler_view);
        // Layout runs inside the loop on each poll, because the viewer's rows may appear only
        // after its messages load and a layout pass.
        screens.await(() -> {
            layOut(list, 1920);
            List<String> shown = texts(list);
            return shown.contains("周五面试") && shown.contains("地址在三楼");
        });
    }

    @Test
    public void aForwardLeftUnsentIsNotSentInPlaceOfALaterOne() throws Exception {
        screens.text("carol", ChatScreens.ME, "在吗");
        screens.text("bob", ChatScreens.ME, "周五面试");
        screens.text("bob", ChatScreens.ME, "地址在三楼");
        WChatDetailActivity bob = chatWith("bob", 2);

        // One message is put up for forwarding, and the picker is left without sending it.
        choose(screens.longPress(cards(bob).get(0)), "转发");
        // Backing out of the picker leaves the first forward unsent.
        screens.open(shadowOf(bob).getNextStartedActivity(), WChatForwardMessageActivity.class).onBackPressed();
        ChatScreens.idle();

        // Both messages, one by one.
        selectAll(bob);
        bob.findViewById(com.android.gmacs.R.id.more_option_forward).performClick();
        ChatScreens.idle();
        // One by one sends each ticked message separately, so the unread count reaches 2.
        ShadowDialog.getLatestDialog().findViewById(com.android.gmacs.R.id.one_by_one_forward).performClick();
        ChatScreens.idle();
        forwardToCarol(bob);
        screens.await(() -> screens.server.unreadOf("carol", ChatScreens.SOURCE, ChatScreens.ME, ChatScreens.SOURCE) == 2);

        WChatDetailActivity carol = chatWith("carol", 3);
        // Cards 1 and 2 follow carol's own message; their texts are merged so the check does not
        // depend on their order.
        List<String> shown = cards(carol).get(1).texts();
        shown.addAll(cards(carol).get(2).texts());
        assertTrue(shown.toString(), shown.contains("周五面试") && shown.contains("地址在三楼"));
    }

    @Test
    public void aClosedForwardPickerIsLetGoByTheClient() throws Exception {
        ActivityController<WChatForwardMessageActivity> picker = Robolectric.buildActivity(WChatForwardMessageActivity.class,
                new Intent(screens.app, WChatForwardMessageActivity.class)).setup();
        picker.pause().stop().destroy();
        // The listener list is read by field name through reflection, so renaming that field
        // breaks this test.
        List<?> listeners = ReflectionHelpers.getField(WChatClient.at(0).getClientManager(), "loginUserInfoListeners");
        assertFalse(listeners.contains(picker.get()));
    }

    @Test
    public void aSwipeListShowsAnItemMovedInItsAdapter() throws Exception {
        List<String> items = new ArrayList<>(Arrays.asList("笔试题目", "下周一交"));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(items.get(position));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        SwipeRecyclerView list = new SwipeRecyclerView(screens.host);
        list.setLayoutManager(new LinearLayoutManager(screens.host));
        // An empty creator, so rows get no swipe menu items.
        list.setSwipeMenuCreator((left, right, viewType) -> {
        });
        list.setAdapter(adapter);
        // The first layout binds "笔试题目" to row 0 and "下周一交" to row 1.
        layOut(list, 1920);
        Collections.swap(items, 0, 1);
        // Only a move is notified, so the rows keep their bound texts: row 0's "笔试题目" moves to
        // position 1, and the next layout yields "下周一交", "笔试题目".
        adapter.notifyItemMoved(0, 1);
        layOut(list, 1920);
        assertEquals(Arrays.asList("下周一交", "笔试题目"), texts(list));
    }

    @Test
    public void collectedMessagesShowInMyCollection() throws Exception {
        screens.text("bob", ChatScreens.ME, "笔试题目");
        screens.text("bob", ChatScreens.ME, "下周一交");
        WChatDetailActivity bob = chatWith("bob", 2);

        // Collects the first message alone; the multi-select collect then stores both as one chat
        // history, for 2 collections on the server.
        choose(screens.longPress(cards(bob).get(0)), "收藏");
        selectAll(bob);
        bob.findViewById(com.android.gmacs.R.id.more_option_collect).performClick();
        // the collection page loads once: open it when the server holds both collections
        screens.await(() -> screens.server.collectionCount() == 2);

        // The clientIndex extra selects client 0.
        Intent intent = new Intent(screens.app, MyCollectionActivity.class).putExtra("clientIndex", 0);
        MyCollectionActivity collection = screens.open(intent, MyCollectionActivity.class);
        RecyclerView list = findRecycler(collection.findViewById(com.android.gmacs.R.id.recycler_view));
        screens.await(() -> {
            layOut(list, 1920);
            // The second check accepts any text containing "下周一交", so a row that shows it inside
            // longer text also passes.
            return texts(list).contains("笔试题目") && texts(list).stream().anyMatch(t -> t.contains("下周一交"));
        });

        // The collected chat history opens in its viewer with both messages.
        View history = null;
        // Only the chat-history row holds "下周一交", since the single collected row shows just
        // "笔试题目".
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(com.android.gmacs.R.id.collection_text_content);
            if (row != null && texts(row).stream().anyMatch(t -> t.contains("下周一交"))) {
                history = row;
            }
        }
        history.performClick();
        // Tapping the history row starts the viewer, which open checks by class.
        MyCollectionChatHistoryMsgsViewerActivity viewer = screens.open(shadowOf(collection).getNextStartedActivity(),
                MyCollectionChatHistoryMsgsViewerActivity.class);
        RecyclerView msgs = viewer.findViewById(com.android.gmacs.R.id.recycler_view);
        screens.await(() -> {
            layOut(msgs, 1920);
            return texts(msgs).contains("笔试题目") && texts(msgs).contains("下周一交");
        });
    }
}
