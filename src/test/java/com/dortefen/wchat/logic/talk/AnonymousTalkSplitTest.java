/*
 * Checks how TalkVV splits visitor talks when true is passed as the last init argument: two users
 * are marked anonymous on the server, and messages from them and from bob reach alice. The
 * IAnonymousTalk listener records the size of the visitor list on each change. The test compares
 * that size with getCount and getItem on the main list, then on the visitors' page, then after one
 * visitor talk is deleted. The lifecycle owner from RecentTalkListTest is moved to RESUMED in
 * setUp and to DESTROYED in tearDown.
 */
package com.dortefen.wchat.logic.talk;

import static com.common.gmacs.ImTestSupport.SOURCE;
import static com.common.gmacs.ImTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import com.common.gmacs.ImTestSupport;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.talk.TalkType;
import com.dortefen.wchat.logic.talk.vm.IAnonymousTalk;
import com.dortefen.wchat.logic.talk.vm.ITalk;
import com.dortefen.wchat.logic.talk.vm.TalkWrapper;
import com.dortefen.wchat.logic.talk.vv.TalkVV;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.im.ImServer;

/**
 * With split talks on, the talk list shows all visitors' talks as one entry; the visitors' page
 * shows only them, and the listener hears of every change to the visitors' talks.
 */
@RunWith(RobolectricTestRunner.class)
public class AnonymousTalkSplitTest {

    private static final int[] NORMAL = {2};
    private ImServer server;
    private final RecentTalkListTest.Owner owner = new RecentTalkListTest.Owner();

    @Before
    public void setUp() throws Exception {
        server = ImTestSupport.startServer();
        server.addUser("alice", SOURCE, "Alice", null);
        server.addUser("bob", SOURCE, "Bob", null);
        server.addUser("visitor1", SOURCE, "Visitor 1", null);
        server.addUser("visitor2", SOURCE, "Visitor 2", null);
        server.setAnonymous("visitor1", SOURCE);
        server.setAnonymous("visitor2", SOURCE);
        ImTestSupport.initClients();
        assertEquals(0, ImTestSupport.login(0, "alice", "t"));
        owner.registry.setCurrentState(Lifecycle.State.RESUMED);
    }

    @After
    public void tearDown() {
        owner.registry.setCurrentState(Lifecycle.State.DESTROYED);
        ImTestSupport.logoutAll();
        server.stop();
    }

    @Test
    public void visitorsFoldIntoOneEntry() throws Exception {
        final TalkVV talkVV = new TalkVV(WChatClient.at(0));
        // -1 marks that the listener has not fired yet, so the wait cannot pass on the starting
        // value.
        final int[] anonymousCount = {-1};
        talkVV.addAnonymousTalksChange(new IAnonymousTalk() {
            @Override
            public void onAnonymousTalkChange(List<ITalk> anonymousTalks) {
                anonymousCount[0] = anonymousTalks.size();
            }
        });
        // The listener is added before init, so it is in place before any talk arrives.
        talkVV.init(owner, NORMAL, true);
        for (String sender : new String[]{"visitor1", "bob", "visitor2"}) {
            server.sendAs(sender, SOURCE, "alice", SOURCE, new JSONObject().put("show_type", "text").put("msg", "hi"));
        }
        // Three senders give three talks, two of them anonymous; folded, the list holds the
        // visitors' entry plus bob's, so both counts must be 2.
        await(() -> anonymousCount[0] == 2 && talkVV.getCount() == 2);
        // visitor2's talk is the newest and stands for both visitors.
        assertTrue(TalkType.isAnonymousTalk(((TalkWrapper) talkVV.getItem(0)).getTalk()));
        assertEquals("bob", ((TalkWrapper) talkVV.getItem(1)).getTalk().mTalkOtherUserId);

        // After the switch, getCount and getItem are read with no wait, so the change to the two
        // visitor talks, newest first, must take effect at once.
        talkVV.setStartAnonymousTalksPage(true);
        assertEquals(2, talkVV.getCount());
        assertEquals("visitor2", ((TalkWrapper) talkVV.getItem(0)).getTalk().mTalkOtherUserId);
        assertEquals("visitor1", ((TalkWrapper) talkVV.getItem(1)).getTalk().mTalkOtherUserId);

        WChatClient.at(0).getRecentTalkManager().deleteTalkByIdAsync("visitor1", SOURCE, null);
        // Deleting visitor1's talk leaves one visitor, so the listener reports 1 and the visitors'
        // page, still active, counts 1.
        await(() -> anonymousCount[0] == 1 && talkVV.getCount() == 1);
    }
}
