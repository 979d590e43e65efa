/*
 * Previews a file message: the screen shows a type icon, the file name and size, and one action
 * button that either opens a local copy in another app or downloads the file. startFilePreview
 * hands the message over through static fields, and parseIntent rebuilds it from the intent when
 * those are empty. Downloading runs prepareDownload, then either a server availability check in
 * checkFileAvailable or a direct resume, then startDownloading. That last step's listener drives
 * the progress, error and finished views. downloadStatus gates startDownloading so a check result
 * that arrives after a pause starts nothing. A download record is found by url plus
 * buildDownloadKey, and the file on disk by the name from getLocalFileName.
 */
package com.android.gmacs.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.gmacs.R;
import com.android.gmacs.downloader.resumable.DownloadRequestManager;
import com.android.gmacs.downloader.resumable.DownloadState;
import com.android.gmacs.downloader.resumable.FileRequest;
import com.android.gmacs.downloader.resumable.ResponseListener;
import com.android.gmacs.forward.activity.WChatForwardMessageActivity;
import com.android.gmacs.utils.FileProviderUtil;
import com.android.gmacs.utils.FileUtil;
import com.android.gmacs.utils.GmacsUtils;
import com.android.gmacs.utils.ToastUtil;
import com.android.gmacs.utils.UIKitEnvi;
import com.android.gmacs.widget.GmacsDialog;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.IBusinessManager;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMFileMsg;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.utils.GLog;
import com.common.gmacs.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Formatter;

public class WChatFilePreviewActivity extends BaseActivity {

    /**
     * Request code used when startFilePreview launches this screen for a result.
     */
    public static final int REQUEST_FILE_PREVIEW = 123;

    /**
     * Both are set by startFilePreview just before launch and read in initView, so this screen
     * must be opened through that method. It also puts them in the intent, from which parseIntent
     * reads them back when the system restores the screen in a new process.
     */
    private static String fromTag;
    private static IMFileMsg fileMsg;

    private TextView progressText;
    private ProgressBar progressBar;
    private ImageView fileIcon;
    private TextView fileNameView;
    private LinearLayout controllerLayout;
    private TextView actionButton;
    // 1: 准备下载, 2: 已暂停
    private int downloadStatus;

    /**
     * Built on the first menu tap and reused for later taps.
     */
    private GmacsDialog.Builder moreDialogBuilder;

    /**
     * The context is cast to Activity to start for a result, so it must be an Activity. The
     * message is both kept in the static fields and serialized into the intent together with its
     * local id and sent-by-self flag.
     */
    public static void startFilePreview(int clientIndex, Context context, IMFileMsg msg, String tag) {
        fileMsg = msg;
        fromTag = tag;
        Intent intent = new Intent(context, WChatFilePreviewActivity.class);
        intent.putExtra("clientIndex", clientIndex);
        intent.putExtra("message", msg.message.toJson(false).toString());
        intent.putExtra("localId", msg.message.mLocalId);
        intent.putExtra("sentBySelf", msg.message.isSentBySelf);
        intent.putExtra("fromTag", tag);
        ((Activity) context).startActivityForResult(intent, REQUEST_FILE_PREVIEW);
    }

