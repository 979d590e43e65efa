/*
 * Keeps the class names of the swappable screens in static fields and builds the intents that open
 * them, with the extras those screens read (clientIndex, talkType, userId, userSource and more).
 * Chat intents load the class with Class.forName and return null when it is missing. Talk-detail
 * intents name the component by package and class without loading it. The file also finds the
 * activity behind a wrapped context, tells whether a GIF will be converted, and creates the
 * per-type media folders under the app's files directories.
 */
package com.android.gmacs.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import com.common.gmacs.core.Gmacs;
import com.common.gmacs.parse.contact.ShopParams;
import com.common.gmacs.parse.contact.UserInfo;

import java.io.File;

/**
 * Screens and folders of the chat kit. The screens are named by class so the host app can swap
 * them: the chat screen (setChatClassName), the talk detail screen opened from a chat's title bar
 * (by default the talk's album), the contact detail screen opened from an avatar (by default a
 * chat with that user) and the browser (the app's web page).
 */
public class GmacsUiUtil {

    /**
     * Sub-folder placed between each media type's base folder and the image, video or camera
     * folder built by directory.
     */
    private static final String WCHAT_DIRECTORY = "WChat";
    /**
     * A GIF bigger than this is converted to a still picture when sent.
     */
    public static final long GIF_COMPRESS_LIMIT = 2 * 1024 * 1024;

    private static String chatClassName = "com.wb.college.imimpl.kit.activities.WChatDetailActivity";
    private static String talkDetailClassName = "com.android.gmacs.album.view.WChatAlbumBrowserActivity";
    /**
     * Null until set. While it is null or empty, getContactDetailActivityClassName returns
     * chatClassName instead.
     */
    private static String contactDetailClassName;
    private static String browserClassName = "com.valmevio.weblib.ui.WebActivity";

    public static void setChatClassName(String className) {
        chatClassName = className;
    }

    public static String getChatClassName() {
        return chatClassName;
    }

    public static void setTalkDetailActivityClassName(String className) {
        talkDetailClassName = className;
    }

    public static String getTalkDetailActivityClassName() {
        return talkDetailClassName;
    }

    public static void setContactDetailActivityClassName(String className) {
        contactDetailClassName = className;
    }

    public static String getContactDetailActivityClassName() {
        return TextUtils.isEmpty(contactDetailClassName) ? chatClassName : contactDetailClassName;
    }

    public static void setBrowserClassName(String className) {
        browserClassName = className;
    }

    public static String getBrowserClassName() {
        return browserClassName;
    }

