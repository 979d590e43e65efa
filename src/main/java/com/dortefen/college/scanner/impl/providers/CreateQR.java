/*
 * Route provider that turns request parameters into a college-scheme URI and renders that URI as a
 * QR image. It reads size, target, action and url from the JSON params and wraps url as a JSON
 * data query parameter. It logs a decoded view of the URI, then encodes the bitmap on a worker
 * thread. The image reaches the caller as a PNG data URI under the key base64, or as callbackFail
 * code 1 on any error.
 */
package com.dortefen.college.scanner.impl.providers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;
import com.dortefen.wuxian.qrcodesdk.core.QRCodeEncoder;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

@Route(path = "college://scanner/createQR")
public class CreateQR extends AbsServiceProvider {
    /**
     * Pixel edge length of the QR bitmap. Each onCreate sets it, and the worker thread reads it
     * later.
     */
    int size = 0; //base 64生成图片的尺寸

    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> parameters, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(activity, parameters, callBack, delegateCallBack);

        Gson gson = new Gson();
        Map map = gson.fromJson(requestProviderBean.params, Map.class);
        try {
            // Gson parses JSON numbers in an untyped Map as Double, hence the cast. A missing or
            // non-numeric size throws and falls into the catch. Example: 240.0 gives 240, while
            // absent or 0 gives 180.
            size = ((Double)map.get("size")).intValue();
            if(size == 0){
                size = 180;
            }
        } catch (Exception e) {
            size = 180;
        }

        String target = (String) map.get("target");
        String action = (String) map.get("action");
        String url = (String) map.get("url");
        HashMap dataMap = new HashMap();
        dataMap.put("url", url);
        String data = gson.toJson(dataMap);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("college")
                .authority(target)
                .path(action)
                .appendQueryParameter("data", data);
        String uri = builder.toString();
        Log.d("XXX msg = ", uri);

        try {
            // This decode is diagnostic only: the decoded form feeds the logs, while the QR
            // content uses the still-encoded uri.
            String decode = URLDecoder.decode(uri, "UTF-8");
            // Decoding turns an encoded # back into a literal one, which Uri.parse would read as
            // the start of a fragment and cut off the data parameter. Re-escaping it keeps the
            // value inside the query.
            decode = decode.replace("#","%23");
            Uri decodedUri = Uri.parse(decode);
            //获取scheme:
            String scheme = decodedUri.getScheme();
            Log.d("XXX scheme ", scheme);
            //获取authority:
            String authority = decodedUri.getAuthority();
            Log.d("XXX authority ", authority);
            //获取path:
            String path = decodedUri.getPath();
            Log.d("XXX path ", path);
            //获取参数
            String decodedData = decodedUri.getQueryParameter("data");
            Log.d("XXX data1 ", decodedData);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // QR encoding and PNG compression run off the calling thread, so callbackSuccess and
        // callbackFail are invoked from this worker thread.
        new Thread() {
            public void run() {

                try {
                    Bitmap bitmap = QRCodeEncoder.syncEncodeQRCode(uri, size);
                    String base64 = bitmapToString(bitmap);
                    String base64img = "data:image/png;base64,"+base64;
                    Log.d("XXX base64 = ", base64);
                    HashMap hashMap = new HashMap();
                    hashMap.put("base64", base64img);
                    callbackSuccess(hashMap);

                } catch (Exception e) {
                    // Any exception from encoding, compression or the success callback is reported
                    // as code 1.
                    callbackFail(1, "base64生成错误");
                }
            }
        }.start();
    }

    /**
     * 将 Bitmap格式的图片转换为 Base64格式的字符串
     *
     * @param bitmap
     * @return Base64 字符串
     */
    public static String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The quality argument is ignored because the format is lossless. NO_WRAP below omits line
        // breaks so the string can sit inline after the data-URI prefix.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bitmapBytes = baos.toByteArray();
        return Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
    }
}
