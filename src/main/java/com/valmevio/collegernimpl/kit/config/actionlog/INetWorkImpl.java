/*
 * Implements the component network interface on the shared Rx HTTP engine, with async and sync
 * forms of string requests, file downloads and file uploads. Each method builds an RxRequest from
 * a URL, params and a parser, maps the interface's GET or POST onto the engine's methods and
 * copies any headers. It then either returns an observable subscribed on the io scheduler or runs
 * the request on the calling thread, turning failures into an empty string or null.
 */
package com.valmevio.collegernimpl.kit.config.actionlog;

import com.dortefen.commoncode.network.Request;
import com.dortefen.commoncode.network.rx.RxHttpManager;
import com.dortefen.commoncode.network.rx.RxRequest;
import com.dortefen.commoncode.network.rx.parser.RxFileDownloadParser;
import com.dortefen.commoncode.network.rx.parser.RxStringParser;
import com.dortefen.wubacomponentapi.net.INetWork;

import java.io.File;
import java.util.Map;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * 请求的功能，请各业务线自己实现
 * */
public final class INetWorkImpl implements INetWork {

    @Override
    public Observable<String> httpAsync(String url, Method method, Map<String, String> header,
            Map<String, String> postParams) {
        // postParams is attached as parameters whatever the method is, so a GET carries them as
        // well.
        RxRequest<String> rxRequest = new RxRequest<String>()
                .setUrl(url)
                .addParamMap(postParams)
                .setParser(new RxStringParser());

        // No method is set before this branch, so a null method or any value other than GET and
        // POST leaves the request with whatever method RxRequest starts with.
        if (method == INetWork.Method.GET) {
            rxRequest.setMethod(Request.Method.GET);
        } else if (method == INetWork.Method.POST) {
            rxRequest.setMethod(Request.Method.POST);
        }

        // A null header map adds no headers; otherwise every entry is copied onto the request.
        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                rxRequest.addHeader(entry.getKey(), entry.getValue());
            }
        }

        // subscribeOn(io) makes the request start on an io thread, whichever thread subscribes.
        return RxHttpManager.getHttpEngine().exec(rxRequest)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public String httpSync(String url, Method method, Map<String, String> header,
            Map<String, String> postParams) {
        // Built the same way as in httpAsync; only execution differs, running on the calling
        // thread and blocking until the engine returns.
        RxRequest<String> rxRequest = new RxRequest<String>()
                .setUrl(url)
                .addParamMap(postParams)
                .setParser(new RxStringParser());

        if (method == INetWork.Method.GET) {
            rxRequest.setMethod(Request.Method.GET);
        } else if (method == INetWork.Method.POST) {
            rxRequest.setMethod(Request.Method.POST);
        }

        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                rxRequest.addHeader(entry.getKey(), entry.getValue());
            }
        }

        // Any Throwable is swallowed and reported as an empty string, so callers cannot tell a
        // failure from an empty body.
        String result = "";
        try {
            result = RxHttpManager.getHttpEngine().execSync(rxRequest).exec();
        } catch (Throwable throwable) {
            result = "";
        }
        return result;
    }

    /**
     * savePath names the target file itself, while RNNetHandler passes only a directory.
     */
    @Override
    public Observable<File> downFileAsync(String downloadUrl, Method method, String savePath, Map<String, String> header,
            Map<String, String> postParams) {
        // GET is set first so it is the default when method is neither GET nor POST. The
        // branch below may override it.
        RxRequest<File> fileRxRequest = new RxRequest<File>()
                .setUrl(downloadUrl)
                .setMethod(Request.Method.GET)
                .addParamMap(postParams)
                .setDownloadFile(savePath)
                .setParser(new RxFileDownloadParser());

        if (method == INetWork.Method.GET) {
            fileRxRequest.setMethod(Request.Method.GET);
        } else if (method == INetWork.Method.POST) {
            fileRxRequest.setMethod(Request.Method.POST);
        }

        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                fileRxRequest.addHeader(entry.getKey(), entry.getValue());
            }
        }

        return RxHttpManager.getHttpEngine().exec(fileRxRequest)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public File downFileSync(String downloadUrl, Method method, String savePath, Map<String, String> header,
            Map<String, String> postParams) {
        // Built the same way as in downFileAsync, with GET set first as the fallback method.
        RxRequest<File> fileRxRequest = new RxRequest<File>()
                .setUrl(downloadUrl)
                .setMethod(Request.Method.GET)
                .addParamMap(postParams)
                .setDownloadFile(savePath)
                .setParser(new RxFileDownloadParser());

        if (method == INetWork.Method.GET) {
            fileRxRequest.setMethod(Request.Method.GET);
        } else if (method == INetWork.Method.POST) {
            fileRxRequest.setMethod(Request.Method.POST);
        }

        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                fileRxRequest.addHeader(entry.getKey(), entry.getValue());
            }
        }

        // file stays null if execution throws; the stack trace is printed and null is returned, so
        // callers must check for null.
        File file = null;
        try {
            file = RxHttpManager.getHttpEngine().execSync(fileRxRequest).exec();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return file;
    }

    @Override
    public Observable<String> uploadFileAsync(String uploadUrl, Map<String, String> header, Map<String, String> postParams,
            String formName, String fileName, File file) {

        // Uploads are always POST; the file is attached under formName with fileName and the
        // application/octet-stream type.
        RxRequest<String> request = new RxRequest<String>()
                .setMethod(Request.Method.POST)
                .setUrl(uploadUrl)
                .addParamMap(postParams)
                .addFile(formName, fileName, file, "application/octet-stream")
                .setParser(new RxStringParser());

        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }

        return RxHttpManager.getHttpEngine().exec(request)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public String uploadFileSync(String uploadUrl, Map<String, String> header, Map<String, String> postParams,
            String formName, String fileName, File file) {
        // Same request as in uploadFileAsync, run on the calling thread.
        RxRequest<String> request = new RxRequest<String>()
                .setMethod(Request.Method.POST)
                .setUrl(uploadUrl)
                .addParamMap(postParams)
                .addFile(formName, fileName, file, "application/octet-stream")
                .setParser(new RxStringParser());

        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }

        // Any failure returns an empty string, as in httpSync.
        try {
            return (String) RxHttpManager.getHttpEngine().execSync(request).exec();
        } catch (Throwable throwable) {
            return "";
        }
    }

    @Override
    public Observable<String> uploadBytesAsync(String uploadUrl, Map<String, String> header, Map<String, String> postParams,
            String formName, String fileName, byte[] bytes) {
        return null;
    }

    @Override
    public String uploadBytesSync(String uploadUrl, Map<String, String> header, Map<String, String> postParams, String formName,
            String fileName, byte[] bytes) {
        return null;
    }
}
