package com.valmevio.weblib;

import android.content.Intent;
import android.view.View;

import com.valmevio.weblib.ui.WebActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: open and close a second page, and the page's changes to the title bar. */
@RunWith(RobolectricTestRunner.class)
public class PageNavigationTest {

    private final List<ActivityController<WebActivity>> pages = new ArrayList<>();

    @After
    public void close() {
        // Newest first, so a page is destroyed before the page that opened it.
        for (int i = pages.size() - 1; i >= 0; i--) {
            pages.get(i).pause().stop().destroy();
        }
    }

    private WebActivity open(String url) {
        ActivityController<WebActivity> page = WebPages.open(url, "首页");
        pages.add(page);
        return page.get();
    }

    @Test
    public void openWebOpensSecondPageAndCloseClosesIt() throws Exception {
        WebActivity first = open("http://127.0.0.1/index.html");

        // openWeb with a url and a title starts another WebActivity, recorded by the shadow rather
        // than launched.
        WebPages.post(first, "web", "openWeb", "{\"url\":\"http://127.0.0.1/second\",\"title\":\"详情\"}", "o_1");

        Intent next = shadowOf(first).getNextStartedActivity();
        assertNotNull(next);
        // Started by hand and added to pages so close destroys it as well.
        ActivityController<WebActivity> secondPage = WebPages.start(next);
        pages.add(secondPage);
        WebActivity second = secondPage.get();
        assertEquals("http://127.0.0.1/second", shadowOf(second.mWebView).getLastLoadedUrl());
        assertEquals("详情", second.mTitleTV.getText().toString());
        // A page opened by openWeb shows its close button, unlike the main page.
        assertEquals(View.VISIBLE, second.mCloseIB.getVisibility());

        WebPages.post(second, "web", "close", "{}", "c_1");

        // close finishes only the page that called it, not the page beneath.
        assertTrue(second.isFinishing());
        assertFalse(first.isFinishing());
    }

    @Test
    public void openWebWithoutUrlOpensNothing() throws Exception {
        WebActivity first = open("http://127.0.0.1/index.html");

        // Without a url, openWeb starts nothing.
        WebPages.post(first, "web", "openWeb", "{\"title\":\"空\"}", "o_2");

        assertNull(shadowOf(first).getNextStartedActivity());
    }

    @Test
    public void singlePageIsBroughtToTopInsteadOfStackedTwice() throws Exception {
        WebActivity first = open("http://127.0.0.1/index.html");

        WebPages.post(first, "web", "openWeb", "{\"url\":\"http://127.0.0.1/second\",\"isSingle\":true}", "o_3");

        Intent next = shadowOf(first).getNextStartedActivity();
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Only these two flags are masked out and compared, so other flags on the intent do not
        // matter.
        assertEquals(flags, next.getFlags() & flags);
    }

    @Test
    public void singlePageOnTopLoadsTheNewAddress() throws Exception {
        WebActivity first = open("http://127.0.0.1/index.html");
        WebPages.post(first, "web", "openWeb", "{\"url\":\"http://127.0.0.1/third\",\"isSingle\":true}", "o_4");

        // Delivering the intent to the first page as a new intent plays the single-top reuse, and
        // the page loads the new address in its existing WebView.
        pages.get(0).newIntent(shadowOf(first).getNextStartedActivity());
        WebPages.idle();

        assertEquals("http://127.0.0.1/third", shadowOf(first.mWebView).getLastLoadedUrl());
    }

    @Test
    public void navBarShowsTheMenuButtonAndReportsItsClicks() throws Exception {
        WebActivity page = open("http://127.0.0.1/index.html");
        String menu = "{\"menu\":[{\"key\":\"share\",\"text\":\"分享\"}],\"type\":\"vertical\"}";

        WebPages.navigate(page, "college://app?identifier=n_1&data=" + URLEncoder.encode(menu, "UTF-8"));

        assertEquals(View.VISIBLE, page.navKeyImageView.getVisibility());
        assertEquals("share", page.navKeyImageView.getTag());
        // A click answers the n_1 call with the clicked key and code 0.
        page.navKeyImageView.performClick();
        WebPages.idle();
        assertEquals("n_1", WebPages.lastAnswer(page)[0]);
        assertEquals("share", WebPages.lastAnswerData(page).get("key").getAsString());
        assertEquals(0, WebPages.lastAnswerData(page).get("code").getAsInt());
    }

    @Test
    public void horizontalNavBarFillsBothButtons() throws Exception {
        WebActivity page = open("http://127.0.0.1/index.html");
        String menu = "{\"menu\":[{\"key\":\"edit\",\"text\":\"编辑\"},{\"key\":\"pay\",\"text\":\"支付\"}],\"type\":\"horizontal\"}";

        // In a horizontal menu with two items, the first item goes to anyNavImageView and the
        // second to navKeyImageView.
        WebPages.navigate(page, "college://app?identifier=n_2&data=" + URLEncoder.encode(menu, "UTF-8"));

        assertEquals(View.VISIBLE, page.anyNavImageView.getVisibility());
        assertEquals("edit", page.anyNavImageView.getTag());
        assertEquals("pay", page.navKeyImageView.getTag());
        page.anyNavImageView.performClick();
        WebPages.idle();
        assertEquals("edit", WebPages.lastAnswerData(page).get("key").getAsString());
    }

    @Test
    public void backKeyResetsTheNavBar() throws Exception {
        WebActivity page = open("http://127.0.0.1/index.html");
        String menu = "{\"menu\":[{\"key\":\"share\",\"text\":\"分享\"}],\"type\":\"vertical\"}";
        WebPages.navigate(page, "college://app?identifier=n_3&data=" + URLEncoder.encode(menu, "UTF-8"));
        // With history to go back to, the back key steps the WebView back instead of closing the
        // page.
        shadowOf(page.mWebView).setCanGoBack(true);

        page.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));

        // Going back hides the nav button, drops the nav bar listener and calls goBack exactly
        // once.
        assertEquals(View.INVISIBLE, page.navKeyImageView.getVisibility());
        assertNull(page.mNavBarListener);
        assertEquals(1, shadowOf(page.mWebView).getGoBackInvocations());
        assertFalse(page.isFinishing());
    }

    @Test
    public void backKeyWithoutHistoryClosesThePage() {
        WebActivity page = open("http://127.0.0.1/index.html");

        // With no history, the back key finishes the page.
        page.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));

        assertTrue(page.isFinishing());
    }

    @Test
    public void hideBackButtonHidesAndShowsTheBackButton() throws Exception {
        WebActivity page = open("http://127.0.0.1/index.html");
        // Back history exists, so showing the back button with hide false leaves it visible.
        shadowOf(page.mWebView).setCanGoBack(true);

        WebPages.post(page, "app", "hideBackButton", "{\"hide\":false}", "h_1");
        assertEquals(View.VISIBLE, page.mGoBackBtn.getVisibility());

        WebPages.post(page, "app", "hideBackButton", "{\"hide\":true}", "h_2");
        // hide true sets the button to GONE, and the route answers success through h_2.
        assertEquals(View.GONE, page.mGoBackBtn.getVisibility());
        assertEquals("h_2", WebPages.lastAnswer(page)[0]);
        assertEquals("success", WebPages.lastAnswer(page)[1]);
    }
}
