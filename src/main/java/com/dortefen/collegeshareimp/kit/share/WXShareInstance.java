/*
 * Sends share content to WeChat through the API handle that ShareManager created, so
 * ShareManager.init must run before this class is constructed. Text, mini program content and
 * links that carry a thumb string build a WXMediaMessage and send it at once. Images, and links
 * with no thumb, first decode the image URL on an io thread and then send on the main thread.
 * sendMessage picks the target scene from the platform code, and buildTransaction tags each
 * request. handleResult maps WeChat's reply onto the listener kept in ShareProxy.
 */
package com.dortefen.collegeshareimp.kit.share;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.dortefen.collegeshareapi.interfaces.IShareListener;
import com.dortefen.collegeshareimp.kit.manager.ShareManager;
import com.dortefen.collegeshareimp.kit.utils.ShareImageDecoder;
import com.dortefen.collegeshareimp.kit.utils.ShareProxy;
import com.dortefen.collegeshareimp.lib.model.ShareBean;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 微信分享
 */
public class WXShareInstance implements ShareInstance {

    /**
     * Copied from ShareManager.wxApi at construction, so it is null if init has not run yet.
     */
    private IWXAPI api;
    /**
     * These two limits are passed to ShareImageDecoder.compress2Byte when building a link
     * thumbnail: 200 is the longest side in pixels, and 256 * 1024 = 262144 is the byte budget.
     */
    private final static int thumbMaxSide = 200;
    private final static int maxThumbSize = 256 * 1024;//256K

    /**
     * The context and id arguments are not read; the handle always comes from ShareManager.
     */
    public WXShareInstance(Context context, String id) {
        api = ShareManager.wxApi;
    }

    /**
     * Sends only the bean's title as the text body. Context and listener go unused here, so no
     * begin or failure callback is raised by this method.
     */
    @Override
    public void shareText(final int platform, final Context context, final ShareBean shareBean, final IShareListener shareListener) {
        // 初始化一个 WXTextObject 对象
        WXTextObject textObj = new WXTextObject();
        textObj.text = shareBean.getTitle();

        // 用 WXTextObject 对象初始化一个 WXMediaMessage 对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;

        sendMessage(platform, msg, buildTransaction("text"));
    }

    @Override
    public void shareUrl(final int platform, ShareBean shareBean, Context context, IShareListener shareListener) {
        // With neither a thumb nor an image URL there is no picture for the link, so the share
        // fails at once and nothing is sent.
        if (TextUtils.isEmpty(shareBean.getThumb()) && TextUtils.isEmpty(shareBean.getImageUrl())) {
            shareListener.shareFailure();
            return;
        }
        // A non-empty thumb wins over the image URL: the thumb is sent directly, while the image
        // URL path must be decoded and compressed first.
        if (!TextUtils.isEmpty(shareBean.getThumb())) {
            shareWebpage(platform, shareBean);
        } else {
            shareWebpageWithImage(platform, shareBean, context, shareListener);
        }
    }

