/*
 * Exposes named shared-preference stores to other components through a ContentProvider that
 * carries every argument in the URI path, not in selection or ContentValues. The static build
 * methods encode a store name, mode, key, default value and value as six path segments under the
 * magic prefix, and parseUri turns an incoming URI back into an SPInfo. query, update and delete
 * each parse the URI, then fetch or create the SPRequest for that store name through getRequest,
 * then call get, put or delete on it. AUTHORITY is static and set only in onCreate, so the build
 * methods give a usable URI only after the provider has been created in this process.
 */
package com.dortefen.rx.storage;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.dortefen.rx.storage.module.sp.SPRequest;
import com.dortefen.rx.storage.module.sp.SPRequestManager;

import java.util.List;

public class StorageProvider extends ContentProvider {

    private final static String MAGIC = "magic";
    public final static String KEY = "KEY";
    public final static String VALUE = "VALUE";
    public final static String SPNAME = "SPNAME";
    /**
     * Column order of the single row that query returns: key, stored value, then store name.
     */
    private final static String[] COLUMN = new String[]{KEY, VALUE, SPNAME};
    private static String AUTHORITY;

    /**
     * Positions in the URI path: segment 0 must equal MAGIC, then store name, mode, key, default
     * value and value, in the same order buildWBaseUri writes them.
     */
    private static final int INDEX_MAGIC = 0;
    private static final int INDEX_SPNAME = 1;
    private static final int INDEX_MODE = 2;
    private static final int INDEX_KEY = 3;
    private static final int INDEX_DEFAULT_VALUE = 4;
    private static final int INDEX_VALUE = 5;

    /**
     * Every segment except mode goes through encodeSegment, so null stays distinct from a real
     * string and a slash inside a value cannot split a segment.
     */
    private static Uri buildWBaseUri(String spName, int mode, String key, String defaultValue, String value) {
        String uriString = ContentResolver.SCHEME_CONTENT
                + "://"
                + AUTHORITY
                + "/"
                + MAGIC
                + "/"
                + encodeSegment(spName)
                + "/"
                + mode
                + "/"
                + encodeSegment(key)
                + "/"
                + encodeSegment(defaultValue)
                + "/"
                + encodeSegment(value);
        return Uri.parse(uriString);
    }

    /**
     * Prefixes a tag so null can travel in a path: null becomes "n", and anything else becomes "v"
     * plus its URI-encoded form, so "a/b" turns into "va%2Fb".
     */
    private static String encodeSegment(String s) {
        return s == null ? "n" : "v" + Uri.encode(s);
    }

    /**
     * Uri.getPathSegments has already percent-decoded the segment, so only the tag is stripped:
     * "va/b" gives "a/b", while "n" or any segment not starting with "v" gives null.
     */
    private static String decodeSegment(String s) {
        return s.startsWith("v") ? s.substring(1) : null;
    }

    /**
     * The value slot holds the placeholder "empty", because query reads only the key and default
     * value.
     */
    public static Uri buildQueryUri(String spName, int mode, String key, String defaultValue) {
        return buildWBaseUri(spName, mode, key, defaultValue, "empty");
    }

    /**
     * The default-value slot holds the placeholder "empty"; update passes the value segment to
     * SPRequest.put.
     */
    public static Uri buildInsertUri(String spName, int mode, String key, String value) {
        return buildWBaseUri(spName, mode, key, "empty", value);
    }

    /**
     * delete uses only name, mode and key, so both value slots hold the "empty" placeholder.
     */
    public static Uri buildDeleteUri(String spName, int mode, String key) {
        return buildWBaseUri(spName, mode, key, "empty", "empty");
    }

    @Override
    public boolean onCreate() {
        // The authority is built from the host package name, so each app that includes this
        // provider gets its own; it is static so the static URI builders can read it.
        AUTHORITY = getContext().getPackageName() + ".rx.storage.sharedpreference";
        return false;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null result means the first path segment was not the magic prefix.
        SPInfo spInfo = parseUri(uri);
        if (spInfo == null || getContext() == null) {
            return null;
        }
        SPRequest spRequest = getRequest(spInfo.spName, spInfo.mode);
        if (spRequest == null) {
            return null;
        }
        String valueString = spRequest.get(spInfo.key, spInfo.defaultValue);
        // The value is returned in a one-row cursor under the VALUE column, with the key and store
        // name echoed back from the URI.
        MatrixCursor cursor = new MatrixCursor(COLUMN);
        cursor.addRow(new String[]{spInfo.key, valueString, spInfo.spName});
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SPInfo spInfo = parseUri(uri);
        if (spInfo == null || getContext() == null) {
            return 0;
        }
        SPRequest spRequest = getRequest(spInfo.spName, spInfo.mode);
        if (spRequest == null) {
            return 0;
        }
        // Reports one affected row when SPRequest.delete succeeds, otherwise zero.
        return spRequest.delete(spInfo.key) ? 1 : 0;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts are ignored here; update writes instead, taking the value from the URI rather
        // than from ContentValues.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SPInfo spInfo = parseUri(uri);
        if (spInfo == null || getContext() == null) {
            return 0;
        }
        SPRequest spRequest = getRequest(spInfo.spName, spInfo.mode);
        if (spRequest == null) {
            return 0;
        }
        return spRequest.put(spInfo.key, spInfo.value) ? 1 : 0;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Segments past the end of the path fall back to defaults: empty strings for text and mode 1,
     * so a path of just /magic/vprefs yields name "prefs", mode 1 and an empty key, default value
     * and value. A non-numeric mode segment makes Integer.parseInt throw NumberFormatException out
     * of the calling provider method.
     */
    private SPInfo parseUri(Uri uri) {
        List<String> paths = uri.getPathSegments();
        String magic = paths.get(INDEX_MAGIC);
        if (MAGIC.equals(magic)) {
            SPInfo spInfo = new SPInfo();
            spInfo.spName = paths.size() > 1 ? decodeSegment(paths.get(INDEX_SPNAME)) : "";
            spInfo.mode = paths.size() > 2 ? Integer.parseInt(paths.get(INDEX_MODE)) : 1;
            spInfo.key = paths.size() > 3 ? decodeSegment(paths.get(INDEX_KEY)) : "";
            spInfo.value = paths.size() > 5 ? decodeSegment(paths.get(INDEX_VALUE)) : "";
            spInfo.defaultValue = paths.size() > 4 ? decodeSegment(paths.get(INDEX_DEFAULT_VALUE)) : "";
            return spInfo;
        }
        return null;
    }

    /**
     * get SPRequest object by name, creating and caching one if absent
     *
     * @param spname sharedPreferences name
     * @return SPRequest object
     */
    @Nullable
    private SPRequest getRequest(String spname, int mode) {
        // The cache is keyed by name only, so requests for the same name with different modes
        // share whichever SPRequest was cached first.
        SPRequest spRequest = SPRequestManager.getInstance().getRequest(spname);
        if (spRequest == null && getContext() != null) {
            spRequest = new SPRequest(getContext(), spname, mode);
            SPRequestManager.getInstance().catchRequest(spname, spRequest);
        }
        return spRequest;
    }


    /**
     * Holds the fields decoded by parseUri; as an inner class, each instance keeps a reference to
     * the provider.
     */
    class SPInfo {

        String spName;

        String key;

        String value;

        String defaultValue;

        int mode;

    }

}
