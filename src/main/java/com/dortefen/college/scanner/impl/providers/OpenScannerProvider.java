/*
 * Route provider that opens the scan screen for a result and relays its outcome to the caller.
 * onCreate parses the JSON params and starts TestScanActivity with request code 2, adding a type
 * extra for one scan mode. In onActivityResult, a cancelled screen, an unsuccessful scan or
 * unparseable content each end in callbackFail. A successful scan returns its content
 * re-serialised as JSON. Permission prompts go through EasyPermissions, and its grant and deny
 * callbacks show toasts.
 */
package com.dortefen.college.scanner.impl.providers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dortefen.college.scanner.impl.GlobalConstant;
import com.dortefen.college.scanner.impl.activity.TestScanActivity;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;
import com.dortefen.wuxian.qrcodesdk.core.QRCodeUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

@Route(path = "college://scanner/openScanner")
public class OpenScannerProvider extends AbsServiceProvider implements EasyPermissions.PermissionCallbacks {

    /**
     * Request code for the camera and storage prompt, also bound to requestCodeQRCodePermissions
     * through the AfterPermissionGranted annotation.
     */
    private static final int REQUEST_CODE_QRCODE_PERMISSIONS = 1;
    /**
     * Request code of the scan screen; onActivityResult stops early for any other code.
     */
    private static final int REQUEST_CODE_SCAN = 2;
    private String mMethod;
    private boolean mIsClickScan = false;

    HashMap<String, Object> mResultMap = new HashMap<>();

    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> parameters, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(activity, parameters, callBack, delegateCallBack);
        // Switches the QR library into debug mode on every open request.
        QRCodeUtil.setDebug(true);
        Gson gson = new Gson();
        // params must be a JSON object; its optional type entry selects the scan mode.
        Map map = gson.fromJson(requestProviderBean.params, Map.class);
        openScanner(map);
    }


    /**
     * EasyPermissions reruns this method once all three permissions are granted under request code
     * 1. When the permissions are already held, the method requests nothing.
     */
    @AfterPermissionGranted(REQUEST_CODE_QRCODE_PERMISSIONS)
    private void requestCodeQRCodePermissions() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (!EasyPermissions.hasPermissions(activity, perms)) {
            EasyPermissions.requestPermissions(activity, "扫描二维码需要打开相机和散光灯的权限", REQUEST_CODE_QRCODE_PERMISSIONS, perms);
        }

    }

    /**
     * desc：打开扫描界面
     */
    private void openScanner(Map map) {

        final String codeType = (String) map.get("type");
        final Intent intent = new Intent(activity, TestScanActivity.class);
        // The type extra is forwarded only when it equals GlobalConstant.jinjiangType. Any other value,
        // including null or empty, opens the default scan.
        if (!TextUtils.isEmpty(codeType) && GlobalConstant.jinjiangType.equals(codeType)) {
            intent.putExtra("type", GlobalConstant.jinjiangType);
        }
        // The scan result comes back tagged with REQUEST_CODE_SCAN, which is the only code
        // onActivityResult handles.
        activity.startActivityForResult(intent, REQUEST_CODE_SCAN);

    }

    public void hideProgressBar() {
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Toast.makeText(activity, "", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Toast.makeText(activity, "权限拒绝！", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes the raw grant results to EasyPermissions, which dispatches them to
        // onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

        Toast.makeText(activity, "", Toast.LENGTH_LONG).show();
    }

    /**
     * Reports code 0 with the raw scanned text as msg. Unlike the activity-result path, no JSON
     * parsing happens here.
     */
    public void onScanQRCodeSuccess(String result) {
        HashMap map = new HashMap();
        map.put("code",0);
        map.put("msg",result);
        callbackSuccess(map);
    }

    @Nullable
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        // Results for other request codes return here without any callback.
        if (requestCode != REQUEST_CODE_SCAN) {
            return;
        }
        // A scan screen closed without RESULT_OK is reported as failure code 2.
        if (Activity.RESULT_OK != resultCode) {
            callbackFail(2, "用户取消扫描");
            return;
        }

        try {
            // A null data intent throws here and ends up in the catch as code 1.
            boolean isSuccess = data.getBooleanExtra("isSuccess",false);
            if(isSuccess){
                String content = data.getStringExtra("content");
                // The content must be a JSON object: a JSON array or primitive fails the cast, and
                // malformed text fails parsing, both giving code 1. Example: content {"id": 5} is
                // returned as the string {"id":5}.
                JsonObject myObject = (JsonObject) new JsonParser().parse(content);
                HashMap hashMap = new HashMap();
                hashMap.put("content",myObject.toString());
                // isSuccess is always true at this point and is sent as a boolean.
                hashMap.put("isSuccess",isSuccess);
                callbackSuccess(hashMap);
            }else {
                // An absent or false isSuccess flag reports code 2, the same code as a cancelled
                // scan.
                callbackFail(2,"用户没授予权限");
            }
        } catch (Exception e) {
            callbackFail(1,"解析json出错");
        }




    }


}
