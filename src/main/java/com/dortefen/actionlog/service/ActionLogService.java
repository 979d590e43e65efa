package com.dortefen.actionlog.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.dortefen.actionlog.client.ActionLogConstant;
import com.dortefen.actionlog.dump.DumpLogViewer;
import com.dortefen.actionlog.dump.TrackUrlParser;
import com.dortefen.actionlog.ipc.IActionLogBinder;
import com.dortefen.actionlog.utils.ActionLogSetting;
import com.dortefen.actionlog.utils.FileUtils;
import com.dortefen.actionlog.utils.LogPrinter;
import com.dortefen.actionlog.utils.LogTags;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * 日志收集的服务类
 */
public class ActionLogService extends ThreadedIntentService {

	private final IActionLogBinder.Stub binder = new IActionLogBinder.Stub() {

		@Override
		public void postIntent(Intent intent) {
			Handler handler = getHandler();
			if (handler == null) {
				return;
			}
			Message msg = handler.obtainMessage();
			msg.obj = intent;
			handler.sendMessage(msg);
		}
	};

	private static final String logTag = LogTags.getTag(ActionLogService.class);

	public ActionLogService() {
		super("ActionLogService");
	}

	public static String formatLogFromMap(Context context, HashMap<String, String> map) {
		String imei = ActionLogSetting.getHeaderInfo().getImei(context);
		String cate = map.get("actionlog_cate");
		String userid = ActionLogSetting.getHeaderInfo().getUserid(context);
		String address = map.get("actionlog_address");
		String pagetype = map.get("actionlog_pagetype");
		String request = map.get("actionlog_request");
		String trackurl = map.get("actionlog_trackurl");
		String operate = map.get("actionlog_operate");
		String backup = map.get("actionlog_backup");
		String tag = map.get("actionlog_tag");

		String productId = "2,6_all";
		String platformType = "demoIPv4ht";
		String protocolVer = "v1.0.1";

		StringBuffer logBuffer = new StringBuffer();

		String time = map.get("actionlog_");

		if (TextUtils.isEmpty(time)) {
			time = String.valueOf(System.currentTimeMillis());
			time = valueOrDash(time);
		}
		logBuffer.append(valueOrDash(imei)).append("\u0001").append(valueOrDash(userid))
				.append("\u0001").append(platformType).append("\u0001")
				.append(productId).append("\u0001").append(protocolVer)
				.append("\u0001").append(time).append("\u0001")
				.append(valueOrDash(cate)).append("\u0001").append(valueOrDash(address))
				.append("\u0001").append(valueOrDash(backup)).append("\u0001")
				.append(valueOrDash(pagetype)).append("\u0001").append(valueOrDash(request))
				.append("\u0001").append(valueOrDash(trackurl)).append("\u0001")
				.append("-").append("\u0001").append(valueOrDash(operate));
		return logBuffer.toString();

	}

	private static String valueOrDash(String value) {
		return TextUtils.isEmpty(value) ? "-" : value;
	}

	private Handler mainHandler = null;

	private TrackUrlParser dumpHelper;

