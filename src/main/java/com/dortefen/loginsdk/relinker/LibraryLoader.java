package com.dortefen.loginsdk.relinker;

import android.content.Context;

import java.io.File;

/**
 * Loads a native library of the SDK: from the system path first, then from the app's native
 * library folder (lib<name>.so). Throws UnsatisfiedLinkError when neither has it.
 */
public class LibraryLoader {

    public static void loadLibrary(Context context, String name, String version) {
        try {
            System.loadLibrary(name);
            return;
        } catch (UnsatisfiedLinkError e) {
            if (context == null || context.getApplicationInfo() == null || context.getApplicationInfo().nativeLibraryDir == null) {
                throw e;
            }
            File lib = new File(context.getApplicationInfo().nativeLibraryDir, System.mapLibraryName(name));
            if (!lib.exists()) {
                throw new UnsatisfiedLinkError("no " + name + " (" + version + ") in " + lib.getParent());
            }
            System.load(lib.getAbsolutePath());
        }
    }
}
