package com.wb.college.imimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wb.college.imimpl.kit.activities.WChatListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1: college://im/chatList opens the talk list (WChatListActivity with ChatUserListFragment),
 * which shows the stand-in's talks with their unread counts.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkListScreenTest {

    private ChatScreens screens;

    @Before
    public void setUp() throws Exception {
        screens = ChatScreens.start();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void showsTalksWithUnreadCounts() throws Exception {
        // Bob sends two texts before Carol sends one, so Carol's talk is the newest, with 1
        // unread, and Bob's has 2 unread.
        screens.text("bob", ChatScreens.ME, "你好");
        screens.text("bob", ChatScreens.ME, "在吗");
        screens.text("carol", ChatScreens.ME, "明天见");

        WChatListActivity activity = screens.route("college://im/chatList", "{}", WChatListActivity.class);
        final ListView list = activity.findViewById(R.id.lv_conversation_list);
        screens.await(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() == 2);
        // Without measure and layout the ListView has no child rows, and getChildAt would return
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        // Newest talk first: carol (1 unread), then bob (2 unread).
        View carol = list.getChildAt(list.getHeaderViewsCount());
        View bob = list.getChildAt(list.getHeaderViewsCount() + 1);
        assertEquals("Carol", ((TextView) carol.findViewById(R.id.tv_conversation_name)).getText().toString());
        assertEquals("1", ((TextView) carol.findViewById(R.id.tv_conversation_msg_count)).getText().toString());
        assertEquals("明天见", ((TextView) carol.findViewById(R.id.tv_conversation_msg_text)).getText().toString());
        assertEquals("Bob", ((TextView) bob.findViewById(R.id.tv_conversation_name)).getText().toString());
        assertEquals("2", ((TextView) bob.findViewById(R.id.tv_conversation_msg_count)).getText().toString());
        // Bob's row shows his last text, "在吗", as its preview.
        assertTrue(ChatScreens.texts(list).contains("在吗"));
    }

    @Test
    public void visitorsTalksShowAsVisitorMessages() throws Exception {
        // The visitor has no token and is marked anonymous on the server. Its talk is then named
        // "游客留言" rather than "Visitor".
        screens.server.addUser("visitor", ChatScreens.SOURCE, "Visitor", null);
        screens.server.setAnonymous("visitor", ChatScreens.SOURCE);
        screens.text("visitor", ChatScreens.ME, "你好");

        WChatListActivity activity = screens.route("college://im/chatList", "{}", WChatListActivity.class);
        final ListView list = activity.findViewById(R.id.lv_conversation_list);
        screens.await(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() == 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View visitors = list.getChildAt(list.getHeaderViewsCount());
        assertEquals("游客留言", ((TextView) visitors.findViewById(R.id.tv_conversation_name)).getText().toString());
    }
}
