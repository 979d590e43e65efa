// Stand-in for React Native (com.facebook.react): the RN engine (JS runtime and native bridge,
// libreactnativejni/libjsc) cannot run on the JVM. This is the called part of its Java API over a
// small stand-in JS runtime (see CatalystInstanceImpl).
package com.facebook.react.bridge;

public abstract class JSBundleLoader {

    public static JSBundleLoader createFileLoader(final String fileName) {
        return createFileLoader(fileName, fileName, false);
    }

    public static JSBundleLoader createFileLoader(final String fileName, final String assetUrl, final boolean loadSynchronously) {
        return new JSBundleLoader() {
            @Override
            public String loadScript(CatalystInstanceImpl instance) {
                instance.loadScriptFromFile(fileName, assetUrl, loadSynchronously);
                return fileName;
            }
        };
    }

    /** A bundle that the dev support downloaded from the packager into cachedFileLocation. */
    public static JSBundleLoader createCachedBundleFromNetworkLoader(final String sourceURL, final String cachedFileLocation) {
        return new JSBundleLoader() {
            @Override
            public String loadScript(CatalystInstanceImpl instance) {
                instance.loadScriptFromFile(cachedFileLocation, sourceURL, false);
                return sourceURL;
            }
        };
    }

    public abstract String loadScript(CatalystInstanceImpl instance);
}
