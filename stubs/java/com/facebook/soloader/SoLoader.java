// Stand-in for SoLoader (com.facebook.soloader): on Android it unpacks and loads native
// libraries. The React Native engine that the app loads it for is a stand-in here (see
// com/facebook/react), so its libraries are provided by that stand-in; any other library is
// loaded as the JVM loads it.
package com.facebook.soloader;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SoLoader {
    private static final Set<String> STAND_IN_LIBRARIES = new HashSet<>(Arrays.asList(
            "reactnativejni", "jsc", "jscexecutor", "fb", "folly_json", "glog", "yoga", "imagepipeline"));
    private static final Set<String> sLoadedLibraries = new HashSet<>();
    private static boolean sInitialized;

    public static synchronized void init(Context context, boolean nativeExopackage) {
        sInitialized = true;
    }

    public static synchronized boolean loadLibrary(String shortName) {
        if (!sInitialized) {
            throw new IllegalStateException("SoLoader.init() not yet called");
        }
        if (sLoadedLibraries.contains(shortName)) {
            return false;
        }
        if (!STAND_IN_LIBRARIES.contains(shortName)) {
            System.loadLibrary(shortName);
        }
        sLoadedLibraries.add(shortName);
        return true;
    }
}
