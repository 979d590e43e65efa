/*
 * Plain holder for a preview request: a start index, a count and the image URLs, all set once in
 * the constructor.
 */
package com.android.gmacs.album.presenter;

public class AlbumPreviewParam {

    int index;

    int count;

    String[] imageUrls;

    public AlbumPreviewParam(int index, int count, String[] imageUrls) {
        this.index = index;
        this.count = count;
        this.imageUrls = imageUrls;
    }


}
