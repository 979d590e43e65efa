/*
 * Route provider that builds a signed payload with a wrapped key and opens a screen that shows it
 * as a QR code. onCreate reads title, subtitle, desc, an isEncrypt flag and a router object from
 * the params, then requires a session cookie for the service host, and shows a not-logged-in toast
 * if there is none. When isEncrypt is non-zero, it fetches a public key over HTTP. On the UI
 * thread it then derives a 32-character AES key, wraps that key with RSA, and signs nonce,
 * timestamp and router data with HMAC-SHA256. It finally launches CreateQRCodeActivity with a
 * college-scheme URI that carries header and body as JSON. When isEncrypt is zero, nothing happens
 * after the cookie check.
 */
package com.dortefen.college.scanner.impl.providers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.valmevio.utilimpl.cookie.CookieProcess;
import com.dortefen.college.scanner.impl.activity.CreateQRCodeActivity;
import com.dortefen.college.scanner.impl.http.ok.ApiWrapperUtils;
import com.dortefen.college.scanner.impl.utils.AESUtil;
import com.dortefen.college.scanner.impl.utils.RSAUtil;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

@Route(path = "college://scanner/openCreateQR")
public class ScannerCreateProvider extends AbsServiceProvider {

    @Nullable
    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> parameters, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, parameters, callBack, delegateCallBack);
        // params is a Gson JsonElement converted directly to an untyped Map; its JSON string form
        // is only logged.
        JsonElement params = requestProviderBean.params;
        Gson gson = new Gson();
        String paramsJson = gson.toJson(params);
        Log.d("XXX ", "s = " + paramsJson);
        Map map = gson.fromJson(params, Map.class);

        String title = (String) map.get("title");
        String subtitle = (String) map.get("subtitle");
        String desc = (String) map.get("desc");
        // Gson reads JSON numbers as Double, so 1.0 becomes 1. A missing isEncrypt throws
        // NullPointerException before the cookie check.
        int isEncrypt = ((Double)map.get("isEncrypt")).intValue();
        // router must be a JSON object with target and action strings; its data object supplies
        // the fields that are signed and sent.
        Map router = (Map) map.get("router");
        String target = (String) router.get("target");
        String action = (String) router.get("action");
        CookieProcess cookieProcess = CookieProcess.getInstance();
        // The shared cookie store is queried for a fixed service host and returns cookies keyed by
        // name, each with an attribute map.
        HashMap<String, HashMap<String, Object>> cookie = cookieProcess.getCookie("https://college.example/");
        if (cookie == null || cookie.size() == 0) {
            Toast.makeText(context, "用户未登陆", Toast.LENGTH_LONG).show();
            return;
        } else {
            HashMap<String, Object> daxue_session_id = cookie.get("daxue_session_id");
            if (daxue_session_id == null) {
                Toast.makeText(context, "用户未登陆", Toast.LENGTH_LONG).show();
                return;
            }
            HashMap cookies =  new HashMap<String, String>();
            String value = (String) daxue_session_id.get("value");
            // Only the value attribute is used, giving a single entry such as daxue_session_id=abc
            // when the value is abc.
            cookies.put("cookie", "daxue_session_id=" + value);

            // These fields are merged into the signed map later, so router.data must be a JSON
            // object.
            Map messageMap = (Map) router.get("data");
            if (0 != isEncrypt){
                //   加密方式获取公钥
                try {
                    // The key fetch is asynchronous. A network failure is logged and shown as a
                    // toast; the caller receives no callback.
                    ApiWrapperUtils.getApiWrapperUtils().getPublicKey(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // String.valueOf turns a null exception message into the text null
                            // before logging.
                            Log.d("XXX error", String.valueOf(e.getMessage()));
                            // The OkHttp callback may run off the main thread, so the toast is
                            // posted to the UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "网络异常", Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            final String string;
                            try {
                                // The body is read on the callback thread, keeping network reads
                                // off the UI thread; only the resulting string crosses into the
                                // Runnable.
                                string = response.body().string();
                            } catch (IOException e) {
                                Log.d("XXX error esponse.body().string", String.valueOf(e.getMessage()));
                                // An unreadable body is only logged: no toast and no callback
                                // follow.
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Gson gson = new Gson();
                                    Log.d("XXX string = ", string);
                                    try {
                                        JSONObject jsonObject = new JSONObject(string);
                                        // getInt throws JSONException when code is missing or not
                                        // numeric, which ends in the network-error toast in the
                                        // outer catch.
                                        int code = jsonObject.getInt("code");
                                        String publicKey = null;
                                        // Only code 200 yields a key; any other code shows the
                                        // network-error toast and stops.
                                        if (200 == code) {
                                            JSONObject dataObject = jsonObject.getJSONObject("data");
                                            publicKey = dataObject.getString("publicKey");
                                        } else {
                                            Toast.makeText(activity, "网络异常", Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        Log.d("XXX publicKey = ", publicKey);
                                        // Assumes AESUtil.getKey returns at least 32 characters.
                                        // The first 32 serve both as the key that is wrapped with
                                        // RSA and as the HMAC secret.
                                        String aesKey = AESUtil.getKey();
                                        String subAESKey = aesKey.substring(0, 32);
                                        String securityKey = null;
                                        try {
                                            // If encryption fails, a toast is shown and no
                                            // payload is built.
                                            securityKey = RSAUtil.encrypt(subAESKey, publicKey);
                                            Log.d("XXX securityKey = ", securityKey);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Log.d("XXX ", "hahahah");
                                            Toast.makeText(activity, "网络异常", Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        // The nonce is 32 characters, each nextInt(9)+1, so it
                                        // contains digits 1 to 9 only and never 0. For example,
                                        // draws 0, 8 and 3 give 194.
                                        Random random = new SecureRandom();
                                        StringBuffer sb = new StringBuffer();
                                        int i =1;
                                        while (i<=32){
                                            int next = random.nextInt(9);
                                            next++;
                                            sb = sb.append("" + next); i++;
                                        }
                                        String nonce_str = String.valueOf(sb);
                                        //生成当前时间10位时间戳
                                        long timeTemp = System.currentTimeMillis() / 1000;
                                        String timestamp = "" + timeTemp;
                                        //对map进行排序；
                                        TreeMap<Object, Object> stringObjectTreeMap = new TreeMap<>();
                                        stringObjectTreeMap.put("nonce", nonce_str);
                                        stringObjectTreeMap.put("timestamp", timestamp);
                                        stringObjectTreeMap.putAll(messageMap);
                                        Log.d("XXX treeMap = ", String.valueOf(stringObjectTreeMap));
                                        //生成sign
                                        StringBuffer stringBuffer = new StringBuffer();
                                        Set<Map.Entry<Object, Object>> entries = stringObjectTreeMap.entrySet();
                                        // Values are appended through toString, so a Gson number 5
                                        // appears as 5.0 and a nested object appears in Java map
                                        // form such as {a=b}.
                                        for (Map.Entry<Object, Object> entry : entries) {
                                            stringBuffer.append(entry.getKey());
                                            stringBuffer.append("=");
                                            stringBuffer.append(entry.getValue());
                                            stringBuffer.append("&");
                                        }
                                        // Drops the trailing '&'. nonce and timestamp are always
                                        // present, so the buffer is never empty. Example result:
                                        // "nonce=38…&timestamp=1700000000&key=<subAESKey>".
                                        String signSource = stringBuffer.substring(0, stringBuffer.length() - 1);
                                        // The key pair is added after the sorted pairs, outside
                                        // the ordering, and the same key is the HMAC secret.
                                        signSource = signSource + "&key=" + subAESKey;

                                        String sign = null;
                                        try {
                                            sign = HMACSHA256(signSource, subAESKey);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // HMACSHA256 already returns upper-case hex, so the
                                        // 64-character sign keeps its form.
                                        sign = sign.toUpperCase();
                                        Log.d("XXX sign = ", sign);
                                        //生成最终的{}
                                        HashMap header = new HashMap<>();
                                        header.put("sign", sign);
                                        header.put("key", securityKey);
                                        header.put("nonce", stringObjectTreeMap.get("nonce"));
                                        header.put("timestamp", stringObjectTreeMap.get("timestamp"));
                                        HashMap body = new HashMap<String, Object>();
                                        // Removing the two generated keys leaves only router data
                                        // fields for the body, including any data field that
                                        // shares those names.
                                        stringObjectTreeMap.remove("nonce");
                                        stringObjectTreeMap.remove("timestamp");
                                        body.putAll(stringObjectTreeMap);

                                        HashMap h5data = new HashMap<String,Object>();
                                        h5data.put("header",header);
                                        h5data.put("body",body);
                                        Log.d("XXX h5Data = ", String.valueOf(h5data));

                                        // The JSON has the shape
                                        // {"header":{"sign":..,"key":..,"nonce":..,"timestamp":..},"body":{...}},
                                        // and HashMap key order in it is not fixed.
                                        String h5 = gson.toJson(h5data);
                                        Uri.Builder builder = new Uri.Builder();
                                        builder.scheme("college")
                                                .authority(target)
                                                .path(action)
                                                .appendQueryParameter("data", h5);
                                        // The JSON is percent-encoded into a single data query
                                        // parameter of the college-scheme URI, which the QR screen
                                        // receives as msg.
                                        String msg = builder.toString();
                                        Log.d("XXX msg = ", msg);
                                        Intent intent = new Intent(activity, CreateQRCodeActivity.class);
                                        intent.putExtra("msg", msg);
                                        intent.putExtra("title", title);
                                        intent.putExtra("subtitle", subtitle);
                                        intent.putExtra("desc", desc);
                                        intent.putExtra("returnType", "image");
                                        activity.startActivity(intent);
                                    } catch (JSONException e) {
                                        Toast.makeText(activity, "网络异常", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                            });

                        }
                    }, cookies);
                } catch (Exception e) {
                    // Catches a failure thrown while starting the key request and shows the same
                    // network-error toast.
                    Toast.makeText(activity, "网络异常", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // Both branches reach this return after the cookie check, and the encrypted path
            // continues asynchronously. This provider sends no callbackSuccess or callbackFail on
            // any path.
            return;
        }

    }


    /**
     * 通过HMAC-SHA256算法生成校验和sign
     *
     * @param data  待加密的数据
     * @param secret 加密使用的密钥
     * @return 大写十六进制的签名
     * @throws Exception
     */
    public static String HMACSHA256(String data, String secret) throws Exception {
//      初始化HMAC密钥
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        // The secret's UTF-8 bytes form the HMAC key; for an ASCII 32-character key that is 32
        // bytes.
        SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256");
        sha256_HMAC.init(secret_key);

//      完成Mac运算
        byte[] array = sha256_HMAC.doFinal(data.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte item : array) {
            // (item & 0xFF) | 0x100 always yields three hex digits, and substring(1, 3) keeps the
            // last two with any leading zero. Example: byte 0x0A gives 10a, then 0a.
            sb.append(Integer.toHexString((item & 0xFF) | 0x100).substring(1, 3));
        }

        // The 32 MAC bytes become 64 upper-case hex characters.
        return sb.toString().toUpperCase();
    }

    /**
     * 字节数组转为以空格分隔的十进制字符串
     *
     * @param encrytpByte
     * @return
     */
    protected static String bytesToString(byte[] encrytpByte) {
        // Prints signed decimal values, each followed by a space, the last one included. Example:
        // bytes {1, -1} give "1 -1 ", and 0xFF prints as -1.
        String result = "";
        for (Byte bytes : encrytpByte) {
            result += (bytes.toString() + " ");
        }
        return result;
    }
}
