/*
 * Runs a camera QR scanning screen and reports each outcome to the caller through setResult,
 * always with RESULT_OK, a boolean "isSuccess" extra and a "content" string; the close button and
 * onPermissionsDenied finish without a result. Scans arrive in onScanQRCodeSuccess through the
 * QRCodeView delegate: college-scheme codes go to a FakeActivityDelegate resolved by Router, whose
 * callback later finishes the screen, while other non-web codes are returned raw. The loading bar
 * doubles as a busy flag, so scans arriving while it is visible are dropped, and close() clears it
 * and restarts recognition. scanType, read from the "type" extra in getLayoutId, picks the layout
 * and decides whether initView and onResume add the close button, immersive bar and hidden scan
 * rect.
 */
package com.dortefen.college.scanner.impl.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.widget.ContentLoadingProgressBar;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.wb.college.permissionimpl.lib.handler.CollegePermission;
import com.wb.college.permissionimpl.lib.interfaces.GrantPermissionCallBack;
import com.valmevio.basekit.kit.basekit.BaseActivity;
import com.valmevio.cofigkit.kit.ConfigStorage;
import com.valmevio.scanapi.cube.interfaces.SwitchProgressBar;
import com.valmevio.scanimpl.R;
import com.dortefen.college.scanner.impl.GlobalConstant;
import com.dortefen.college.scanner.impl.providers.OpenScannerProvider;
import com.dortefen.mobile.middle.mis.base.route.Router;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.FakeActivityDelegate;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.RequestProviderBean;
import com.dortefen.wuxian.qrcodesdk.core.BaseQRCodeView;
import com.dortefen.wuxian.qrcodesdk.core.QRCodeView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class TestScanActivity extends BaseActivity implements BaseQRCodeView.Delegate, SwitchProgressBar, EasyPermissions.PermissionCallbacks {

    private QRCodeView qrCodeView;
    private Gson gson = new Gson();
    /**
     * Its visibility is the busy flag read by isShow; initView starts it GONE.
     */
    private ContentLoadingProgressBar loadingBar;
    private OpenScannerProvider scannerProvider;
    private static final String TAG = TestScanActivity.class.getSimpleName();


    private static final int secondaryCode = 2;
    private FakeActivityDelegate delegate;
    /**
     * Set only in getLayoutId from the "type" extra; null when the extra is absent, which counts
     * as the default layout.
     */
    private String scanType;
    private static final int requestCodeSettings = 666;


    /**
     * 沉浸式状态栏
     */
    protected void applyImmersiveStatusBar() {
        // From Lollipop the layout extends under a transparent status bar; on KitKat only the
        // translucent-status flag is added, and older releases are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
            localLayoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the default layout hides the scan rect here; with the jinjiang type the rect is
        // left alone.
        if (!GlobalConstant.jinjiangType.equals(scanType)){
            qrCodeView.hiddenScanRect();
        }

    }


    public void hideProgressBar() {
        if (null != loadingBar)
            loadingBar.setVisibility(View.GONE);
    }

    /**
     * Counts as shown only when VISIBLE; INVISIBLE, GONE or a null bar all give false, which lets
     * scans through.
     */
    public boolean isShow() {
        if (null != loadingBar) {
            int visibility = loadingBar.getVisibility();
            return View.INVISIBLE != visibility && View.GONE != visibility;
        }
        return false;
    }

    public void showProgressBar() {
        if (null != loadingBar)
            loadingBar.setVisibility(View.VISIBLE);
    }

    /**
     * Ends a busy period: hides the bar and resumes recognition, so the next scan is handled
     * again.
     */
    @Override
    public void close() {
        hideProgressBar();
        startSpot();
    }

    @Override
    public void open() {
        if (null != loadingBar) {
            loadingBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        ConfigStorage.getInstance().getPermission("android.permission.CAMERA");
        // On grant the camera starts and recognition begins with the rect shown; on cancel
        // denied() returns a failed result.
        CollegePermission.getInstance().requestPermissions(this, new String[]{"CAMERA"}, new GrantPermissionCallBack() {
            @Override
            public void grand() {
                qrCodeView.startCamera();
                qrCodeView.startSpotAndShowRect(); // 显示扫描框并开始识别
            }

            @Override
            public void cancel() {
                TestScanActivity.this.denied();
            }
        });


        Log.d("xxxx ", "onStart==========");


    }


    /**
     * Returns isSuccess false with empty content under RESULT_OK, so callers must read isSuccess
     * rather than the result code.
     */
    public void denied() {
        Intent intent = new Intent();
        intent.putExtra("isSuccess", false);
        intent.putExtra("content", "");
        setResult(RESULT_OK, intent);
        finish();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the system result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied and re-runs any method annotated with the matching request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private static final int cameraPermissionRequestCode = 1;

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        qrCodeView.startCamera();
        qrCodeView.startSpotAndShowRect(); // 显示扫描框并开始识别
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Finishes without setResult, unlike denied().
        finish();
    }

    /**
     * If the camera permission is already held the camera starts at once; otherwise it is
     * requested with code 1, and the annotation makes EasyPermissions call this method again once
     * it is granted.
     */
    @AfterPermissionGranted(cameraPermissionRequestCode)
    private void requestCodeQRCodePermissions() {
        String[] perms = {"android.permission.CAMERA"};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "扫描二维码需要打开相机和散光灯的权限", cameraPermissionRequestCode, perms);
        } else {
            qrCodeView.startCamera();
            qrCodeView.startSpotAndShowRect(); // 显示扫描框并开始识别
        }

    }


    @Override
    protected void onStop() {
        super.onStop();
        // The camera is released whenever the screen leaves view; the permission flow in onStart
        // starts it again.
        qrCodeView.stopCamera();
    }

    @Override
    protected void onDestroy() {
        qrCodeView.onDestroy();
        super.onDestroy();
    }

    /**
     * Vibrates for 200 ms as scan feedback; the call comes before the busy check, so dropped scans
     * vibrate too.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }


    @Override
    public void onScanQRCodeSuccess(String result) {
        Log.i(TAG, "result:" + result);
        vibrate();

        // URLDecoder turns %XX escapes into characters and + into spaces, so any + left came from
        // %2B; it is re-escaped so it stays a plus once getQueryParameter decodes again. E.g.
        // data=%7B%22k%22%3A%22x%2By%22%7D becomes data={"k":"x%2By"}, read back as {"k":"x+y"}.
        String decode = result;
        try {
            decode = URLDecoder.decode(result, "UTF-8");
            decode = decode.replace("+", "%2B");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Log.d("XXX decode = ", decode);

        // A college request is still pending while the bar is shown, so this scan is dropped.
        if (isShow())
            return;
        // # is escaped so it stays inside the query instead of starting a fragment.
        Uri uri = Uri.parse(decode.replace("#", "%23"));

        String scheme = uri.getScheme();
        String authority = uri.getAuthority();
        String path = uri.getPath();
        // colPath keeps the authority and path under the college scheme but drops the query, so it
        // names the route without the data.
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("college").authority(authority).path(path);
        String colPath = uriBuilder.toString();
        // Web links are rejected with a toast, and scanning resumes at the end of the method.
        if ("http".equals(scheme) || "https".equals(scheme)) {
            Toast.makeText(this, "二维码错误", Toast.LENGTH_SHORT).show();
        } else if ("college".equals(scheme)) {

            // Recognition stops, and the bar marks the screen busy until close() or the delegate
            // callback ends it.
            showProgressBar();
            qrCodeView.stopSpot();
            Log.d("XXX ", "scheme is college");
            String data = uri.getQueryParameter("data");
            // Without a data parameter the busy state is undone right away.
            if (data == null) {
                close();
                return;
            }

            Log.d("XXX data = ", data);


            HashMap<Object, Object> params = new HashMap<>();
            JsonParser jsonParser = new JsonParser();
            RequestProviderBean requestProviderBean = new RequestProviderBean();
            requestProviderBean.platform = "native";
            // data must be JSON; it is parsed into a tree and passed on under the requestBean key.
            requestProviderBean.params = jsonParser.parse(data);

            params.put("requestBean", requestProviderBean);

            if (colPath == null || TextUtils.isEmpty(colPath)) {
                return;
            }
            // Router resolves colPath to a target that must be a FakeActivityDelegate, or the cast
            // throws ClassCastException.
            delegate = (FakeActivityDelegate) Router.build(colPath).navigation(this);

            delegate.onCreate(this, params, new IRequestCallBack() {
                @Override
                public void onSuccess(String requestID, Object result, HashMap extra) {
                    // Only a reply whose extra option is "finish" ends the screen, with its
                    // content as the result; other replies leave the bar shown.
                    if (null != extra && "finish".equals(extra.get("option"))) {
                        String content = (String) extra.get("content");
                        Intent intent = new Intent();
                        intent.putExtra("isSuccess", true);
                        intent.putExtra("content", content);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }

                @Override
                public void onFail(String requestID, String errorCode, String errorMsg, HashMap extra) {
                    Gson gson = new Gson();
                    // errorMsg is read as a JSON object, and its message becomes the failed
                    // result's content.
                    Map map = gson.fromJson(errorMsg, Map.class);
                    // Gson parses JSON numbers as Double
                    Number code = (Number) map.get("code");
                    String message = (String) map.get("message");
                    Intent intent = new Intent();
                    intent.putExtra("isSuccess", false);
                    intent.putExtra("content", message);
                    setResult(RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onProgress(String requestID, Object result, HashMap extra) {

                }
            }, null);
        } else {
            // Any other scheme, or none, returns the raw result as scanned, before URL decoding.
            Intent intent = new Intent();
            intent.putExtra("isSuccess", true);
            intent.putExtra("content", result);
            setResult(RESULT_OK, intent);
            finish();
        }

        // College codes leave recognition stopped until close() restarts it; every other branch,
        // including the one that finishes, restarts it here.
        if (!"college".equals(scheme)) {
            qrCodeView.startSpot();
        }

    }

    public void startSpot() {
        if (null != qrCodeView) {
            qrCodeView.startSpot();
        }
    }


    /**
     * Every callback is empty.
     */
    private class RequestCallBack implements IRequestCallBack {
        @Override
        public void onSuccess(String requestID, Object result, HashMap extra) {
        }

        @Override
        public void onFail(String requestID, String errorCode, String errorMsg, HashMap extra) {
        }

        @Override
        public void onProgress(String requestID, Object result, HashMap extra) {
        }
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
// 通过修改提示文案来展示环境是否过暗的状态
        String tipText = qrCodeView.getScanBoxView().getTipText();
        String ambientBrightnessTip = "\n环境过暗，请打开闪光灯";
        if (isDark) {
            if (!tipText.contains(ambientBrightnessTip)) {
                qrCodeView.getScanBoxView().setTipText(tipText + ambientBrightnessTip);
            }
        } else {
            if (tipText.contains(ambientBrightnessTip)) {
                tipText = tipText.substring(0, tipText.indexOf(ambientBrightnessTip));
                qrCodeView.getScanBoxView().setTipText(tipText);
            }
        }
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Log.e(TAG, "打开相机出错");
    }

    @Override
    public int getLayoutId() {
        // Any value other than jinjiang, including null or empty, selects the default layout.
        scanType = getIntent().getStringExtra("type");
        if (!TextUtils.isEmpty(scanType)&&GlobalConstant.jinjiangType.equals(scanType)){
            return R.layout.activity_scan_jinjiang;
        }else {
            return R.layout.activity_test_scan;
        }
    }

    @Override
    public void initData() {

    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initView() {
        // The close button and immersive bar exist only for the default layout.
        if (!GlobalConstant.jinjiangType.equals(scanType)){
            applyImmersiveStatusBar();
            ImageView close = findViewById(R.id.close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        loadingBar = findViewById(R.id.loading);
        // Starting hidden makes isShow false, so the first scan is accepted.
        loadingBar.setVisibility(View.GONE);
        qrCodeView = findViewById(R.id.zxingview);
        qrCodeView.setEngineType(QRCodeView.ENGINE_QR);
        // Scan results and brightness changes reach this activity's callbacks through this
        // delegate.
        qrCodeView.setDelegate(this);
    }

    @Override
    public void initViewModel() {

    }



}
