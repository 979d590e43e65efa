/*
 * Drives the talk list the way a screen binds it: a ListViewTalkVV serves a ListView whose Adapter
 * reads only from it. A TalkVM for the same client and talk types reports the unread total through
 * a bound callback. Messages from bob and carol to alice are injected on the server. The test
 * waits on the adapter's list and the recorded total as talks arrive, reorder, are marked read and
 * are deleted, and it checks that bob's TalkVM sees alice's read position. Owner supplies the
 * LifecycleRegistry that setUp raises and tearDown ends; AnonymousTalkSplitTest reuses it.
 */
package com.dortefen.wchat.logic.talk;

import static com.common.gmacs.ImTestSupport.SOURCE;
import static com.common.gmacs.ImTestSupport.await;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.common.gmacs.ImTestSupport;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.talk.Talk;
import com.dortefen.wchat.logic.talk.vm.TalkInterface;
import com.dortefen.wchat.logic.talk.vm.TalkVM;
import com.dortefen.wchat.logic.talk.vm.TalkWrapper;
import com.dortefen.wchat.logic.talk.vv.ListViewTalkVV;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.im.ImServer;

/**
 * Job 3: the recent-talk list as the talk list screen binds it (ListViewTalkVV on a ListView, the
 * talk types of TalkStrategy): unread counts, ordering and updates as messages arrive, mark read
 * (with the read receipt on the other side), delete a talk.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentTalkListTest {

    /**
     * Five talk type values from Gmacs.TalkType; the same array goes to the view binder and to
     * both TalkVM lookups, so all of them cover one set of types.
     */
    private static final int[] TALK_TYPES = {
            Gmacs.TalkType.TALKTYPE_SYSTEM.getValue(), Gmacs.TalkType.TALKTYPE_NORMAL.getValue(),
            Gmacs.TalkType.TALKTYPE_OFFICIAL.getValue(), Gmacs.TalkType.TALKTYPE_POSTINGS.getValue(),
            Gmacs.TalkType.TALKTYPE_GROUP.getValue()};

    private ImServer server;
    private final Owner owner = new Owner();

    /** The screen's lifecycle. */
    static class Owner implements LifecycleOwner {
        /**
         * A new registry starts in its initial state; the owner becomes active only when setUp
         * raises it to RESUMED.
         */
        final LifecycleRegistry registry = new LifecycleRegistry(this);

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }
    }

    /** The talk list adapter: it only reads the view binder. */
    static class Adapter extends BaseAdapter {
        final ListViewTalkVV talkVV;
        /**
         * Counts notifyDataSetChanged calls, so the test can check that the binder refreshed the
         * list at least once.
         */
        int notified;

        Adapter(ListViewTalkVV talkVV) {
            this.talkVV = talkVV;
        }

        @Override
        public int getCount() {
            return talkVV.getCount();
        }

        @Override
        public Object getItem(int position) {
            return talkVV.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled view or makes a blank one; the rows are never inspected, only
            // the adapter's data.
            return convertView != null ? convertView : new View(parent.getContext());
        }

        @Override
        public void notifyDataSetChanged() {
            notified++;
            super.notifyDataSetChanged();
        }
    }

    @Before
    public void setUp() throws Exception {
        server = ImTestSupport.startServer();
        server.addUser("alice", SOURCE, "Alice", null);
        server.addUser("bob", SOURCE, "Bob", null);
        server.addUser("carol", SOURCE, "Carol", null);
        ImTestSupport.initClients();
        assertEquals(0, ImTestSupport.login(0, "alice", "t"));
        assertEquals(0, ImTestSupport.login(1, "bob", "t"));
        owner.registry.setCurrentState(Lifecycle.State.RESUMED);
    }

    @After
    public void tearDown() {
        owner.registry.setCurrentState(Lifecycle.State.DESTROYED);
        ImTestSupport.logoutAll();
        server.stop();
    }

    private static String otherIdAt(ListViewTalkVV talkVV, int position) {
        return ((TalkWrapper) talkVV.getItem(position)).getTalk().mTalkOtherUserId;
    }

    @Test
    public void unreadOrderingMarkReadAndDelete() throws Exception {
        WChatClient alice = WChatClient.at(0);
        ListView listView = new ListView(RuntimeEnvironment.getApplication());
        final ListViewTalkVV talkVV = new ListViewTalkVV(alice);
        final Adapter adapter = new Adapter(talkVV);
        listView.setAdapter(adapter);
        talkVV.init(owner, listView, TALK_TYPES, true);
        // -1 marks that no total has been reported yet, so no wait can pass before the first
        // callback.
        final int[] unreadTotal = {-1};
        TalkVM talkVM = TalkVM.getTalkVM(alice, TALK_TYPES);
        TalkInterface.ITalkUnReadCallBack unreadCallBack = new TalkInterface.ITalkUnReadCallBack() {
            @Override
            public void onUnReadTotal(int count) {
                unreadTotal[0] = count;
            }
        };
        // Binding is paired with the unbind in the finally block, so it is undone even when an
        // assertion fails.
        talkVM.bind(unreadCallBack);
        try {
            long first = server.sendAs("bob", SOURCE, "alice", SOURCE, new JSONObject().put("show_type", "text").put("msg", "one"));
            long second = server.sendAs("bob", SOURCE, "alice", SOURCE, new JSONObject().put("show_type", "text").put("msg", "two"));
            // The short sleep puts carol's message after both of bob's, so carol's talk is the
            // newest when the list is ordered.
            Thread.sleep(5);
            server.sendAs("carol", SOURCE, "alice", SOURCE, new JSONObject().put("show_type", "text").put("msg", "hi"));
            // Two senders give two talks, and two messages from bob plus one from carol give an
            // unread total of 3.
            await(() -> talkVV.getCount() == 2 && unreadTotal[0] == 3);
            // The newest talk comes first; each keeps its own unread count and last message.
            assertEquals("carol", otherIdAt(talkVV, 0));
            assertEquals("bob", otherIdAt(talkVV, 1));
            assertEquals(2, talkVV.getItem(1).getUnreadCount());
            assertEquals("two", ((TalkWrapper) talkVV.getItem(1)).getTalk().getLastMessage().getMsgContent().getPlainText());
            assertEquals(true, adapter.notified > 0);

            // A new message moves bob's talk to the top.
            server.sendAs("bob", SOURCE, "alice", SOURCE, new JSONObject().put("show_type", "text").put("msg", "three"));
            // Bob's third message must lift his talk to position 0 and raise the total from 3 to
            // 4.
            await(() -> "bob".equals(otherIdAt(talkVV, 0)) && unreadTotal[0] == 4);

            // Mark read: the count goes to zero and bob's side gets the read receipt.
            alice.getRecentTalkManager().ackTalkShow("bob", SOURCE);
            // Marking bob's talk read clears its 3 unread, leaving only carol's 1 in the total.
            await(() -> unreadTotal[0] == 1 && talkVV.getItem(0).getUnreadCount() == 0);
            final TalkVM bobTalks = TalkVM.getTalkVM(WChatClient.at(1), TALK_TYPES);
            // The talk id is resolved on bob's client for the pair that points at alice, then
            // looked up in bob's TalkVM on each poll, because the talk may not be there yet.
            final String bobTalkId = WChatClient.at(1).getTalkIdByOtherShop(new com.common.gmacs.parse.pair.TalkOtherPair("alice", SOURCE, null));
            await(() -> {
                Talk talk = bobTalks.getTalk(bobTalkId);
                // The read position must pass second, the id of bob's second message, because his
                // third message was read too; the check first < second that follows confirms the
                // server ids rise.
                return talk != null && talk.otherShowedLastMsgId > second;
            });
            assertEquals(true, first < second);

            // Delete carol's talk: it leaves the list and the total.
            alice.getRecentTalkManager().deleteTalkByIdAsync("carol", SOURCE, null);
            // Deleting carol's talk removes her 1 unread, so the total drops to 0 and only bob's
            // talk is left.
            await(() -> talkVV.getCount() == 1 && unreadTotal[0] == 0);
            assertEquals("bob", otherIdAt(talkVV, 0));
        } finally {
            talkVM.unbind(unreadCallBack);
        }
    }
}