    /**
     * The app's launcher screen, else the chat screen.
     */
    public static String getAppMainClassName() {
        Context context = UIKitEnvi.appContext;
        if (context != null) {
            // Null when appContext has not been set by UIKitEnvi.initialize or the package has no
            // launcher entry. Both cases fall back to the chat screen.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null && launch.getComponent() != null) {
                return launch.getComponent().getClassName();
            }
        }
        return chatClassName;
    }

    /**
     * The intent that opens a chat, or null when the chat screen class cannot be loaded.
     */
    public static Intent createToChatActivity(Context context, int clientIndex, int talkType, String otherId, int otherSource) {
        try {
            // The class is loaded by name at call time, so a wrong setChatClassName value shows up
            // here as a null intent.
            Intent intent = new Intent(context, Class.forName(chatClassName));
            intent.putExtra("clientIndex", clientIndex);
            intent.putExtra("talkType", talkType);
            intent.putExtra("userId", otherId);
            intent.putExtra("userSource", otherSource);
            return intent;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Same, for a shop talk, opened at the message with this local id (focusId, -1 for none).
     */
    public static Intent createToChatActivity(Context context, int clientIndex, int talkType, String otherId, int otherSource,
                                              ShopParams shopParams, long focusId) {
        // Base extras come from the five-argument overload. The shop and focus extras are added
        // only when that returned an intent, so a missing chat class still yields null.
        Intent intent = createToChatActivity(context, clientIndex, talkType, otherId, otherSource);
        if (intent != null) {
            if (shopParams != null) {
                intent.putExtra("shopId", shopParams.getShopId());
                intent.putExtra("shopSource", shopParams.getShopSource());
            }
            // focusId is put even when shopParams is null, so the screen always receives the
            // caller's value, including -1.
            intent.putExtra("focusId", focusId);
        }
        return intent;
    }

    public static Intent createToGroupActivity(Context context, int clientIndex, UserInfo group, String groupId, int groupSource) {
        // Group and profile both open the talk detail screen. They differ only in talkType and,
        // for profiles, the profileType extra.
        return createToTalkDetail(context, clientIndex, Gmacs.TalkType.TALKTYPE_GROUP.getValue(), group, groupId, groupSource);
    }

    public static Intent createToProfileActivity(Context context, int clientIndex, UserInfo user, String userId, int userSource, int profileType) {
        Intent intent = createToTalkDetail(context, clientIndex, Gmacs.TalkType.TALKTYPE_NORMAL.getValue(), user, userId, userSource);
        intent.putExtra("profileType", profileType);
        return intent;
    }

    private static Intent createToTalkDetail(Context context, int clientIndex, int talkType, UserInfo userInfo, String userId, int userSource) {
        Intent intent = new Intent();
        // Unlike the chat intents, the component is set by package and class name without loading
        // the class. A bad name is only found when the intent is started.
        intent.setComponent(new ComponentName(context.getPackageName(), talkDetailClassName));
        intent.putExtra("clientIndex", clientIndex);
        intent.putExtra("talkType", talkType);
        intent.putExtra("userId", userId);
        intent.putExtra("userSource", userSource);
        if (userInfo != null) {
            // Title for the album screen. It is left out when no UserInfo is given.
            intent.putExtra("albumTitle", userInfo.getNameToShow());
        }
        return intent;
    }

    /**
     * Opens the browser with the page in extras "extra_url" and "extra_title".
     */
    public static void startBrowserActivity(Context context, Bundle extras) {
        if (context == null || extras == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, Class.forName(browserClassName));
            intent.putExtras(extras);
            // The page is also copied under the keys url and title, beside all the original
            // extras, so the browser finds it under either key.
            intent.putExtra("url", extras.getString("extra_url"));
            intent.putExtra("title", extras.getString("extra_title"));
            // Starting an activity from a non-activity context such as the application needs
            // FLAG_ACTIVITY_NEW_TASK; without it Android throws.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (ClassNotFoundException e) {
            ToastUtil.showToast("无法打开网页");
        }
    }

    /**
     * The activity behind a view's context, or null.
     */
    public static Activity getActivity(Context context) {
        // Unwraps ContextWrapper layers, such as a theme wrapper, until an Activity appears. A
        // chain ending in a base context that is not a wrapper returns null, as does a null
        // context.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    /**
     * True for a GIF that is converted when sent (bigger than GIF_COMPRESS_LIMIT).
     */
    public static boolean willGifCompress(String path) {
        // The extension check ignores case, so photo.GIF counts. A missing file reports length 0
        // and so is never over the limit.
        if (TextUtils.isEmpty(path) || !path.toLowerCase().endsWith(".gif")) {
            return false;
        }
        // The limit is 2 097 152 bytes; a file of exactly that size is not converted.
        return new File(path).length() > GIF_COMPRESS_LIMIT;
    }

    public static String getSaveImageFileDirectory(Context context) {
        return directory(context, Environment.DIRECTORY_PICTURES, "image");
    }

    public static String getSaveVideoFileDirectory(Context context) {
        return directory(context, Environment.DIRECTORY_MOVIES, "video");
    }

    public static String getCaptureImageSaveDirectory(Context context) {
        return directory(context, Environment.DIRECTORY_DCIM, "camera");
    }

    public static String getCaptureVideoSaveDirectory(Context context) {
        // Captured video shares the DCIM base with captured photos but uses a folder named video,
        // the same name used under Movies by getSaveVideoFileDirectory.
        return directory(context, Environment.DIRECTORY_DCIM, "video");
    }

    private static String directory(Context context, String type, String name) {
        // The external files dir is null when shared storage is unavailable. Then a folder named
        // after the type is used inside the internal files dir, for example
        // files/Pictures/WChat/image.
        File base = context.getExternalFilesDir(type);
        if (base == null) {
            base = new File(context.getFilesDir(), type);
        }
        File dir = new File(base, WCHAT_DIRECTORY + File.separator + name);
        if (!dir.exists()) {
            // mkdirs also creates the missing parents, so the first call builds the whole chain.
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
