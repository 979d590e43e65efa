package com.dortefen.rn.debug;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.dortefen.jiuyetong.BridgeCall;
import com.valmevio.collegernimpl.kit.activities.DefaultErrorScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1, the error screens: college://rn/errorScreen (DefaultErrorScreen) and the debug error detail page. */
@RunWith(RobolectricTestRunner.class)
public class ErrorScreensTest {

    @Test
    public void errorScreenRouteOpensDefaultErrorScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The route is called with an empty JSON object. The outcome is seen through the started
        // intent and call.success.
        BridgeCall call = BridgeCall.call(activity, "college://rn/errorScreen", "{}");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DefaultErrorScreen.class.getName(), started.getComponent().getClassName());
        // Code 0 in the success payload marks the route as handled.
        assertEquals(0, call.success.get("code"));
        // The started intent is reused, with the stack trace extra added, to build the screen as
        // the system would.
        DefaultErrorScreen screen = Robolectric.buildActivity(DefaultErrorScreen.class,
                started.putExtra(DefaultErrorScreen.EXTRA_STACK_TRACE, "java.lang.IllegalStateException: boom")).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The trace view is found by position: the first child of the root's second child.
        // Reordering that layout breaks this lookup.
        TextView trace = (TextView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        assertEquals("java.lang.IllegalStateException: boom", trace.getText().toString());
    }

    @Test
    public void debugErrorNotificationOpensDetailPage() {
        Context context = ApplicationProvider.getApplicationContext();
        // showError posts a notification rather than opening a page directly.
        WubaRNDebugSupport.getInstance().showError(context, new IllegalStateException("bundle 900 failed"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first notification is read, so this test expects showError's to be the first
        // posted.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The saved intent behind the PendingIntent shows which activity a tap would open.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WubaRNExceptionDetialActivity.class.getName(), intent.getComponent().getClassName());
        WubaRNExceptionDetialActivity detail = Robolectric.buildActivity(WubaRNExceptionDetialActivity.class, intent).setup().get();
        assertEquals("bundle 900 failed", ((TextView) detail.findViewById(com.dortefen.rn.R.id.layout_exception_detail_activity_key_msg_tv)).getText().toString());
        // The detail view holds the full trace, which begins with the exception's class and
        // message.
        assertTrue(((TextView) detail.findViewById(com.dortefen.rn.R.id.layout_exception_detail_activity_detail_msg_tv)).getText().toString()
                .contains("java.lang.IllegalStateException: bundle 900 failed"));
    }
}
