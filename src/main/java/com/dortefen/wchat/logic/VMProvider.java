/*
 * A process-wide registry of view models keyed by string and backed by a ConcurrentHashMap. Null
 * keys or values are ignored, and a null key yields null.
 */
package com.dortefen.wchat.logic;

import java.util.concurrent.ConcurrentHashMap;

public class VMProvider {

    private static ConcurrentHashMap<String, BaseVM> viewModels = new ConcurrentHashMap<>();

    public static <T extends BaseVM> T get(String key) {
        if (key == null) {
            return null;
        }
        // The cast is unchecked, so asking for the wrong subtype fails at the caller's assignment.
        return (T) viewModels.get(key);
    }

    public static <T extends BaseVM> void put(String key, T viewModel) {
        if (key == null || viewModel == null) {
            return;
        }
        viewModels.put(key, viewModel);
    }

    public static BaseVM remove(String key) {
        if (key == null) {
            return null;
        }
        return viewModels.remove(key);
    }

}