    @Override
    protected boolean parseIntent(Intent intent) {
        // Static fields still set in the same process skip the intent entirely; only a JSON parse
        // failure reports bad data.
        if (fileMsg == null) {
            try {
                Message message = Message.fromJson(new JSONObject(intent.getStringExtra("message")), null, 0);
                // Copied back from separate extras onto the rebuilt message; buildDownloadKey uses
                // mLocalId, so a restored screen finds the same download record.
                message.mLocalId = intent.getLongExtra("localId", 0);
                message.isSentBySelf = intent.getBooleanExtra("sentBySelf", false);
                // Assumes the rebuilt message content is a file message.
                fileMsg = (IMFileMsg) message.getMsgContent();
                fromTag = intent.getStringExtra("fromTag");
            } catch (JSONException e) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void initView() {
        setTitle(R.string.file_preview);

        titleBar.menuButton.setVisibility(View.VISIBLE);
        titleBar.menuButton.setImageResource(R.drawable.gmacs_ic_menu);
        titleBar.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moreDialogBuilder == null) {
                    View view = LayoutInflater.from(WChatFilePreviewActivity.this).inflate(R.layout.wchat_bottom_dialog_layout, null);
                    view.findViewById(R.id.message).setVisibility(View.GONE);
                    view.findViewById(R.id.divider1).setVisibility(View.GONE);
                    TextView button1 = (TextView) view.findViewById(R.id.button1);
                    button1.setText(R.string.forward_to_friends);
                    button1.setTextColor(Color.BLACK);
                    button1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Forwards the message currently previewed, then closes the sheet.
                            WChatForwardMessageActivity.startSelf(clientIndex, WChatFilePreviewActivity.this,fileMsg);
                            moreDialogBuilder.dismiss();
                        }
                    });
                    TextView cancel = (TextView) view.findViewById(R.id.cancel);
                    cancel.setText(R.string.cancel);
                    cancel.setOnClickListener(new View.OnClickListener() { // 点击取消
                        @Override
                        public void onClick(View v) {
                            moreDialogBuilder.dismiss();
                        }
                    });
                    moreDialogBuilder = new GmacsDialog.Builder(WChatFilePreviewActivity.this, GmacsDialog.Builder.MODE_CUSTOM_VIEW);
                    moreDialogBuilder.initDialog(view).setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL).setCancelable(true);
                    moreDialogBuilder.create()
                            .setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                            .setWindowAnimations(R.style.popupwindow_anim); // 添加动画
                }
                //判断是否已显示
                if (moreDialogBuilder != null && !moreDialogBuilder.isShowing()) {
                    moreDialogBuilder.show();
                }
            }
        });

        fileIcon = (ImageView) findViewById(R.id.file_icon);
        fileNameView = (TextView) findViewById(R.id.file_name);
        progressText = (TextView) findViewById(R.id.file_progress);
        controllerLayout = (LinearLayout) findViewById(R.id.file_controller);
        progressBar = (ProgressBar) findViewById(R.id.file_progress_bar);
        ImageView pauseButton = (ImageView) findViewById(R.id.file_pause);
        actionButton = (TextView) findViewById(R.id.file_button);

        // The icon is chosen from the MIME type. Both the old and the OOXML Word types get the doc
        // icon, and "application/pdf" gets the pdf icon. An empty or unlisted type gets the
        // generic icon.
        if (!TextUtils.isEmpty(fileMsg.format)) {
            switch (fileMsg.format) {
                case "application/msword":
                case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                    fileIcon.setImageResource(R.drawable.wchat_ic_file_doc);
                    break;
                case "application/vnd.ms-excel":
                case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                    fileIcon.setImageResource(R.drawable.wchat_ic_file_xls);
                    break;
                case "application/vnd.ms-powerpoint":
                case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                    fileIcon.setImageResource(R.drawable.wchat_ic_file_ppt);
                    break;
                case "text/plain":
                    fileIcon.setImageResource(R.drawable.wchat_ic_file_txt);
                    break;
                case "application/pdf":
                    fileIcon.setImageResource(R.drawable.wchat_ic_file_pdf);
                    break;
                default:
                    fileIcon.setImageResource(R.drawable.wchat_ic_file_others);
                    break;
            }
        } else {
            fileIcon.setImageResource(R.drawable.wchat_ic_file_others);
        }

        fileNameView.setTextColor(0xFF444444);
        fileNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        fileNameView.setText(fileMsg.originalFileName);

        progressText.setVisibility(View.VISIBLE);
        progressText.setText(FileUtil.formatFileSize(fileMsg.size));

        actionButton.setVisibility(View.VISIBLE);
        // The local file is looked up again at tap time, so a download that finished meanwhile
        // opens instead of starting again.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String localFile = findLocalFile(fileMsg);
                if (!TextUtils.isEmpty(localFile)) {
                    openFile(localFile, fileMsg.format, fileMsg.originalFileName);
                } else {
                    prepareDownload();
                }
            }
        });

        // With a local copy present only the open label is set. The pause button is wired only
        // when a download may happen.
        if (!TextUtils.isEmpty(findLocalFile(fileMsg))) {
            actionButton.setText(R.string.file_open_with_other_apps);
        } else {
            pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Status 2 makes a startDownloading call that arrives later from the async
                    // file check return without starting.
                    downloadStatus = 2;
                    DownloadRequestManager.pause(fileMsg.url, buildDownloadKey(fileMsg));
                    progressText.setVisibility(View.GONE);
                    controllerLayout.setVisibility(View.GONE);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText(R.string.file_resume_downloading);
                }
            });

            // The label follows the stored download state. No record, a failed record, or a
            // missing file on disk offers a fresh start. Finished offers open, and paused offers
            // resume. Any other state goes straight into prepareDownload so progress is shown at
            // once.
            DownloadState state = DownloadRequestManager.getDownloadState(fileMsg.url, buildDownloadKey(fileMsg));
            String filePath = DownloadRequestManager.getFilePathByFileName(getLocalFileName());
            if (state == null || state == DownloadState.failed || filePath == null) {
                actionButton.setText(R.string.file_start_downloading);
            } else {
                if (state == DownloadState.finished) {
                    actionButton.setText(R.string.file_open_with_other_apps);
                } else if (state == DownloadState.paused) {
                    actionButton.setText(R.string.file_resume_downloading);
                } else {
                    prepareDownload();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wchat_activity_file_preview);
    }

    /**
     * Asks the business manager, using the stored name, fromTag and url, whether the file can
     * still be fetched. Code 0 starts the download on the UI thread. Any other code shows the
     * server message in a dialog that only its button can close.
     */
    private void checkFileAvailable() {
        IBusinessManager businessManager = WChatClient.at(clientIndex).getBusinessManager();
        businessManager.checkFile(fileMsg.wosFileName, fromTag, fileMsg.url, new ClientManager.CallBack() {
            @Override
            public void done(final int errorCode, final String errorMessage) {
                GLog.i(TAG, "checkFile errorCode: " + errorCode + " errorMessage: " + errorMessage);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (errorCode == 0) {
                            startDownloading();
                        } else {
                            final GmacsDialog.Builder builder = new GmacsDialog.Builder(WChatFilePreviewActivity.this, GmacsDialog.Builder.MODE_CUSTOM_VIEW);
                            View view = LayoutInflater.from(WChatFilePreviewActivity.this).inflate(R.layout.gmacs_dialog_album_video, null);
                            TextView message = ((TextView) view.findViewById(R.id.message));
                            message.setText(errorMessage);
                            view.findViewById(R.id.neu_btn).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    builder.cancel();
                                }
                            });
                            builder.initDialog(view).setCancelable(false);
                            // The dialog is 72% of the screen width; for example, 1080 px gives
                            // Math.round(777.6) = 778 px.
                            builder.create().setLayout(Math.round(UIKitEnvi.screenWidth * 0.72f), WindowManager.LayoutParams.WRAP_CONTENT);
                            builder.show();
                        }
                    }
                });
            }
        });
    }

    /**
     * The name is the MD5 of the url, plus the extension Android maps to the MIME type when one is
     * known. For example, "application/pdf" gives "<hash>.pdf", and an unknown type gives the bare
     * hash. initView and findLocalFile use the same name to find the file.
     */
    private String getLocalFileName() {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(fileMsg.format);
        return extension == null ? StringUtil.MD5(fileMsg.url) : StringUtil.MD5(fileMsg.url) + "." + extension;
    }

    private void prepareDownload() {
        // Set before any async work so that startDownloading, reached directly or from the check
        // callback, accepts the call.
        downloadStatus = 1;
        progressText.setVisibility(View.VISIBLE);
        controllerLayout.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.GONE);
        // An existing record with its file on disk resumes directly, skipping the server check;
        // anything else is checked first.
        if (DownloadRequestManager.getDownloadState(fileMsg.url, buildDownloadKey(fileMsg)) != null &&
                DownloadRequestManager.getFilePathByFileName(getLocalFileName()) != null){
            startDownloading();
        }else{
            checkFileAvailable();
        }
    }


    /**
     * Used for a 404 result. It hides all controls and pushes the error icon down by 30% of the
     * height below the title bar. For example, a 1920 px screen with a 144 px bar gives
     * round(532.8) = 533 px.
     */
    private void showFileUnavailable() {
        progressText.setVisibility(View.GONE);
        controllerLayout.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams iconLayout = (LinearLayout.LayoutParams) fileIcon.getLayoutParams();
        iconLayout.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        iconLayout.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        iconLayout.setMargins(0, Math.round((UIKitEnvi.screenHeight - titleBar.getHeight()) * 0.3f), 0, 0);
        fileIcon.setImageResource(R.drawable.wchat_ic_album_image_error);
        fileIcon.setLayoutParams(iconLayout);
        LinearLayout.LayoutParams nameLayout = (LinearLayout.LayoutParams) fileNameView.getLayoutParams();
        nameLayout.setMargins(0, GmacsUtils.dipToPixel(25), 0, 0);
        fileNameView.setText(R.string.file_unavailable);
        fileNameView.setTextColor(0xFF888888);
        fileNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        fileNameView.setLayoutParams(nameLayout);
    }

    private void startDownloading() {
        GLog.i(TAG, "startDownloading currentStatus " + downloadStatus);
        // Only the ready state 1 starts a download; after a pause (2), a late check result stops
        // here.
        if (downloadStatus != 1) {
            return;
        }
        DownloadRequestManager.start(new FileRequest(fileMsg.url, buildDownloadKey(fileMsg), getLocalFileName()), new ResponseListener<String>() {
            // Formatted once on the first progress call and reused, since the total does not
            // change during one request.
            String totalSizeText;

            @Override
            public void onDownloading(long total, long current) {
                Formatter formatter = new Formatter();
                // Bytes are shown as megabytes with two decimals; for example, 1572864 bytes gives
                // "1.50".
                String currentSizeText = formatter.format("%.2f", current / 1024f / 1024).toString();
                formatter.close();
                if (totalSizeText == null) {
                    formatter = new Formatter();
                    totalSizeText = formatter.format("%.2f", total / 1024f / 1024).toString();
                    formatter.close();
                }
                progressText.setText(getString(R.string.file_downloading, currentSizeText, totalSizeText));
                // The percentage is rounded, so 512 of 2048 bytes gives 25. Animated progress is
                // used only on API 24 and later, where that overload exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    progressBar.setProgress(Math.round(current * 100f / total));
                } else {
                    progressBar.setProgress(Math.round(current * 100f / total), true);
                }
            }

            @Override
            public void onError(int errCode) {
                // 404 switches to the unavailable layout. Any other code offers resume and shows
                // the code in a toast.
                if (errCode == 404) {
                    showFileUnavailable();
                } else {
                    controllerLayout.setVisibility(View.GONE);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText(R.string.file_resume_downloading);
                    ToastUtil.showToast("下载失败：" + errCode);
                }
            }

            @Override
            public void onSuccess(String s) {
                // Restores the size text and offers open; the next tap finds the file through
                // findLocalFile via the finished state.
                progressText.setText(FileUtil.formatFileSize(fileMsg.size));
                controllerLayout.setVisibility(View.GONE);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.file_open_with_other_apps);
            }
        });
    }

    /**
     * A MIME type is required. When the local path does not end with the original name, the file
     * is copied into the cache share folder under that name so the viewing app sees it. The copy
     * is used only if its path stays inside that folder and the copy succeeds; otherwise the
     * downloaded path is opened.
     */
    private void openFile(String localFile, String mimeType, String fileName) {
        if (!TextUtils.isEmpty(mimeType)) {
            if (!localFile.endsWith(fileName)) {
                File saveDir = FileUtil.getCacheDir(this, "WChat/share");
                if (saveDir.exists() || saveDir.mkdirs()) {
                    File target = new File(saveDir, fileName);
                    String filePath = target.getAbsolutePath();
                    // A name such as "../a.pdf" resolves outside saveDir, so no copy is made and
                    // the original path is kept.
                    if (isInsideDir(saveDir, target) && FileUtil.copyFile(localFile, filePath)) {
                        localFile = filePath;
                    }
                }
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = null;
            // API 24 and later need a FileProvider content URI; if the provider rejects the path,
            // uri stays null and nothing is launched.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//7.0以上
                try {
                    uri = FileProvider.getUriForFile(this, FileProviderUtil.getFileProviderAuthority(this), new File(localFile));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            } else {
                uri = Uri.parse("file://" + localFile);
            }
            if (uri != null) {
                intent.setDataAndType(uri, mimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    // A missing viewer app is reported by toast rather than thrown.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ToastUtil.showToast(R.string.file_open_unsupported);
                }
            }
        } else {
            ToastUtil.showToast(R.string.file_format_unsupported);
        }
    }

    /**
     * Compares canonical paths with a trailing separator added, so a file under "/x/share2" does
     * not count as inside "/x/share". Any IOException gives false.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Checks in order: an existing absolute localUrl, then a url that is itself an existing local
     * path, then the file of a finished download. It returns null when none is found.
     */
    private String findLocalFile(IMFileMsg msg) {
        String fileUrl = msg.url;
        String localUrl = msg.localUrl;
        if (!TextUtils.isEmpty(localUrl) && localUrl.startsWith("/") && new File(localUrl).exists()) {
            return localUrl;
        } else if (!TextUtils.isEmpty(fileUrl) && fileUrl.startsWith("/") && new File(fileUrl).exists()) {
            return fileUrl;
        } else if (DownloadRequestManager.getDownloadState(fileUrl, buildDownloadKey(msg)) == DownloadState.finished) {
            String localFile = DownloadRequestManager.getFilePathByFileName(getLocalFileName());
            if (localFile != null) {
                return localFile;
            }
        }
        return null;
    }

    /**
     * Key of the other party's source, the local message id and the other party's user id; for
     * example, source 2, id 57 and user "abc" give "2_57_abc".
     */
    private String buildDownloadKey(IMMessage msg) {
        Message.MessageUserInfo info = msg.message.getTalkOtherUserInfo();
        return info.mUserSource + "_" + msg.message.mLocalId + "_" + info.mUserId;
    }

    @Override
    protected void initData() {

    }
}
