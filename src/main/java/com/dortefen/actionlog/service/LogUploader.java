package com.dortefen.actionlog.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.dortefen.actionlog.client.ActionLogConstant;
import com.dortefen.actionlog.utils.ActionLogSetting;
import com.dortefen.actionlog.utils.AppNameUtils;
import com.dortefen.actionlog.utils.DeviceInfo;
import com.dortefen.actionlog.utils.FileUtils;
import com.dortefen.actionlog.utils.LogPrinter;
import com.dortefen.actionlog.utils.LogTags;
import com.dortefen.actionlog.utils.StringUtils;
import com.dortefen.actionlog.utils.UuidHelper;
import com.dortefen.actionlog.utils.ZipUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Zips the trace directory and uploads it. The send listener is static, so the last setListener
 * call wins.
 */
public class LogUploader {

	/**
	 * Built lazily and without synchronization.
	 */
	private static HashMap<String, Integer> packageFlags = null;
	
	private static LogSendListener listener = null;
	
	private static final String logTag = LogTags.getTag(LogUploader.class); 

	/**
	 * Each package maps to a distinct power of two so flags can be OR-ed without overlap. With the
	 * first and third packages installed, the value is 1 | 4 = 5.
	 */
	private static HashMap<String, Integer> getPackageFlags() {
		if (packageFlags == null) {
			packageFlags = new HashMap<String, Integer>();
			packageFlags.put("com.ganji.android", new Integer(1));
			packageFlags.put("com.taobao.taobao", new Integer(2));
			packageFlags.put("com.alipay.android.app", new Integer(4));
			packageFlags.put("com.dianping.v1", new Integer(8));
			packageFlags.put("com.quanleimu.activity", new Integer(16));
			packageFlags.put("com.Qunar", new Integer(32));
		}
		return packageFlags;
	}

	public static String uploadBytes(Context context, byte[] logBytes) throws UnsupportedEncodingException, JSONException
	{
		String postUrl = ActionLogConstant.LogFilePaths.zipFilePath;

		String urlString = ActionLogConstant.IS_RELEASE_PACKGAGE ? System.getProperty("jiuyetong.actionlog", "https://app.demo.example") + "/api/log/api/log/realtimeaction"
				: System.getProperty("jiuyetong.actionlog", "https://appsandbox.demo.example") + "/api/log/api/log/realtimeaction";

		Map<String, String> map = buildCommonParams(context, urlString);

		String resultCode = ActionLogSetting.getINetWork().uploadBytesSync(urlString, null, map, "logfile", postUrl, logBytes);

		// "0" and "1" are returned as they are. Any other response is parsed as JSON, and text
		// that is not JSON throws JSONException.
		if ("0".equals(resultCode) || "1".equals(resultCode)) {
			return resultCode;
		}

		return parseResult(resultCode);
	}

