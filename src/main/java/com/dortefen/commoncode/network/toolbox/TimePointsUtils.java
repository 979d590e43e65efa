/*
 * Writes timing checkpoints to the debug log under the time_points tag, but only after
 * setTest(true) has enabled it.
 */
package com.dortefen.commoncode.network.toolbox;

import android.util.Log;

/**
 * 时间点工具类
 */
public class TimePointsUtils {
	
	private static final String TAG = "time_points";
	private static boolean enabled = false;
	
	public static void setTest(boolean isTest){
		enabled = isTest;
	}
	
	public static void beginTimePoints(String page, long timespan){
		if(enabled){
			
			// Line format is page|timespan|begin|current epoch millis; endTimePoints puts its
			// message where begin is.
			Log.d(TAG, page + "|" + timespan + "|begin|"+ System.currentTimeMillis());
		}
	}
	
	public static void endTimePoints(String page, long timespan, String message){
		if(enabled){
			Log.d(TAG, page + "|" + timespan + "|"+message+"|"+ System.currentTimeMillis());
		}
	}
}
