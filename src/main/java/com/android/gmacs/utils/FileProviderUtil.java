package com.android.gmacs.utils;

import android.content.Context;

/**
 * Builds the FileProvider authority by appending a fixed suffix to the app's package name.
 */
public class FileProviderUtil {

    public static String getFileProviderAuthority(Context context) {
        return context.getPackageName() + ".WChatFileProvider";
    }

}