	/**
	 * Returns "" for a null or empty input and for JSON without "result". Malformed JSON throws.
	 */
	public static String parseResult(String result) throws JSONException
	{
		String msg = "";
		if (!TextUtils.isEmpty(result)) {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.has("result")) {
				msg = jsonObject.optString("result");
			}
		}
		return msg;
	}
	
	/**
	 * Only some values are URL-encoded here; the rest go in as they come.
	 */
	private static Map<String, String> buildCommonParams(Context context, String remotePostUrl)
			throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<String, String>();

		String androidVersion = StringUtils.nullToEmpty(Build.VERSION.RELEASE);
		String productId = ActionLogSetting.getProductId();
		String versionCode = StringUtils.nullToEmpty(ActionLogSetting.getHeaderInfo().getVersionCodeStr(context));
		String channel = ActionLogSetting.getHeaderInfo().getChannelId(context);
		String clientName = "demo";
		String imei = ActionLogSetting.getHeaderInfo().getImei(context);
		String cityId = ActionLogSetting.getHeaderInfo().getCityId(context);
		String cityName = ActionLogSetting.getHeaderInfo().getCityName(context);
		String brand = Build.BRAND;
		String device = StringUtils.nullToEmpty(Build.MODEL);
		String os = "android";
		String appName = URLEncoder.encode(StringUtils.nullToEmpty(AppNameUtils.getAppName(context)), "utf-8");
		String longitude = ActionLogSetting.getHeaderInfo().getLon(context);
		String latitude = ActionLogSetting.getHeaderInfo().getLat(context);
		String uuid = StringUtils.nullToEmpty(UuidHelper.getUuid());

		String userId = ActionLogSetting.getHeaderInfo().getUserid(context);
		String locationType = ActionLogSetting.getHeaderInfo().getLocationType(context);
		
		String packageList = getInstalledPackageList(context);

		String dimension = DeviceInfo.getScreenSize(context);

		String macAddress = DeviceInfo.getMacAddress(context);

		map.put("r", dimension);
		map.put("f", URLEncoder.encode(clientName, "utf-8"));
		map.put("i", imei);
		map.put("p", productId);
		map.put("c", channel);
		map.put("u", URLEncoder.encode(device, "utf-8"));
		map.put("v", versionCode);
		map.put("o", URLEncoder.encode(os, "utf-8"));
		map.put("ov", URLEncoder.encode(androidVersion, "utf-8"));
		map.put("a", appName);
		map.put("ut", ActionLogConstant.LogFilePaths.timeFormat.format(System.currentTimeMillis()));
		map.put("uid", userId);

		map.put("lat", latitude);
		map.put("lon", longitude);
		map.put("ltext",  ActionLogSetting.getHeaderInfo().getLocationText(context));

		map.put("pid", "");
		map.put("cid", cityId);
		map.put("cityname", cityName);
		map.put("brand", brand);
		map.put("ak47", packageList);
		map.put("m", macAddress);
		map.put("uuid", uuid);
		map.put("locationtype",locationType);
		
		// Added last, so the common header overrides any key set above.
		Map<String, String> commonHeader = ActionLogSetting.getHeaderInfo().getCommonHeader(context, remotePostUrl);
		if (commonHeader != null) {
			map.putAll(commonHeader);
		}
		return map;
	}

	/**
	 * Returns the decimal OR of the flags for installed packages, or "0" when none is installed.
	 */
	private static String getInstalledPackageList(Context context) {
		HashMap<String, Integer> flags = getPackageFlags();
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		Iterator<PackageInfo> it = packages.iterator();
		int appFlag = 0;
		while (it.hasNext()) {
			PackageInfo p = it.next();
			if (p != null && flags.containsKey(p.packageName)) {
				appFlag |= flags.get(p.packageName).intValue();
			}
		}
		return String.valueOf(appFlag);
	}

	/**
	 * Does nothing for a null context. The service is addressed by class name, and start failures
	 * are discarded.
	 */
	public static void startSendProcess(Context context) {
		if (context == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setClassName(context.getPackageName(), "com.dortefen.actionlog.service.ActionLogService");
		intent.putExtra("action_name", "actionlog_send_process");
		try {
			context.startService(intent);
		} catch (SecurityException ex) {
		} catch (Exception e) {
		}
	}

	/**
	 * A missing file is never full. A size equal to the limit counts as full.
	 */
	public static boolean isLogFileFull() {
		File file = new File(ActionLogConstant.LogFilePaths.logFilePath);
		if (file.exists()) {
			if (file.length() < ActionLogSetting.getLimitLogSize()) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Only "0" counts as success, and "1" is treated as failure. Success deletes the zip and the
	 * whole trace directory. Failure deletes only the zip, so the trace files are zipped again
	 * with newer logs on the next send.
	 */
	private void handleSendResult(String resultCode){
		boolean hasSend = false;
		
		if ("0".equals(resultCode)) {
			LogPrinter.debug("debug_actionlog", "send successful");
			hasSend = true;
			boolean delete = FileUtils.deleteFileOrDirectory(ActionLogConstant.LogFilePaths.zipFilePath);
			LogPrinter.debug("debug_actionlog", "send success zipfile delete:" + delete);

			boolean fileDelete = FileUtils.deleteFileOrDirectory(ActionLogConstant.LogFilePaths.traceDirPath);
			LogPrinter.debug("debug_actionlog", "fileDelete delete:" + fileDelete);
		} else {
			LogPrinter.debug("debug_actionlog", "send failed");
			boolean delete = FileUtils.deleteFileOrDirectory(ActionLogConstant.LogFilePaths.zipFilePath);
			LogPrinter.debug("debug_actionlog", "send failed zipfile delete:" + delete);
			ActionLogSetting.getSharePreferences().saveActionLogHasLog(true);
		}
		if (listener != null) listener.onSend(hasSend);
	}
	
	private String uploadLogFile(Context context) throws UnsupportedEncodingException, JSONException {
		// 注意此次的资源文件路径为压缩后的zip包

		String postUrl = ActionLogConstant.LogFilePaths.zipFilePath;

		String urlString;

		// With immediate report on, logs go to the sandbox host; otherwise they go to production.
		if (ActionLogSetting.getEnableImmediateReport()) {
			urlString = System.getProperty("jiuyetong.actionlog", "https://appsandbox.demo.example") + "/api/log/api/log/trackaction";
		} else {
			urlString = System.getProperty("jiuyetong.actionlog", "https://app.demo.example") + "/api/log/api/log/trackaction";
		}

		Map<String, String> map = buildCommonParams(context, urlString);

		String resultCode = ActionLogSetting.getINetWork().uploadFileSync(urlString, null, map, "logfile", postUrl, new File(postUrl));

		if ("0".equals(resultCode) || "1".equals(resultCode)) {
			return resultCode;
		}

		return parseResult(resultCode);
	}

	public void setListener(LogSendListener listener) {
		LogUploader.listener = listener;
	}

	/**
	 * Returns the server result, "" when nothing was sent, or exception text when the upload
	 * threw.
	 */
	public String sendNewLogs(Context context) {
		LogPrinter.debug("debug_actionlog", "**sendNewLogMessage");
		File traceDir = new File(ActionLogConstant.LogFilePaths.traceDirPath);
		if (!traceDir.exists()) {
			traceDir.mkdirs();
		}
		File currentLog = new File(ActionLogConstant.LogFilePaths.logFilePath);
		if (!currentLog.exists()) {
			if (listener != null) {
				listener.onNoContent();
			}
			return "";
		}
		// Cleared before the rename, so any log written after this point sets the flag again and
		// re-arms the alarm.
		ActionLogSetting.getSharePreferences().saveActionLogHasLog(false);
		// Moving the live file aside lets new writes start a fresh file. Traces left over from
		// failed sends stay in the directory and are zipped together with this one. The result of
		// renameTo is not checked.
		currentLog.renameTo(new File(ActionLogConstant.LogFilePaths.traceDirPath + File.separator
				+ System.currentTimeMillis() + ".txt"));
		File zipfile = new File(ActionLogConstant.LogFilePaths.zipFilePath);
		// A stale zip is removed so the archive holds only the current trace directory.
		if (zipfile.exists()) {
			FileUtils.deleteFileOrDirectory(ActionLogConstant.LogFilePaths.zipFilePath);
		}
		try {
			ZipUtils.zip(ActionLogConstant.LogFilePaths.traceDirPath + File.separator,
					ActionLogConstant.LogFilePaths.zipFilePath);
		} catch (Exception e) {
			LogPrinter.error("debug_actionlog", e.getMessage(), e);
			// Restores the flag so the logs are retried. The trace files are kept.
			ActionLogSetting.getSharePreferences().saveActionLogHasLog(true);
			
			if (listener != null) {
				listener.onSend(false);
			}
			return "";
		}

		try {
			String msg = uploadLogFile(context);
			if (msg == null) msg = "";
			LogPrinter.debug(logTag, "LogSendCounting 发送日志到服务器 result=" + msg);
			handleSendResult(msg);
			return msg;
		} catch (Exception e) {
			LogPrinter.error("debug_actionlog", e.getMessage(), e);
			handleSendResult("");
			return e.toString();
		}
	}

	public interface LogSendListener {
		
		void onSend(boolean hasSend);
		
		void onNoContent();
		
	}
}
