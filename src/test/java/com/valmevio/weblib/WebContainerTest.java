/*
 * Opens WebActivity the way the app does, through the openWeb provider route, then drives its
 * WebView clients directly through Robolectric's ShadowWebView. The tests cover load headers and
 * cookies, which addresses the page may follow, error display and reload, titles, the location
 * prompt, bridge script injection and cancelling the file chooser. Each test opens one page with
 * open(), and the controller kept from it is taken down after the test.
 */
package com.valmevio.weblib;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valmevio.datastorageimpl.lib.utils.DBStorage;
import com.valmevio.weblib.ui.WebActivity;
import com.dortefen.mobile.plugin.weblib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLDecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web container's own rules: how it loads a page, which addresses it keeps, errors, titles. */
@RunWith(RobolectricTestRunner.class)
public class WebContainerTest {

    /**
     * The one page every test opens; its exact text is compared with the loaded URL and reused as
     * a failing URL and as a received title.
     */
    private static final String URL = "http://127.0.0.1:8765/localitywork?abridge=rcsc002";
    private ActivityController<WebActivity> controller;

    @After
    public void close() {
        if (controller != null) {
            // Runs the rest of the lifecycle in order so each test's activity and WebView are
            // released before the next test.
            controller.pause().stop().destroy();
        }
    }

    private WebActivity open() {
        controller = WebPages.open(URL, "首页");
        return controller.get();
    }

    @Test
    public void pageIsLoadedWithClientInfoAndTheUsersCookies() throws Exception {
        // Stored before the page opens, since the cookies are set while it loads; the value stored
        // under "ppu" comes back in a cookie named PPU.
        DBStorage.getInstance().put("DXTOKEN", "dx-1");
        DBStorage.getInstance().put("ppu", "ppu-1");
        WebActivity page = open();

        assertEquals(URL, shadowOf(page.mWebView).getLastLoadedUrl());
        // The header holds URL-encoded JSON, so it is decoded as UTF-8 before parsing; only its
        // platform field is checked.
        String info = shadowOf(page.mWebView).getLastAdditionalHttpHeaders().get("X-Client-Info");
        JsonObject client = JsonParser.parseString(URLDecoder.decode(info, "UTF-8")).getAsJsonObject();
        assertEquals("Android", client.get("platform").getAsString());
        String cookies = CookieManager.getInstance().getCookie(URL);
        assertTrue(cookies, cookies.contains("DXTOKEN=dx-1"));
        assertTrue(cookies, cookies.contains("PPU=ppu-1"));
    }

    @Test
    public void addressesOutsideTheDomainListAreKeptFromThePage() {
        WebActivity page = open();
        WebViewClient client = shadowOf(page.mWebView).getWebViewClient();

        // False lets the WebView load the address itself, true keeps it from the page: a listed
        // host passes over http and the https address here passes, while other http hosts are
        // stopped, including one that merely ends with the listed name without a dot before it.
        assertFalse(client.shouldOverrideUrlLoading(page.mWebView, "http://jobs.portal.example/list"));
        assertFalse(client.shouldOverrideUrlLoading(page.mWebView, "https://elsewhere.example/a"));
        assertTrue(client.shouldOverrideUrlLoading(page.mWebView, "http://elsewhere.example/a"));
        assertTrue(client.shouldOverrideUrlLoading(page.mWebView, "http://evilportal.example/a"));

        // A tel: address is taken over and handed to the system as an ACTION_VIEW intent carrying
        // the same URI.
        assertTrue(client.shouldOverrideUrlLoading(page.mWebView, "tel:10086"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());
    }

    @Test
    public void loadErrorShowsTheErrorViewAndItsIconReloads() {
        WebActivity page = open();
        assertEquals(View.GONE, page.findViewById(R.id.web_cl_error).getVisibility());

        // An error whose failing URL is the page's own address switches the error view on.
        shadowOf(page.mWebView).getWebViewClient().onReceivedError(page.mWebView, -2, "net::ERR", page.mWebView.getUrl());

        assertEquals(View.VISIBLE, page.findViewById(R.id.web_cl_error).getVisibility());
        page.findViewById(R.id.web_iv_error).performClick();
        // Exactly one reload for one tap on the error icon.
        assertEquals(1, shadowOf(page.mWebView).getReloadInvocations());
    }

    @Test
    public void errorOfAnotherAddressLeavesThePageShown() {
        WebActivity page = open();

        // A failed subresource, here a script on the same host, does not count as a page error.
        shadowOf(page.mWebView).getWebViewClient().onReceivedError(page.mWebView, -2, "net::ERR", "http://127.0.0.1:8765/other.js");

        assertEquals(View.GONE, page.findViewById(R.id.web_cl_error).getVisibility());
    }

    @Test
    public void titleComesFromThePageUnlessItIsAnAddress() {
        WebActivity page = open();

        shadowOf(page.mWebView).getWebChromeClient().onReceivedTitle(page.mWebView, "本地工作");
        assertEquals("本地工作", page.mTitleTV.getText().toString());

        // A title equal to the page address is ignored, and the title given at open, 首页, is shown
        // again.
        shadowOf(page.mWebView).getWebChromeClient().onReceivedTitle(page.mWebView, URL);
        assertEquals("首页", page.mTitleTV.getText().toString());
    }

    @Test
    public void closeButtonFinishesThePage() {
        WebActivity page = open();

        page.mCloseIB.performClick();

        assertTrue(page.isFinishing());
    }

    @Test
    public void locationIsGrantedOnlyWhenTheUserAgrees() {
        WebActivity page = open();
        // One-element holder the lambda can write; null means the callback has not been called
        // yet.
        final Boolean[] allowed = new Boolean[1];

        shadowOf(page.mWebView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1:8765/",
                (origin, allow, retain) -> allowed[0] = allow);
        // Nothing is answered until the user picks a button in the dialog the prompt shows.
        assertNull(allowed[0]);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        WebPages.idle();

        assertFalse(allowed[0]);
    }

    @Test
    public void finishedPageGetsTheBridgeScriptOnce() {
        WebActivity page = open();
        ShadowWebView web = shadowOf(page.mWebView);

        // A finished page makes the container load a javascript: URL that sets up window.JSBridge;
        // a second finish of the same URL must leave that last loaded URL unchanged.
        web.getWebViewClient().onPageFinished(page.mWebView, URL);

        String injected = web.getLastLoadedUrl();
        assertTrue(injected, injected.startsWith("javascript:") && injected.contains("window.JSBridge"));
        web.getWebViewClient().onPageFinished(page.mWebView, URL);
        assertEquals("no second injection on the same page", injected, web.getLastLoadedUrl());
    }

    @Test
    public void fileChooserCancelAnswersNoFiles() {
        WebActivity page = open();
        final Uri[][] chosen = new Uri[1][];
        // A minimal chooser request: open one file, images only, no capture; the other answers are
        // null.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };

        // True means the container has taken the callback and will answer it later.
        assertTrue(shadowOf(page.mWebView).getWebChromeClient().onShowFileChooser(page.mWebView, uris -> chosen[0] = uris, params));
        WebPages.idle();
        // The picker is a fragment added under this tag; the idle before it lets the add commit.
        Fragment picker = page.getSupportFragmentManager().findFragmentByTag("PickerBottomSheetFragment");
        picker.getView().findViewById(com.dortefen.mobile.base.misandroidjslibrary.R.id.ip_tv_cancel).performClick();
        WebPages.idle();

        // Cancel answers with an empty array, not null, so the page's chooser is released with no
        // files.
        assertEquals(0, chosen[0].length);
        assertTrue(picker.isRemoving() || !picker.isAdded());
    }
}
