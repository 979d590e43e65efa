/*
 * Declares an empty class; unlike the service path holder, it defines no constants.
 */
package com.valmevio.imagepickerapi.routerpath;

public class ImagePickerFragmentPath {
}
