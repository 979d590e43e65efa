package com.wb.college.imimpl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.android.gmacs.chat.view.card.IMMessageView;

import com.common.gmacs.core.WChatClient;
import com.dortefen.jiuyetong.BridgeCall;
import com.dortefen.loginsdk.LoginTestSupport;
import com.dortefen.mobile.middle.mis.base.route.Router;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.FakeActivityDelegate;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.RequestProviderBean;
import com.dortefen.wchat.api.internal.ClientInternal;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.im.ImServer;

/**
 * What the chat screen tests share: the IM stand-in with the app's user (ME, the passport
 * stand-in's seeded account) and two others, the app's own IM login (after the app's password login
 * IMLifeCycle asks the token service, which knows the user by the login cookies, and logs the client
 * in), the chat routes as pages call them, and waiting on the main looper.
 */
public final class ChatScreens {

    public static final int SOURCE = 48;
    public static final String ME = "10001";

    public final ImServer server;
    public final Application app;
    public final AppCompatActivity host;
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private BridgeCall login; // holds the login provider, as the web bridge does until the call finishes: the login SDK keeps its callback only weakly

    private ChatScreens(ImServer server) {
        this.server = server;
        this.app = ApplicationProvider.getApplicationContext();
        this.host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * A stand-in with me, bob and carol (friends of mine); the app's client is logged in as me.
     */
    public static ChatScreens start() throws Exception {
        ImServer server = new ImServer().startServer();
        server.setPollWaitCap(500);
        System.setProperty(ClientInternal.SERVER_PROPERTY, server.url());
        System.setProperty("jiuyetong.imtoken", server.url());
        LoginTestSupport.server();
        server.addUser(ME, SOURCE, "我", "token-me");
        server.addUser("bob", SOURCE, "Bob", "token-bob");
        server.addUser("carol", SOURCE, "Carol", "token-carol");
        server.addFriends(ME, SOURCE, "bob", SOURCE);
        server.addFriends(ME, SOURCE, "carol", SOURCE);
        ChatScreens screens = new ChatScreens(server);
        screens.login = BridgeCall.call(screens.host, "college://login/loginWithPwd", "{\"account\":\"13800138000\",\"password\":\"pass1234\"}");
        screens.await(() -> WChatClient.at(0).isLoggedIn() && WChatClient.at(0).getClientManager().getConnectionStatus() == 3);
        return screens;
    }

    public void stop() {
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        WChatClient.logoutBatch(WChatClient.getClients());
        server.stop();
    }

    public long text(String from, String to, String text) throws Exception {
        return server.sendAs(from, SOURCE, to, to.startsWith("g") ? ImServer.GROUP_SOURCE : SOURCE,
                new JSONObject().put("show_type", "text").put("msg", text));
    }

    /**
     * Calls a chat route as a page does and returns the activity it opened, created and shown.
     */
    public <T extends Activity> T route(String route, String params, Class<T> expected) {
        FakeActivityDelegate provider = Router.build(route).navigation(host);
        RequestProviderBean bean = new RequestProviderBean();
        bean.platform = "native";
        bean.params = JsonParser.parseString(params);
        HashMap<Object, Object> data = new HashMap<>();
        data.put("requestBean", bean);
        provider.onCreate(host, data, new IRequestCallBack() {
            @Override
            public void onSuccess(String callId, Object presenter, HashMap result) {
            }

            @Override
            public void onProgress(String callId, Object presenter, HashMap result) {
            }

            @Override
            public void onFail(String callId, String status, String message, HashMap result) {
                throw new AssertionError(message);
            }
        }, null);
        idle();
        return open(shadowOf(host).getNextStartedActivity(), expected);
    }

    /**
     * Creates and shows the activity an intent names.
     */
    public <T extends Activity> T open(Intent intent, Class<T> expected) {
        if (intent == null) {
            throw new AssertionError("no activity was started");
        }
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent);
        controllers.add(controller);
        controller.setup();
        idle();
        return controller.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000; // a loaded machine: the first login also loads and instruments the login and IM classes
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * A chat screen's message list laid out tall enough for every card, and its cards in list order.
     */
    public static List<Card> cards(Activity chat) {
        RecyclerView list = findRecycler(chat.findViewById(com.android.gmacs.R.id.contentLayout));
        layOut(list, 20000);
        List<Card> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View content = list.getChildAt(i).findViewById(com.android.gmacs.R.id.content_item);
            if (content != null && content.getTag() instanceof IMMessageView) {
                ViewGroup group = (ViewGroup) content;
                out.add(new Card((IMMessageView) content.getTag(), group.getChildAt(group.getChildCount() - 1),
                        list.getChildAt(i)));
            }
        }
        return out;
    }

    public List<Card> awaitCards(Activity chat, int count) throws Exception {
        await(() -> cards(chat).size() == count);
        return cards(chat);
    }

    /**
     * A card in a chat's list: its message view, the view it shows and the list row holding it.
     */
    public static final class Card {
        public final IMMessageView card;
        public final View view;
        public final View row;

        Card(IMMessageView card, View view, View row) {
            this.card = card;
            this.view = view;
            this.row = row;
        }

        public List<String> texts() {
            return ChatScreens.texts(view);
        }
    }

    public static void layOut(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
    }

    public static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findRecycler(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Long-presses a card and returns the entries of the menu it pops up, as laid-out cells.
     */
    public List<View> longPress(Card card) {
        card.view.performLongClick();
        idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        RecyclerView grid = popup.getContentView().findViewById(com.android.gmacs.R.id.list_view);
        layOut(grid, 600);
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            cells.add(grid.getChildAt(i));
        }
        return cells;
    }

    public static List<String> labels(List<View> cells) {
        List<String> out = new ArrayList<>();
        for (View cell : cells) {
            out.addAll(texts(cell));
        }
        return out;
    }

    public static void choose(List<View> cells, String label) {
        for (View cell : cells) {
            if (texts(cell).contains(label)) {
                cell.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no " + label + " in " + labels(cells));
    }

    /**
     * Types a text into a chat's input and taps send.
     */
    public static void type(Activity chat, String text) {
        ((EditText) chat.findViewById(com.android.gmacs.R.id.et_send_msg)).setText(text);
        chat.findViewById(com.android.gmacs.R.id.tv_send).performClick();
        idle();
    }

    /**
     * The texts of the TextViews below a view, in layout order.
     */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