	private void writeLogBundle(Bundle bundle) {
		String imei = ActionLogSetting.getHeaderInfo().getImei(this);
		String cate = bundle.getString("actionlog_cate");
		String userid = ActionLogSetting.getHeaderInfo().getUserid(this);
		String address = bundle.getString("actionlog_address");
		String pagetype = bundle.getString("actionlog_pagetype");
		String request = bundle.getString("actionlog_request");
		String trackurl = bundle.getString("actionlog_trackurl");
		String operate = bundle.getString("actionlog_operate");
		String backup = bundle.getString("actionlog_backup");
		String tag = bundle.getString("actionlog_tag");

		String productId = "2,6_all";
		String platformType = "demoIPv4ht";
		String protocolVer = "v1.0.1";

		StringBuffer logBuffer = new StringBuffer();

		String time = bundle.getString("actionlog_");

		if (TextUtils.isEmpty(time)) {
			time = String.valueOf(System.currentTimeMillis());
			time = valueOrDash(time);
		}
		logBuffer.append(valueOrDash(imei)).append("\u0001").append(valueOrDash(userid))
				.append("\u0001").append(platformType).append("\u0001")
				.append(productId).append("\u0001").append(protocolVer)
				.append("\u0001").append(time).append("\u0001")
				.append(valueOrDash(cate)).append("\u0001").append(valueOrDash(address))
				.append("\u0001").append(valueOrDash(backup)).append("\u0001")
				.append(valueOrDash(pagetype)).append("\u0001").append(valueOrDash(request))
				.append("\u0001").append(valueOrDash(trackurl)).append("\u0001")
				.append("-").append("\u0001").append(valueOrDash(operate));

		String log = logBuffer.toString();
		log = log.trim();

		if (ActionLogConstant.IS_RELEASE_PACKGAGE) {
			LogPrinter.debug("new_actionlog", log);
		} else {
			if (!TextUtils.isEmpty(tag)) {
				LogPrinter.debug("new_actionlog" + tag, log);
			} else {
				LogPrinter.debug("new_actionlog", log);
			}
		}

		writeLogToFile(log);
		if (!ActionLogSetting.getSharePreferences().getActionLogHasLog()) {
			ActionLogSetting.getSharePreferences().saveActionLogHasLog(true);
			LogPrinter.debug(logTag, "LogSendCounting 埋点日志写到本地后，如果之前本地没有日志，则启动两分钟定时器");
			ActionLogObservService.startSingleObserv(getBaseContext());
		}
		if (LogUploader.isLogFileFull() || ActionLogSetting.getEnableImmediateReport()) {
			sendLogToServer();
		}
		if (ActionLogSetting.getDumpActionLog()) {
			if (mainHandler == null) {
				mainHandler = new Handler(Looper.getMainLooper());
			}
			if (dumpHelper == null) {
				dumpHelper = new TrackUrlParser();
			}

			dumpHelper.parse(trackurl);
			final String dumpLine;
			if ((TextUtils.isEmpty(DumpLogViewer.getInstance(getBaseContext()).getPageTypeFilter())
					|| DumpLogViewer.getInstance(getBaseContext()).getPageTypeFilter().equals(pagetype))
					&& (TextUtils.isEmpty(DumpLogViewer.getInstance(getBaseContext()).getKeyFilter())
					|| dumpHelper.key.equals(DumpLogViewer.getInstance(getBaseContext()).getKeyFilter()))) {
				SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss:SSS");
				StringBuffer buffer = new StringBuffer();

				String time1 = "time:" + format.format(new Date());
				if (!TextUtils.isEmpty(tag)) {
					buffer.append(tag).append("\u0001");
				}
				buffer.append(time1).append(backup).append("\u0001").append(valueOrDash(request))
						.append("\u0001").append(dumpHelper.toDumpString()).append(valueOrDash(operate));

				dumpLine = buffer.toString();
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						DumpLogViewer.show(getBaseContext(), dumpLine);
					}
				});
			}
			
			try {
				FileUtils.writeFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/demo/dumplog.txt", log + "\r\n");
			} catch (IOException e) {
			}
		}
	}

	private void sendLogToServer() {
		String result = new LogUploader().sendNewLogs(getApplicationContext());
		if (ActionLogSetting.getDumpActionLog() && !TextUtils.isEmpty(result)) {
			if (mainHandler == null) {
				mainHandler = new Handler(Looper.getMainLooper());
			}
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					DumpLogViewer.show(getBaseContext(), "LogSendCounting 发送日志到服务器 result=" + result);
				}
			});
		}
	}

	private void writeLogToFile(String log) {
		if (!TextUtils.isEmpty(log)) {
			try {
				String encodedLog = URLEncoder.encode(log, "utf-8");
				StringBuffer sb = new StringBuffer();
				sb.append(encodedLog).append("\r\n");
				FileUtils.writeFile(ActionLogConstant.LogFilePaths.logFilePath, sb.toString());
				LogPrinter.debug(logTag, "LogSendCounting 日志写到本地文件成功");
			} catch (IOException e) {
				LogPrinter.debug(logTag, "LogSendCounting 日志写到本地文件失败|exception=" + e.toString());
				LogPrinter.error("ActionLogService", e.getMessage(), e);
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			String actionName = intent.getStringExtra("action_name");
			if ("actionlog_write_bundle".equalsIgnoreCase(actionName)) {
				Bundle bundle = intent.getBundleExtra("bundle_content");
				LogPrinter.debug(logTag, "LogSendCounting ActionLogService启动并把日志写到本地文件");
				writeLogBundle(bundle);
			} else if ("actionlog_send_process".equalsIgnoreCase(actionName)) {
				LogPrinter.debug(logTag, "LogSendCounting ActionLogService启动并发送日志到服务器");
				sendLogToServer();
			}
		} catch (Exception ex) {
			LogPrinter.debug("ActionLogService", "onHandleIntent" + ex.getMessage(), ex);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		try {
			super.onStart(intent, startId);
		} catch (Exception e) {
			LogPrinter.error("TAG", "", e);
		}
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
