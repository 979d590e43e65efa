package com.android.gmacs.album;

/**
 * Message kinds that the album screens show.
 */
public class AlbumConstant {
    /**
     * Shown in a talk's album (pictures and videos).
     */
    public static final String[] ALBUM_MSG_TYPES = {"image", "video"};
    /**
     * Paged through in the full-screen viewer.
     */
    public static final String[] MEDIA_SHOW_TYPES = {"image", "video"};
}
