/*
 * Exercises CollegePermission's request flow on an AppCompatActivity, with the rationale texts
 * coming from ConfigStorage. A request for the short name "CAMERA" shows a rationale dialog built
 * from the config's title and description. Its positive button starts the system permission
 * request, which the test answers by calling the permission fragment's onRequestPermissionsResult
 * directly. A denial shows a dialog that leads to the app settings, and a pause and resume
 * afterwards lets the flow see a permission granted there. Every outcome is appended in order to
 * outcome, so each test checks the full sequence of callbacks.
 */
package com.wb.college.permissionimpl;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dortefen.dynamic.permission.DynamicPermissionManager;
import com.dortefen.jiuyetong.R;
import com.valmevio.basekit.kit.permission.PermissionActivity;
import com.valmevio.basekit.kit.permission.PermissionApplyHelper;
import com.valmevio.basekit.lib.model.PermissionRequest;
import com.valmevio.cofigkit.kit.ConfigStorage;
import com.wb.college.permissionimpl.lib.handler.CollegePermission;
import com.wb.college.permissionimpl.lib.interfaces.PermissionCallBack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5: a dynamic permission request (CollegePermission over DynamicPermissionManager) with its
 * rationale dialog, from the texts of the config storage, and its denied dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {
    /**
     * The controller is kept so that a test can pause and resume the activity, as a return from
     * settings would.
     */
    private ActivityController<AppCompatActivity> controller;
    private Activity activity;
    private final List<String> outcome = new ArrayList<>();
    /**
     * Maps each callback to a word in outcome: grand to "granted", cancel to "cancelled", deny to
     * "denied".
     */
    private final PermissionCallBack callBack = new PermissionCallBack() {
        @Override
        public void grand() {
            outcome.add("granted");
        }

        @Override
        public void cancel() {
            outcome.add("cancelled");
        }

        @Override
        public void deny() {
            outcome.add("denied");
        }
    };

    @Before
    public void setUp() {
        // The config must be stored before any request, because the rationale dialog reads its
        // "相机" title and "用于拍摄头像" description from it.
        new ConfigStorage.ConfigBuilder()
                .setPermissionConfig("[{\"name\":\"CAMERA\",\"title\":\"相机\",\"dsc\":\"用于拍摄头像\"}]")
                .createConfigStorage();
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void rationaleThenDeniedThenSettings() {
        // The short name "CAMERA" is asked for, and the system request below carries
        // Manifest.permission.CAMERA.
        CollegePermission.getInstance().requestPermissions(activity, new String[]{"CAMERA"}, callBack);
        idle();
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals("权限申请", text(rationale, R.id.title));
        assertTrue(text(rationale, R.id.message).contains("相机"));
        assertTrue(text(rationale, R.id.message).contains("用于拍摄头像"));

        rationale.findViewById(R.id.positiveButton).performClick();
        idle();
        // the fragment asks the system: the permission request screen is started
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));

        // the user denies: the denied dialog names the permission and the app
        permissionFragment().onRequestPermissionsResult(DynamicPermissionManager.APP_SETTINGS,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // The denial was delivered with the APP_SETTINGS request code, which is the code the
        // denied dialog follows.
        idle();
        Dialog denied = ShadowDialog.getLatestDialog();
        assertEquals("提示", text(denied, R.id.title));
        // The message joins the app name with the configured title "相机".
        assertEquals("Jiuyetong需要使用相机权限，请在设置中开启", text(denied, R.id.message));

        // to the settings, grant there, come back: granted
        denied.findViewById(R.id.positiveButton).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Pausing and resuming makes the flow check again, and it now finds the permission
        // granted.
        controller.pause().resume();
        idle();
        // The earlier denial added nothing to outcome; only the final grant is reported.
        assertEquals("[granted]", outcome.toString());
    }

    @Test
    public void rationaleCancelAndDeniedCancel() {
        CollegePermission.getInstance().requestPermissions(activity, new String[]{"CAMERA"}, callBack);
        idle();
        // Cancelling the rationale reports "cancelled" and never starts the system request.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        assertEquals("[cancelled]", outcome.toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        CollegePermission.getInstance().requestPermissions(activity, new String[]{"CAMERA"}, callBack);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        idle();
        permissionFragment().onRequestPermissionsResult(DynamicPermissionManager.APP_SETTINGS,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        // Cancelling the denied dialog reports "denied". Both requests share outcome, so the list
        // holds both results in order.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        assertEquals("[cancelled, denied]", outcome.toString());
    }

    @Test
    public void alreadyGrantedAsksNothing() {
        // With the permission already held, the callback fires at once and no dialog is shown.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CollegePermission.getInstance().requestPermissions(activity, new String[]{"CAMERA"}, callBack);
        idle();
        assertEquals("[granted]", outcome.toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void applyPermissionRunsItsCallbackWhenGranted() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // This path starts PermissionActivity through the application instead of the activity. The
        // test builds that activity from the captured intent, and since the permission is held,
        // the callback runs during setup.
        PermissionApplyHelper.Companion.getINSTANCE().applyPermission(
                new PermissionRequest(new String[]{Manifest.permission.CAMERA}, ""), () -> {
                    outcome.add("granted");
                    return Unit.INSTANCE;
                });
        Robolectric.buildActivity(PermissionActivity.class,
                shadowOf(activity.getApplication()).getNextStartedActivity()).setup();
        assertEquals("[granted]", outcome.toString());
    }

    /**
     * The permission fragment is found by tag in the activity's framework fragment manager, so the
     * test can hand it a result.
     */
    private Fragment permissionFragment() {
        return activity.getFragmentManager().findFragmentByTag(DynamicPermissionManager.FRAGMENT_TAG);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
