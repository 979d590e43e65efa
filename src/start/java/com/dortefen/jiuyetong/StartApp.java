/*
 * Runs the app under Robolectric as a launcher rather than a test. Before the test method,
 * startServers reads servers.txt, starts each listed class by reflection and publishes the URL it
 * returns into system properties. start then installs the media devices, grants the manifest's
 * permissions and opens the launcher activity. Depending on start.target, it presses the dialog's
 * positive button, resolves a route through the router and feeds its provider a request, or builds
 * a named activity. After each step, idle lets posted and background work finish, and save renders
 * the final activity, with any dialog it owns, to a PNG.
 */
package com.dortefen.jiuyetong;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.test.core.app.ApplicationProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (build/build.sh start [TARGET]), run by Surefire but left out of the test run.
 * It starts the stand-in servers named in stubs/server/servers.txt and sets the system properties
 * that point the app at them, then starts the app as Android would: Robolectric creates the
 * manifest's Application, then this opens the launcher activity. TARGET may be "agree" (press the
 * privacy dialog's agree), an activity class name, or a "college://" route; the screen is saved as
 * a PNG (start.out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Runs once before start(), so every property a server provides is set before the test method
     * reads it.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        File list = new File("stubs/server/servers.txt");
        // A missing list is not an error: no server starts and no property is set.
        if (!list.exists()) {
            return;
        }
        for (String line : Files.readAllLines(list.toPath())) {
            // Everything from the first '#' on is dropped, so "A b.c # note" becomes "A b.c";
            // blank and comment-only lines are skipped.
            line = line.split("#", 2)[0].trim();
            if (line.isEmpty()) {
                continue;
            }
            // "<server class> <system property>...": start() is static and returns the base URL
            String[] words = line.split("\\s+");
            try {
                // start must be public, static and take no arguments, because it is invoked with a
                // null receiver and no parameters.
                Object url = Class.forName(words[0]).getMethod("start").invoke(null);
                for (int i = 1; i < words.length; i++) {
                    // Every word after the class name is a property that gets the same URL, so one
                    // server can feed several properties; a null return is stored as the text
                    // "null".
                    System.setProperty(words[i], String.valueOf(url));
                }
                System.out.println("started " + words[0] + " at " + url);
            } catch (ClassNotFoundException e) {
                // Only a class that cannot be found is skipped, so the list may name servers
                // absent from this build; any other reflection failure propagates and stops the
                // run.
                System.out.println("not in the build: " + words[0]);
            }
        }
    }

    @Test
    public void start() throws Exception {
        // An empty target leaves the launcher screen as the one saved.
        String target = System.getProperty("start.target", "");
        Application app = ApplicationProvider.getApplicationContext();
        // the phone's camera and microphone are the media stand-in's
        Class.forName("stubs.media.MediaDevice").getMethod("install", Application.class).invoke(null, app);
        // the person at the screen grants what the manifest asks for
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The launcher always opens first, so "agree" and routes act on it, while a class-name
        // target is built separately and the launcher is not saved.
        Activity shown = launch(app);
        if (target.equals("agree")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The button id is resolved by name in the app's package at runtime.
            dialog.findViewById(app.getResources().getIdentifier("md_button_positive", "id", app.getPackageName()))
                    .performClick();
            idle();
            // The click's work has run by now; next builds whatever activity it started, or keeps
            // the launcher if none was started.
            shown = next(app, shown);
        } else if (target.startsWith("college://")) {
            // The provider is printed even when the router returns null.
            Object provider = navigate(target, shown);
            System.out.println("route " + target + " -> " + provider);
            if (provider != null && hasMethod(provider, "onCreate")) {
                // as HomeNavigation opens a page: the parameters go in a RequestProviderBean
                Class<?> bean = Class.forName("com.dortefen.mobile.middle.mis.base.route.serviceprovider.RequestProviderBean");
                Object request = bean.getConstructor().newInstance();
                bean.getField("platform").set(request, "native");
                // The params come from start.params as JSON, "{}" by default.
                bean.getField("params").set(request, com.google.gson.JsonParser.parseString(System.getProperty("start.params", "{}")));
                HashMap<Object, Object> data = new HashMap<>();
                data.put("requestBean", request);
                // Every public four-parameter onCreate is called; its third and fourth parameter
                // types must be interfaces, since printer builds dynamic proxies for them.
                for (java.lang.reflect.Method m : provider.getClass().getMethods()) {
                    if (m.getName().equals("onCreate") && m.getParameterCount() == 4) {
                        // the route's answer is printed, as a page would receive it
                        m.invoke(provider, shown, data, printer(m.getParameterTypes()[2]), printer(m.getParameterTypes()[3]));
                    }
                }
            }
            idle();
            shown = next(app, shown);
        } else if (!target.isEmpty()) {
            // The target must name an Activity subclass, or asSubclass below throws
            // ClassCastException.
            Intent intent = new Intent(app, Class.forName(target));
            if (target.startsWith("com.telnetor.")) {
                // the payment SDK's pages read an Order from their intent, as a host app gives it
                intent = (Intent) Class.forName("stubs.pay.PayPages").getMethod("intent", Context.class, String.class, String.class)
                        .invoke(null, app, target, System.getProperty("start.params", "{}"));
            }
            // A fresh intent is used here unless PayPages replaced it above.
            shown = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), intent).setup().get();
        }
        idle();
        // Without start.out, the image goes to target/screen.png.
        save(shown, new File(System.getProperty("start.out", "target/screen.png")));
        System.out.println("showing " + shown.getClass().getName());
    }

    private static Activity launch(Application app) {
        // Uses only the first launcher match; the copy of main given an explicit class name keeps
        // the action and category.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        try {
            Class<? extends Activity> type = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, new Intent(main).setClassName(app, type.getName())).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds the activity that the shown one started last, if any. */
    private static Activity next(Application app, Activity shown) throws Exception {
        // The shown activity is checked before the application, because either may have been used
        // to start the next page.
        Intent started = shadowOf(shown).getNextStartedActivity();
        if (started == null) {
            started = shadowOf(app).getNextStartedActivity();
        }
        // An implicit intent has no component to build, so the current activity stays shown.
        if (started == null || started.getComponent() == null) {
            return shown;
        }
        Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, started).setup().get();
        idle();
        return activity;
    }

    private static Object navigate(String route, Context context) throws Exception {
        Class<?> router = Class.forName("com.dortefen.mobile.middle.mis.base.route.Router");
        Object request = router.getMethod("build", String.class).invoke(null, route);
        // Both Router.build and navigation are looked up reflectively; the object navigation
        // returns is passed back as is.
        return request.getClass().getMethod("navigation", Context.class).invoke(request, context);
    }

    private static Object printer(Class<?> type) {
        // Every call except the Object methods is printed with its arguments and answers null,
        // which suits void callbacks.
        return java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // Object methods are answered without printing: equals by identity, hashCode as 0,
                // and toString as the interface name.
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : type.getName();
            }
            System.out.println(method.getName() + " " + java.util.Arrays.toString(args));
            return null;
        });
    }

    private static boolean hasMethod(Object target, String name) {
        // Matches any public method of that name, inherited ones included, whatever its
        // parameters.
        for (java.lang.reflect.Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static void idle() {
        // a second of the app's time, so animations and posted work finish, while real
        // background threads (network answers) get two seconds to post theirs
        for (int i = 0; i < 20; i++) {
            // Each step runs the main-looper messages due within 50 ms; the real sleep after it
            // gives background threads time to post work for the next step.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop continues; later sleeps then throw
                // at once, so the remaining rounds only advance the looper clock.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Draws the activity's window and, on top, the dialog that shows, into a PNG. */
    private static void save(Activity activity, File out) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The decor is laid out at this fixed 1080 by 1920 size whatever the device configuration
        // says.
        int width = 1080, height = 1920;
        measure(decor, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Without a white fill, areas the decor leaves transparent would appear black in the PNG.
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is drawn only while it is showing and its context unwraps to this activity, so
        // a dialog left from an earlier activity is ignored.
        if (dialog != null && dialog.isShowing() && ownedBy(dialog.getContext(), activity)) {
            View dialogDecor = dialog.getWindow().getDecorView();
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // Only an explicit pixel width is kept; MATCH_PARENT and WRAP_CONTENT are negative and
            // fall back to 90%, so 1080 * 9 / 10 = 972.
            int w = lp.width > 0 ? lp.width : width * 9 / 10;
            dialogDecor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            dialogDecor.layout(0, 0, dialogDecor.getMeasuredWidth(), dialogDecor.getMeasuredHeight());
            // The translucent black dims the activity beneath the dialog.
            canvas.drawColor(0x99000000);
            canvas.save();
            // Centres the dialog: a measured width of 972 gives an x offset of (1080 - 972) / 2 =
            // 54.
            canvas.translate((width - dialogDecor.getMeasuredWidth()) / 2f, (height - dialogDecor.getMeasuredHeight()) / 2f);
            dialogDecor.draw(canvas);
            canvas.restore();
        }
        // getAbsoluteFile gives a bare file name a parent directory to create.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    private static boolean ownedBy(Context context, Activity activity) {
        // Stops before unwrapping the activity itself, since an Activity is also a ContextWrapper
        // and its base context would otherwise be reached.
        while (context instanceof android.content.ContextWrapper && context != activity) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context == activity;
    }

    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }
}
