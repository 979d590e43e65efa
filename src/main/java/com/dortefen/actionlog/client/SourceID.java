/*
 * Tracks where each page was reached from by pairing its own generated GTID and CLICKID with the
 * parent IDs PGTID and PCLICKID. A page calls dealOnCreate, dealOnPause, dealOnResume and
 * dealOnSaveInstanceState from its lifecycle. The latest IDs are written to preferences, so the
 * next page created reads them as its parents unless its saved Bundle already holds them. Pages
 * register a listener keyed by their context and held weakly, and actionLog or actionLogMap copy
 * that page's four IDs into an outgoing record.
 */
package com.dortefen.actionlog.client;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dortefen.actionlog.utils.ActionLogSetting;
import com.dortefen.actionlog.utils.IdGenerator;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录页面来源ID(GTID/CLICKID及其上级PGTID/PCLICKID)
 */
public class SourceID {

	private static final String CLICKID_KEY = "CLICKID";
	private static final String PCLICKID_KEY = "PCLICKID";
	private static final String GTID_KEY = "GTID";
	private static final String PGTID_KEY = "PGTID";
	private static final String NOTIFY_VALUE = "notify";

	private boolean mIsPause = false;
	private String mPgTID;
	private String mGTID;
	private String mClickID;
	private String mPClickID;

	/**
	 * Keyed by context.toString(); weak references let a page be collected while still registered,
	 * after which lookups simply find nothing.
	 */
	static HashMap<String, WeakReference<OnGetSourceIDLinstener>> sSourceIdMaps;

	public SourceID() {
	}

	public interface OnGetSourceIDLinstener{
		SourceID getSourceId();
	}

	public String getPgTID() {
		return mPgTID;
	}

	public String getPClickID() {
		return mPClickID;
	}

	public String getGTID() {
		return mGTID;
	}

	public String getClickID() {
		return mClickID;
	}

	/**
	 * Any missing piece, from the map to the listener's SourceID, makes this a no-op that leaves
	 * json unchanged.
	 */
	public static void actionLog(Context context, JSONObject json) {
		if (context == null || json == null) {
			return;
		}
		if (sSourceIdMaps == null) {
			return;
		}
		try {
			WeakReference<OnGetSourceIDLinstener> wr = sSourceIdMaps.get(key(context));
			if (wr == null) {
				return;
			}
			OnGetSourceIDLinstener listener = wr.get();
			if (listener == null) {
				return;
			}
			SourceID sourceID = listener.getSourceId();
			if (sourceID == null) {
				return;
			}
			json.put(PGTID_KEY, sourceID.getPgTID());
			json.put(PCLICKID_KEY, sourceID.getPClickID());
			json.put(GTID_KEY, sourceID.getGTID());
			json.put(CLICKID_KEY, sourceID.getClickID());
		} catch (JSONException e) {
			Log.e("ActionLogUtils Error", "parse to json error");
		}
	}
	
	public static void actionLogMap(Context context, HashMap<String, Object> map) {
		if (context == null || map == null) {
			return;
		}
		if (sSourceIdMaps == null) {
			return;
		}
		WeakReference<OnGetSourceIDLinstener> wr = sSourceIdMaps.get(key(context));
		if (wr == null) {
			return;
		}
		OnGetSourceIDLinstener listener = wr.get();
		if (listener == null) {
			return;
		}
		SourceID sourceID = listener.getSourceId();
		if (sourceID == null) {
			return;
		}
		map.put(PGTID_KEY, sourceID.getPgTID());
		map.put(PCLICKID_KEY, sourceID.getPClickID());
		map.put(GTID_KEY, sourceID.getGTID());
		map.put(CLICKID_KEY, sourceID.getClickID());
	}

	public void dealOnCreate(Bundle input) {
		// Parents come from the restored Bundle first, otherwise from the IDs the previous page
		// left in preferences.
		mPgTID = this.getPGTIDFromSP(input);
		mPClickID = this.getPCLICKIDFromSP(input);
		// Fresh IDs are saved at once, so a page opened from here sees them as its parents.
		mGTID = IdGenerator.next();
		mClickID = IdGenerator.next();
		this.saveGTID(mGTID);
		this.saveCLICKID(mClickID);
	}

	public void dealOnPause() {
		mIsPause = true;
	}

	public void dealOnResume() {
		// Only a resume after a pause gets a new CLICKID; GTID is kept but saved again, so
		// preferences point back at this page.
		if (this.mIsPause) {
			mClickID = IdGenerator.next();
			this.saveCLICKID(mClickID);
			this.saveGTID(mGTID);
			this.mIsPause = false;
		}
	}

	public void dealOnSaveInstanceState(Bundle out) {
		this.savePGTID(out, mPgTID);
		this.savePCLICKID(out, mPClickID);
	}

	/**
	 * A null listener is ignored; context must be non-null because key() calls toString() on it,
	 * and a second registration under the same key replaces the first.
	 */
	public static void setListener(Context context, OnGetSourceIDLinstener listener) {
		if (listener == null) {
			return;
		}
		if (sSourceIdMaps == null) {
			sSourceIdMaps = new HashMap<String, WeakReference<OnGetSourceIDLinstener>>();
		}
		WeakReference<OnGetSourceIDLinstener> wr = new WeakReference<OnGetSourceIDLinstener>(listener);
		sSourceIdMaps.put(key(context), wr);
	}

	private static String key(Object o) {
		return o.toString();
	}

	private String getGTIDFromSP() {
		return ActionLogSetting.getSharePreferences().getGtid();
	}

	private String getPGTIDFromSP(Bundle input) {
		String val = null;
		if (input != null) {
			val = input.getString(PGTID_KEY);
		}
		if (val == null) {
			val = this.getGTIDFromSP();
		}
		return val;
	}

	private String getPCLICKIDFromSP(Bundle input) {
		String val = null;
		if (input != null) {
			val = input.getString(PCLICKID_KEY);
		}
		if (val == null) {
			val = this.getCLICKID();
		}
		return val;
	}

	/**
	 * Null is stored as an empty string.
	 */
	private void saveGTID(String gtid) {
		ActionLogSetting.getSharePreferences().saveGtId(gtid != null ? gtid : "");
	}

	private String getCLICKID() {
		return ActionLogSetting.getSharePreferences().getClickId();
	}

	private void saveCLICKID(String clickid) {
		ActionLogSetting.getSharePreferences().saveClickId(clickid != null ? clickid : "");
	}

	private void savePGTID(Bundle out, String id) {
		if (out != null) {
			out.putString(PGTID_KEY, id);
		}
	}

	private void savePCLICKID(Bundle out, String id) {
		if (out != null) {
			out.putString(PCLICKID_KEY, id);
		}
	}

	/**
	 * Marks the next page's parents as "notify" by overwriting both saved IDs.
	 */
	public static void dealFromNotify() {
		ActionLogSetting.getSharePreferences().saveGtId(NOTIFY_VALUE);
		ActionLogSetting.getSharePreferences().saveClickId(NOTIFY_VALUE);
	}

	/**
	 * Clears both saved IDs to empty strings and drops the listener map, so the first page
	 * afterwards starts from empty saved IDs.
	 */
	public static void dealExitApp() {
		ActionLogSetting.getSharePreferences().saveGtId("");
		ActionLogSetting.getSharePreferences().saveClickId("");
		if (sSourceIdMaps != null) {
			sSourceIdMaps.clear();
			sSourceIdMaps = null;
		}
	}

}
