package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.norrano.skin.ui.MainApplication;
import com.norrano.skin.ui.activity.CameraActivity;
import com.norrano.skin.ui.activity.PictureShowActivity;

import app.bridge.callback.BridgeHost;
import app.bridge.message.ParsedUrl;
import app.fileutil.FileUtils;
import app.image.loader.ImageSaver;
import app.image.loader.StringPair;
import app.net.http.HttpClient;
import app.net.http.HttpClient.ResponseCallback;
import app.webview.WebPageController;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

/** 图像模块：图片上传/下载、相机拍照、图片预览。 */
public class ImageModule
        extends BaseModule {
    public static String TAG = "f.f.a.f.e";
    public Context moduleContext;
    /**
     * Built without a Looper argument, so it runs on the looper of the thread that constructs the
     * module; DownloadListener posts what=0 here instead of showing the toast itself.
     */
    public Handler uiHandler;

    public ImageModule(Context context, WebPageController bridgeManager) {
        super(context, bridgeManager);
        this.moduleContext = context;
        this.uiHandler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    Toast.makeText(ImageModule.this.moduleContext, "\u4e0b\u8f7d\u6210\u529f", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    public void chooseImage(ParsedUrl msg, BridgeHost callback) {
        // The three keys are only checked for presence; none of them is passed on to
        // CameraActivity.
        if (this.hasMissingParam(msg.queryParams, "count", "sizeType", "sourceType")) {
            callback.sendResponse(msg, false, this.wrapErrorResult("PARAM_ERR", "\u5fc5\u987b\u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a"));
            return;
        }
        Intent intent = new Intent(this.moduleContext, CameraActivity.class);
        // The request is stored on the host, and msg.port doubles as the request code that
        // onResult uses to find it again.
        callback.addRequest(msg);
        this.launchActivityForResult(msg.port, intent, CameraActivity.class, callback);
    }

    public void downloadImage(ParsedUrl msg, BridgeHost callback) {
        try {
            Map params = msg.queryParams;
            if (this.hasMissingParam(params, "url")) {
                callback.sendResponse(msg, false, this.wrapErrorResult("PARAM_ERR", "url\u4e0d\u80fd\u4e3a\u7a7a"));
                return;
            }
            String imgUrl = (String)params.get("url");
            String imgName = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);
            String imgDir = FileUtils.getImageDir();
            imgDir = imgDir + File.separator + imgName;
            Toast.makeText(this.moduleContext, "\u4e0b\u8f7d\u4e2d...", Toast.LENGTH_SHORT).show();
            // The reply arrives later through DownloadListener. An exception thrown before the
            // thread starts ends the call with no response.
            new Thread(new ImageSaver(this.moduleContext, imgUrl, new DownloadListener(this, msg, callback))).start();
        }
        catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onResult(int reqCode, int resultCode, Object data) {
        // The host is taken and the module unregistered before the null check, so a result code
        // with no waiting host is ignored.
        BridgeHost bridgeHost = this.takeCallback(reqCode);
        ((MainApplication)((Activity)this.context).getApplication()).removeResultCallback(reqCode);
        if (bridgeHost == null) {
            return;
        }
        ParsedUrl webMessage = bridgeHost.findRequest(reqCode);
        // Only RESULT_OK with a Map payload and RESULT_CANCELED answer the page; any other result
        // code, or RESULT_OK with a non-Map payload, sends nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (data instanceof Map) {
                HashMap result = new HashMap();
                StringPair imagePair = (StringPair)((Map)data).get("image");
                result.put("localUrl", this.cacheImageUrl(bridgeHost, imagePair));
                bridgeHost.sendResponse(webMessage, true, BaseModule.wrapResult(0, result, "\u64cd\u4f5c\u6210\u529f"));
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            bridgeHost.sendResponse(webMessage, false, BaseModule.wrapResult(-1, data, "\u64cd\u4f5c\u5931\u8d25"));
        }
    }

    public void previewImage(ParsedUrl msg, BridgeHost callback) {
        int current;
        Map params = msg.queryParams;
        if (this.hasMissingParam(params, "urls")) {
            callback.sendResponse(msg, false, this.wrapErrorResult("PARAM_ERR", "\u5fc5\u987b\u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a"));
            return;
        }
        if (this.hasMissingParam(params, "cur")) {
            current = 0;
        } else {
            try {
                // cur is parsed as a number and rounded, so "2.6" gives 3; a value that is not
                // numeric falls back to 0.
                current = (int)Math.round(Double.parseDouble(params.get("cur").toString()));
            }
            catch (Exception ex) {
                current = 0;
            }
        }
        try {
            List urls = (List)params.get("urls");
            if (urls == null || urls.size() <= 0) {
                callback.sendResponse(msg, false, this.wrapErrorResult("PARAM_ERR", "urls\u4e0d\u80fd\u4e3a\u7a7a"));
                return;
            }
            Intent intent = new Intent(this.context, PictureShowActivity.class);
            String[] urlArray = new String[urls.size()];
            int i = 0;
            while (i < urls.size()) {
                final StringPair imagePair = callback.findResource((String)urls.get(i));
                // Uris registered by cacheImageUrl resolve to the pair's first string; any other
                // entry passes through unchanged.
                urlArray[i] = imagePair != null ? imagePair.first : (String)urls.get(i);
                ++i;
            }
            intent.putExtra("urls", urlArray);
            intent.putExtra("cur", current);
            this.context.startActivity(intent);
            // The response echoes msg.params. An exception in this block, such as urls not being a
            // List, is only printed, and the page gets no answer.
            callback.sendResponse(msg, true, super.wrapResult(msg.params));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void uploadImage(final ParsedUrl msg, final BridgeHost callback) {
        Map params = msg.queryParams;
        if (this.hasMissingParam(params, "filePath", "url", "fileName", "formData", "headData")) {
            callback.sendResponse(msg, false, this.wrapErrorResult("PARAM_ERR", "\u5fc5\u987b\u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a"));
            return;
        }
        // filePath must be a uri already registered on this host, such as a localUrl from
        // chooseImage; the pair's first string becomes the uploaded File.
        StringPair imagePair = callback.findResource((String)params.get("filePath"));
        ResponseCallback respCallback = new ResponseCallback(){

            @Override
            public void onError(Response response, Exception ex) {
                HashMap data = null;
                if (response != null) {
                    try {
                        data = (HashMap) JSON.parseObject(response.body().string(), HashMap.class);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // When there is an HTTP response, a code of 0 or less gives the same message
                    // as the -3 case and drops the parsed body. Otherwise the body, parsed as a
                    // map when possible, goes under result, and status carries the HTTP code.
                    Map errResult = response.code() <= 0 ? ImageModule.this.wrapErrorResult(null, "\u4e0a\u4f20\u8d85\u65f6\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u60c5\u51b5") : ImageModule.this.wrapErrorResult(data, "\u4e0a\u4f20\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc");
                    errResult.put("status", response.code());
                    callback.sendResponse(msg, false, errResult);
                } else {
                    Map errResult;
                    // With no response, the status comes from the exception text: -2 for a
                    // host-resolution failure, -3 for a timeout, and -4 for anything else.
                    if (ex.getMessage() != null && ex.getMessage().contains("No address associated with hostname")) {
                        errResult = ImageModule.this.wrapErrorResult(null, "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc");
                        errResult.put("status", -2);
                    } else if (ex.getMessage() != null && ex.getMessage().contains("timeout")) {
                        errResult = ImageModule.this.wrapErrorResult(null, "\u4e0a\u4f20\u8d85\u65f6\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u60c5\u51b5");
                        errResult.put("status", -3);
                    } else {
                        errResult = ImageModule.this.wrapErrorResult(null, "\u4e0a\u4f20\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc");
                        errResult.put("status", -4);
                    }
                    callback.sendResponse(msg, false, errResult);
                }
            }

            @Override
            public void onSuccess(Object data, Response response) {
                Map result = (Map)data;
                String debugMsg = ImageModule.TAG;
                String jsonStr = JSON.toJSONString(result);
                callback.sendResponse(msg, true, ImageModule.wrapResult(0, result, "\u8bf7\u6c42\u6210\u529f"));
            }
        };
        // headData and formData are turned into key/value lists by HttpClient.toKeyValues before
        // the upload.
        HttpClient.uploadFile((String)params.get("url"), respCallback, new File(imagePair.first), (String)params.get("fileName"), HashMap.class, HttpClient.toKeyValues((Map)params.get("headData")), HttpClient.toKeyValues((Map)params.get("formData")));
    }

}
