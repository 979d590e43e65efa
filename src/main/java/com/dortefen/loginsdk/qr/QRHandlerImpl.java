/*
 * Recognizes QR payloads whose scheme is "psdk" and whose path segments start with "challenge"
 * then "scan", and starts QRAuthActivity with the URI's param and subject query values.
 * parseProtocol does every check and returns a Pair of a support flag and the parsed data;
 * isProtocolSupported returns only the flag, while handleProtocol uses both. Unsupported payloads,
 * or a missing application context, report error -4 to the callback instead of starting anything.
 */
package com.dortefen.loginsdk.qr;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.qr.ui.QRAuthActivity;
import com.dortefen.loginsdk.utils.ErrorCode;

import java.util.List;

/**
 * SDK对于QR扫描处理的具体实现
 */
public class QRHandlerImpl implements QRHandler {

    private static final String TAG = "QRHandlerImpl";
    /**
     * Minimum number of path segments: index 0 holds the action and index 1 must be "scan".
     */
    private static final int SEGMENT_COUNT = 2;

    private static class ProtocolInfo {
        Uri uri;
        String action;
    }

    /**
     * Each failed check leaves the labeled try block with isSupport false and protocolInfo null;
     * for example segments ["challenge","scan"] pass, ["challenge"] fails the size check, and
     * ["login","scan"] fails the action check.
     */
    private Pair<Boolean, ProtocolInfo> parseProtocol(String protocol) {

        ProtocolInfo protocolInfo = null;
        boolean isSupport = false;

        // every unsupported case falls through to the final log line
        parse:
        try {
            Uri uri = Uri.parse(protocol);
            if (uri == null) {
                break parse;
            }
            String scheme = uri.getScheme();
            LOGGER.d(TAG, "isSupportProtocol:scheme:" + scheme);
            if (!"psdk".equals(scheme)) {
                break parse;
            }
            List<String> segments = uri.getPathSegments();
            // The match ignores case and any segments after index 1.
            if(segments== null||segments.size() < SEGMENT_COUNT||!"scan".equalsIgnoreCase(segments.get(1))) {
                break parse;
            }

            String action = segments.get(0);
            if(!"challenge".equalsIgnoreCase(action)) {
                break parse;
            }

            protocolInfo = new ProtocolInfo();
            protocolInfo.action = action;
            protocolInfo.uri = uri;
            isSupport = true;
        } catch (Exception e) {
            LOGGER.d(TAG, "isSupportProtocol:", e);
        }
        LOGGER.d(TAG, "isSupportProtocol: isSupport:" + isSupport + " protocol:" + protocol);
        return new Pair<>(isSupport, protocolInfo);
    }

    @Override
    public boolean isProtocolSupported(String protocol) {
        return parseProtocol(protocol).first;
    }

    @Override
    public void handleProtocol(String protocol, IQRCallback callback) {
        final Pair<Boolean, ProtocolInfo> pair = parseProtocol(protocol);
        // Any failed parse reports -4 through onQRProcessFinished when a callback is given.
        if (pair == null || !pair.first || pair.second == null) {
            LOGGER.d(TAG, "handleProtocol: not support :" + protocol);
            if (callback != null) {
                int errorCode = -4;
                String msg = ErrorCode.getErrorMsg(errorCode);
                callback.onQRProcessFinished(errorCode, msg);
            }
            return;
        }
        // The application context starts the auth screen because this handler receives no
        // Activity.
        final Context context = LoginSetting.appContext;
        if (context == null) {
            LOGGER.d(TAG, "handleProtocol:context is null");
            if (callback != null) {
                int errorCode = -4;
                String msg = ErrorCode.getErrorMsg(errorCode);
                callback.onQRProcessFinished(errorCode, msg);
            }
            return;
        }

        final ProtocolInfo protocolInfo = pair.second;
        String action = protocolInfo.action;
        Uri uri = protocolInfo.uri;
        if("challenge".equalsIgnoreCase(action)) {
            // Both values are passed to QRAuthActivity unchanged, together with the caller's
            // callback, which then gets the final result.
            String param = uri.getQueryParameter("param");
            String subject = uri.getQueryParameter("subject");
            // 调起授权Activity
            QRAuthActivity.start(context, param, subject, callback);
        } else {
            if (callback != null) {
                int errorCode = -138;
                String msg = ErrorCode.getErrorMsg(errorCode);
                callback.onQRProcessFinished(errorCode, msg);
            }
        }
    }


}
