/*
 * Subclasses FileProvider with no added behaviour, giving a separately declarable provider class.
 */
package com.android.gmacs.fileprovider;

import androidx.core.content.FileProvider;

public class WChatFileProvider extends FileProvider {
}
