package com.dortefen.loginsdk.permission;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Headless fragment that sends permission requests and passes each result to the callback stored
 * under that request's code. requestPermissionsWithCallback registers the callback before asking.
 * onRequestPermissionsResult takes it back out and sorts the results into all-granted or denied.
 * setRetainInstance keeps the map across configuration changes.
 */
public final class PermissionsFragment extends Fragment {
    private SparseArray<PermissionResultCallback> pendingCallbacks = new SparseArray<>();

    private Random random = new Random();

    /**
     * Draws a code from 0 to 65534 and tries again while that code is already pending, up to 10
     * tries. After 10 collisions the last code is returned anyway, and put would then replace that
     * pending callback.
     */
    private int nextRequestCode() {
        int requestCode = 0;
        int attempts = 0;
        do {
            requestCode = random.nextInt(65535);
            attempts++;
        }
        while (pendingCallbacks.indexOfKey(requestCode) >= 0 && attempts < 10);

        return requestCode;
    }

    public static PermissionsFragment newInstance() {
        return new PermissionsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // To keep states.
        setRetainInstance(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The entry is removed before it is used, so each code is delivered at most once, and an
        // unknown code just returns.
        PermissionResultCallback callback = pendingCallbacks.get(requestCode);
        // It's possible that callback removed by savedInstanceState
        pendingCallbacks.remove(requestCode);

        if (callback == null) {
            return;
        }

        List<String> deniedPermissions = new ArrayList<>();
        boolean isAllGranted = true;
        boolean hasDeniedForever = false;
        // An empty grantResults array leaves isAllGranted true, so onAllGranted is called.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                isAllGranted = false;
                deniedPermissions.add(permissions[i]);
                // A denied permission whose rationale can't be shown counts as denied for good.
                // For example, results [GRANTED, DENIED] with rationale false for the second lead
                // to onDenied(true, [second]).
                boolean showRationale = shouldShowRequestPermissionRationale(permissions[i]);
                // Set once any denied permission no longer allows a rationale.
                hasDeniedForever = hasDeniedForever || !showRationale;
            }
        }
        if (isAllGranted) {
            callback.onAllGranted();
        } else {
            callback.onDenied(hasDeniedForever, deniedPermissions.toArray(new String[0]));
        }
    }

    public void requestPermissionsWithCallback(String[] permissions, PermissionResultCallback callback) {
        int requestCode = nextRequestCode();
        pendingCallbacks.put(requestCode, callback);
        requestPermissions(permissions, requestCode);
    }
}