    @Override
    public void shareImage(final int platform, final Context context, final ShareBean shareBean, final IShareListener shareListener) {
        // Runs on an io thread. ShareImageDecoder.decode turns the image URL into a local file
        // path, and any thrown exception is routed to onError.
        Observable<String> stringObservable = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) {
                try {
                    String path = ShareImageDecoder.decode(context, shareBean.getImageUrl());
                    if (TextUtils.isEmpty(path)) {
                        e.onError(new Exception());
                    }
                    e.onNext(path);
                } catch (Exception exp) {
                    e.onError(exp);
                }
            }
        });

        // Decoding runs off the main thread, while the send and the listener callbacks run on the
        // main thread. shareBegin fires at subscribe time, before decoding finishes.
        stringObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                shareListener.shareBegin();
            }

            @Override
            public void onNext(String value) {
                //分享图片
                WXImageObject imageObj = new WXImageObject();
                // WeChat reads the image from this local path rather than from inline bytes.
                imageObj.setImagePath(value);

                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imageObj;

                sendMessage(platform, msg, buildTransaction("image"));

                // Success is reported as soon as the request is handed to WeChat, not when WeChat
                // replies.
                shareListener.shareSuccess();
            }

            @Override
            public void onError(Throwable e) {
                // A decode exception or an empty path both end here as shareFailure.
                shareListener.shareFailure();
            }

            @Override
            public void onComplete() {

            }
        });

    }

    @Override
    public void shareApplets(final int platForm, final Context context, final ShareBean shareBean, final IShareListener shareListener) {
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = shareBean.getContentUri(); // 兼容低版本的网页链接
        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
        miniProgramObj.userName = shareBean.getAppId();     // 小程序原始id
        miniProgramObj.path = shareBean.getPath();            //小程序页面路径

        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = shareBean.getTitle();                    // 小程序消息title
        msg.description = shareBean.getDesc();               // 小程序消息desc
        msg.thumbData = shareBean.getThumb().getBytes();                      // 小程序消息封面图片

        // Builds its own request instead of calling sendMessage, so the scene is always the chat
        // session, whatever platForm holds.
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("miniProgram");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * 无缩略图，通过图片地址压缩生成缩略图
     */
    private void shareWebpageWithImage(final int platform, final ShareBean shareBean, final Context context, final IShareListener shareListener) {
        // On an io thread, decodes the image URL to a local path and compresses that file into
        // thumbnail bytes within thumbMaxSide and maxThumbSize.
        Observable<byte[]> bytesObservable = Observable.create(new ObservableOnSubscribe<byte[]>() {
            @Override
            public void subscribe(ObservableEmitter<byte[]> e) {
                try {
                    String path = ShareImageDecoder.decode(context, shareBean.getImageUrl());
                    e.onNext(ShareImageDecoder.compress2Byte(path, thumbMaxSide, maxThumbSize));
                } catch (Exception exp) {
                    e.onError(exp);
                }
            }
        });

        // Uses the same threading as shareImage. The webpage message is built only after the
        // thumbnail bytes arrive.
        bytesObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<byte[]>() {
            @Override
            public void onSubscribe(Disposable d) {
                shareListener.shareBegin();
            }

            @Override
            public void onNext(byte[] value) {
                WXWebpageObject webPage = new WXWebpageObject();
                webPage.webpageUrl = shareBean.getContentUri();

                WXMediaMessage msg = new WXMediaMessage(webPage);
                msg.title = shareBean.getTitle();
                msg.description = shareBean.getDesc();
                msg.thumbData = value;

                sendMessage(platform, msg, buildTransaction("webpage"));

                // As in shareImage, success is reported right after the request is sent.
                shareListener.shareSuccess();
            }

            @Override
            public void onError(Throwable e) {
                shareListener.shareFailure();
            }

            @Override
            public void onComplete() {

            }
        });

    }

    /**
     * Synchronous path: the thumb string's bytes in the platform default charset become the
     * thumbnail data, and no listener callback is raised here.
     */
    private void shareWebpage(int platform, ShareBean shareBean) {
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = shareBean.getContentUri();

        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = shareBean.getTitle();
        msg.description = shareBean.getDesc();
        msg.thumbData = shareBean.getThumb().getBytes();

        sendMessage(platform, msg, buildTransaction("webpage"));
    }

    @Override
    public void handleResult(Intent intent) {
        // The SDK parses the Intent WeChat returned and calls onResp. The outcome goes to
        // ShareProxy.listener, which is cleared by ShareProxy.recycle.
        api.handleIntent(intent, new IWXAPIEventHandler() {

            @Override
            public void onResp(BaseResp resp) {
                // ERR_OK maps to success and ERR_USER_CANCEL to cancel; every other code maps to
                // failure.
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_OK: {
                        ShareProxy.listener.shareSuccess();
                        break;
                    }
                    case BaseResp.ErrCode.ERR_USER_CANCEL: {
                        ShareProxy.listener.shareCancel();
                        break;
                    }
                    default: {
                        ShareProxy.listener.shareFailure();
                    }
                }
            }

            @Override
            public void onReq(BaseReq req) {

            }
        });
    }

    @Override
    public void recycle() {

    }

    @Override
    public boolean isInstall(Context context) {
        // Asks the WeChat SDK whether the WeChat app is on the device. When this is false,
        // ShareProxy shows getMsg as a toast.
        return api.isWXAppInstalled();
    }

    @Override
    public String getMsg() {
        return "微信未安装";
    }

    private void sendMessage(int platform, WXMediaMessage message, String transation) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();

        req.transaction = transation;
        req.message = message;
        // The scene is the timeline when platform equals ShareBean.TYPE_APPLETS (4), and the
        // one-to-one chat session otherwise; for example, platform 3 goes to the session.
        req.scene = platform == ShareBean.TYPE_APPLETS ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

        api.sendReq(req);
    }

    private String buildTransaction(final String type) {
        // Prefixes the type with the current time in milliseconds, so a time of 1234 with type
        // "text" gives "1234text". Requests of the same type sent in different milliseconds
        // therefore get distinct ids.
        return System.currentTimeMillis() + type;
    }
}
