package com.dortefen.loginsdk.permission;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Attaches one PermissionsFragment, tagged "PermissionsManager", to an activity's fragment manager
 * or a fragment's child fragment manager, and passes requests to it. of(...) only builds the
 * provider. The fragment is found or added on the first request and then cached.
 */
public final class PermissionsManager {
    private static final String TAG = "PermissionsManager";
    private FragmentProvider<PermissionsFragment> fragmentProvider;

    private PermissionsManager(@NonNull FragmentActivity activity) {
        fragmentProvider = createFragmentProvider(activity.getSupportFragmentManager());
    }

    @NonNull
    private FragmentProvider<PermissionsFragment> createFragmentProvider(@NonNull final FragmentManager fragmentManager) {
        return new FragmentProvider<PermissionsFragment>() {
            private PermissionsFragment fragment;

            @Override
            public synchronized PermissionsFragment get() {
                if (fragment == null) {
                    fragment = getOrCreateFragment(fragmentManager);
                }
                return fragment;
            }
        };
    }

    @NonNull
    private PermissionsFragment getOrCreateFragment(@NonNull FragmentManager fragmentManager) {
        // Reuses a fragment already registered under the tag, for example a retained one after the
        // activity is recreated.
        PermissionsFragment fragment = findFragment(fragmentManager);
        boolean isNewInstance = fragment == null;
        if (isNewInstance) {
            PermissionsFragment permissionsFragment = new PermissionsFragment();
            fragment = permissionsFragment;
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(permissionsFragment, "PermissionsManager");
            // commitNow attaches the fragment right away, so requestPermissions can be called on
            // it at once.
            transaction.commitNow();
        }
        return fragment;
    }

    @NonNull
    public static PermissionsManager of(@NonNull FragmentActivity activity) {
        return new PermissionsManager(activity);
    }

    private PermissionsManager(@NonNull Fragment fragment) {
        // The child fragment manager places the helper fragment under the given fragment instead
        // of its activity.
        fragmentProvider = createFragmentProvider(fragment.getChildFragmentManager());
    }

    @NonNull
    public static PermissionsManager of(@NonNull Fragment fragment) {
        return new PermissionsManager(fragment);
    }

    public void request(String[] permissions, PermissionResultCallback callback) {
        if (fragmentProvider != null) {
            // The first request is the one that creates or finds the fragment.
            fragmentProvider.get().requestPermissionsWithCallback(permissions, callback);
        }
    }

    private PermissionsFragment findFragment(@NonNull FragmentManager fragmentManager) {
        return (PermissionsFragment) fragmentManager.findFragmentByTag("PermissionsManager");
    }

    private interface FragmentProvider<V> {
        public V get();
    }
}
