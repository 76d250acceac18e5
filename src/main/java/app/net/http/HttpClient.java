/*
 * Shared OkHttp wrapper that builds GET, form POST, multipart upload and download requests and
 * delivers results to a ResponseCallback. Each request method takes the lazily created singleton
 * and enqueues the call; every method except download attaches the common AppConfig headers.
 * execute turns the body into a String or, through fastjson, an object of the given class, while
 * DownloadCallback writes the body to a file. Both paths report through notifySuccess or
 * notifyFailure, which post SuccessDispatch or FailureDispatch to the singleton's main-thread
 * Handler, or call the callback inline when the handler is null.
 */
package app.net.http;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import app.util.AppConfig;
import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {

    /**
     * Created on the first getInstance call; every static request method goes through it.
     */
    public static HttpClient instance;
    /**
     * Replaced by the configured client in the constructor. On the NoSuchAlgorithmException path
     * this default client stays, without the timeouts set below.
     */
    public OkHttpClient client = new OkHttpClient();
    /**
     * Thread on which callbacks run; when null, the notify helpers call the callback directly on
     * OkHttp's callback thread.
     */
    public Handler handler;

    @SuppressLint("TrulyRandom")
    public HttpClient(Handler handler) {
        this.handler = handler;
        try {
            SecureRandom random = new SecureRandom();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            try {
                // Null key and trust managers make the context use the platform defaults.
                sslContext.init(null, null, random);
            } catch (KeyManagementException e) {
                e.getMessage();
            }
            // Connects fail after 10 seconds, reads and writes after 120; the pool keeps up to 5
            // idle connections for 5 minutes each.
            OkHttpClient.Builder builder = this.client
                    .newBuilder()
                    .connectTimeout(10L, TimeUnit.SECONDS)
                    .readTimeout(120L, TimeUnit.SECONDS)
                    .writeTimeout(120L, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES));
            // the custom socket factory is only applied below API 29
            if (Build.VERSION.SDK_INT < 29) {
                builder.sslSocketFactory(sslContext.getSocketFactory());
            }
            this.client = builder.build();
        } catch (NoSuchAlgorithmException e) {
            e.getMessage();
        }
    }

    /**
     * client must be non-null because its handler is read first. response is null for transport
     * errors and error is null for unsuccessful status codes. Exceptions thrown by onError in the
     * inline path are swallowed.
     */
    public static void notifyFailure(HttpClient client, Response response, Exception e, ResponseCallback callback) {
        if (client.handler == null) {
            if (callback != null) {
                try {
                    callback.onError(response, e);
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }

        } else {
            client.handler.post(new FailureDispatch(client, callback, response, e));
        }
    }

    /**
     * Same routing as notifyFailure: inline when there is no handler, otherwise posted as a
     * SuccessDispatch.
     */
    public static void notifySuccess(HttpClient client, Object data, Response response, ResponseCallback callback) {
        if (client.handler == null) {
            if (callback != null) {
                try {
                    callback.onSuccess(data, response);
                } catch (Exception e) {
                    e.getMessage();
                }
            }

        } else {
            client.handler.post(new SuccessDispatch(client, callback, data, response));
        }
    }

    /**
     * Sends a bare GET without the AppConfig headers and without buildUrl, so url must already be
     * absolute. The success data is the absolute path of dir/fileName.
     */
    public static void download(String url, String dir, String fileName, ResponseCallback callback) {
        HttpClient client = getInstance();
        Request request = (new Request.Builder()).url(url).build();
        long startTime = System.currentTimeMillis();
        client.client.newCall(request).enqueue(new DownloadCallback(client, callback, startTime, dir, fileName));
    }

    public static void get(String url, Map<String, Object> params, ResponseCallback<?> callback, Class<?> cls) {
        // buildUrl appends the query parameters; cls later selects how execute converts the body.
        String buildUrl = getInstance().buildUrl(url, params);
        HttpClient client = getInstance();
        // X-tId joins the device code and the current millisecond time, e.g. device code abc at
        // time 1234 gives abc_1234. A null device code yields null_1234, and X-sId is then
        // omitted.
        Request.Builder builder = new Request.Builder()
                .addHeader("User-Agent", AppConfig.userAgent)
                .addHeader("X-tId", AppConfig.deviceCode + "_" + System.currentTimeMillis());
        if (AppConfig.deviceCode != null) {
            builder = builder.addHeader("X-sId", AppConfig.deviceCode);
        }
        builder = builder
                .addHeader("Locale", AppConfig.getCurrentLanguage())
                .addHeader("Cookie", "access_token=" + AppConfig.accessToken);
        Request request = builder.url(buildUrl).build();
        client.execute(callback, request, cls);
    }

    /**
     * Double-checked lazy creation under the class lock. The Handler is bound to the main Looper,
     * so callbacks from the static helpers run on the main thread.
     */
    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient(new Handler(Looper.getMainLooper()));
                }
            }
        }

        return instance;
    }

    /**
     * Copies entries in the map's iteration order, converting key and value with toString. A null
     * map gives an empty array, and a null value stays null.
     */
    public static KeyValue[] toKeyValues(Map map) {
        KeyValue[] pickers;
        if (map == null) {
            pickers = new KeyValue[0];
        } else {
            pickers = new KeyValue[map.size()];

            int i = 0;
            for (Object item : map.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                pickers[i++] = new KeyValue(entry.getKey().toString(), entry.getValue() == null ? null : entry.getValue().toString());
            }
        }

        return pickers;
    }

    /**
     * Builds a multipart form: each httpParams entry becomes a plain part, followed by one file
     * part named filePartName whose content type is guessed from the file name. headerParams are
     * added before the standard headers. buildUrl with null params only prefixes a relative url
     * with AppConfig.baseUrl.
     */
    public static void uploadFile(String url, ResponseCallback callback, File file, String filePartName, Class<?> cls, KeyValue[] headerParams, KeyValue... httpParams) {
        HttpClient client = getInstance();
        url = client.buildUrl(url, null);
        File[] files = new File[1];
        files[0] = file;
        String[] fileKeys = new String[1];
        fileKeys[0] = filePartName;
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        for (KeyValue param : httpParams) {
            RequestBody requestBody = RequestBody.create(null, param.value);
            Headers headers = Headers.of("Content-Disposition", "form-data; name=\"" + param.key + "\"");
            builder.addPart(headers, requestBody);
        }

        // files always has exactly one slot; a null file adds no file part.
        for (int i = 0; i < files.length; ++i) {
            if (files[i] != null) {
                File file1 = files[i];
                String fileName = file1.getName();
                RequestBody body = RequestBody.create(MediaType.parse(client.guessContentType(fileName)), file1);
                builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + fileKeys[i] + "\"; filename=\"" + fileName + "\""), body);
            }
        }

        MultipartBody requestBody = builder.build();
        Request.Builder requestBuilder = new Request.Builder();
        if (headerParams != null) {
            for (KeyValue keyValue : headerParams) {
                requestBuilder.addHeader(keyValue.key, keyValue.value);
            }
        }

        requestBuilder = requestBuilder
                .addHeader("User-Agent", AppConfig.userAgent)
                .addHeader("X-tId", AppConfig.deviceCode + "_" + System.currentTimeMillis());
        if (AppConfig.deviceCode != null) {
            requestBuilder = requestBuilder.addHeader("X-sId", AppConfig.deviceCode);
        }
        requestBuilder = requestBuilder
                .addHeader("Locale", AppConfig.getCurrentLanguage())
                .addHeader("Cookie", "access_token=" + AppConfig.accessToken);
        Request request = requestBuilder.url(url).post(requestBody).build();
        file.getAbsolutePath();
        JSON.toJSONString(headerParams);
        JSON.toJSONString(httpParams);
        client.execute(callback, request, cls);
    }

    /**
     * Entries with null values are dropped, so {a=1, b=null} posts only a=1. A null map posts an
     * empty form.
     */
    public static void postForm(String url, ResponseCallback callback, Map<String, String> params, Class<?> cls) {
        HttpClient client = getInstance();
        String buildUrl = client.buildUrl(url, null);
        KeyValue[] keyValues = toKeyValues(params);
        FormBody.Builder formBuilder = new FormBody.Builder();

        for (KeyValue keyValue : keyValues) {
            if (keyValue.value != null) {
                formBuilder.add(keyValue.key, keyValue.value);
            }
        }

        Request.Builder builder = (new Request.Builder())
                .addHeader("User-Agent", AppConfig.userAgent)
                .addHeader("X-tId", AppConfig.deviceCode + "_" + System.currentTimeMillis());
        if (AppConfig.deviceCode != null) {
            builder = builder.addHeader("X-sId", AppConfig.deviceCode);
        }
        builder = builder
                .addHeader("Locale", AppConfig.getCurrentLanguage())
                .addHeader("Cookie", "access_token=" + AppConfig.accessToken);
        FormBody formBody = formBuilder.build();
        Request request = builder.url(buildUrl).post(formBody).build();
        client.execute(callback, request, cls);
    }

    /**
     * Like uploadFile, but the file part comes from a byte array. guessContentType(null) always
     * gives application/octet-stream, and fileName only fills the filename attribute.
     */
    public static void uploadBytes(String url, ResponseCallback callback, byte[] bytes, String fileName, String filePartName, Class<?> cls, KeyValue[] headerParams, KeyValue... httpParams) {
        HttpClient client = getInstance();
        String buildUrl = client.buildUrl(url, null);
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        for (KeyValue param : httpParams) {
            RequestBody partBody = RequestBody.create(null, param.value);
            Headers partHeaders = Headers.of("Content-Disposition", "form-data; name=\"" + param.key + "\"");
            multipartBuilder.addPart(partHeaders, partBody);
        }

        RequestBody bodyRequest = RequestBody.create(MediaType.parse(client.guessContentType(null)), bytes);
        Headers fileHeaders = Headers.of("Content-Disposition", "form-data; name=\"" + filePartName + "\"; filename=\"" + fileName + "\"");
        multipartBuilder.addPart(fileHeaders, bodyRequest);
        MultipartBody requestBody = multipartBuilder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder = requestBuilder
                .addHeader("User-Agent", AppConfig.userAgent)
                .addHeader("X-tId", AppConfig.deviceCode + "_" + System.currentTimeMillis());
        if (AppConfig.deviceCode != null) {
            requestBuilder = requestBuilder.addHeader("X-sId", AppConfig.deviceCode);
        }
        requestBuilder = requestBuilder
                .addHeader("Locale", AppConfig.getCurrentLanguage())
                .addHeader("Cookie", "access_token=" + AppConfig.accessToken);
        Request request = requestBuilder.url(buildUrl).post(requestBody).build();
        JSON.toJSONString(null);
        JSON.toJSONString(httpParams);
        client.execute(callback, request, cls);
    }

    /**
     * Enqueues the request and converts the outcome. elapsedMillis measures from enqueue until
     * OkHttp's callback and is set before dispatch.
     */
    public final void execute(ResponseCallback callback, Request request, Class<?> cls) {
        long startTime = System.currentTimeMillis();

        this.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.elapsedMillis = System.currentTimeMillis() - startTime;
                }

                HttpClient.notifyFailure(HttpClient.this, null, e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (callback != null) {
                    callback.elapsedMillis = System.currentTimeMillis() - startTime;
                }

                System.currentTimeMillis();

                String contentType = response.header("content-type");
                request.url().toString();

                try {
                    // The body is parsed when the content type mentions application/json or the
                    // status is 200. So a 404 with a JSON body still reaches onSuccess, and a 200
                    // text body goes to fastjson unless cls is String.
                    if ((contentType != null && contentType.contains("application/json")) || response.code() == 200) {
                        // string() reads the whole body into memory; the finally block closes the
                        // response on every path.
                        String json = response.body().string();
                        String msg = response.request().url() + "  " + cls.getName().substring(cls.getName().lastIndexOf(".")) + " 请求的数据 ====  " + json;
                        if (cls == String.class) {
                            HttpClient.notifySuccess(HttpClient.this, json, response, callback);
                        } else {
                            // A parse failure throws into the catch below and is reported through
                            // notifyFailure together with the response.
                            Object data = JSON.parseObject(json, cls);
                            HttpClient.notifySuccess(HttpClient.this, data, response, callback);
                        }
                    } else {
                        HttpClient.notifyFailure(HttpClient.this, response, null, callback);
                    }
                } catch (Exception e) {
                    HttpClient.notifyFailure(HttpClient.this, response, e, callback);
                } finally {
                    try {
                        response.close();
                    } catch (Exception e) {
                        e.getMessage();
                    }

                }

            }
        });
    }

    /**
     * A url without "http" anywhere counts as relative. With params, each value that
     * AppUtils.isBlank does not flag is encoded and appended in map iteration order, using ? first
     * and & after, e.g. "/list" with {page=2, q=a b} gives baseUrl + "/list?page=2&q=a%20b". An
     * absolute url with null params is returned unchanged.
     */
    public final String buildUrl(String url, Map<String, Object> params) {

        // 不是拼接全地址
        boolean relative = !url.contains("http");
        if (relative || params != null) {
            if (params == null) {
                url = AppConfig.baseUrl + url;
            } else {
                for (String o : params.keySet()) {
                    if (!AppUtils.isBlank(params.get(o))) {
                        if (!url.contains("?")) {
                            url = url + "?" + o + "=" + Uri.encode(String.valueOf(params.get(o)));
                        } else {
                            url = url + "&" + o + "=" + Uri.encode(String.valueOf(params.get(o)));
                        }
                    }
                }

                // Uri.encode already escapes values, so this catches spaces in keys or in the url
                // itself.
                if (!AppUtils.isBlank(url) && url.contains(" ")) {
                    url = url.replace(" ", "%20");
                }

                // The base is prefixed only after the query is built, so a ? in the base never
                // affects the ? versus & choice above.
                if (relative) {
                    url = AppConfig.baseUrl + url;
                }
            }
        }
        return url;
    }

    /**
     * Looks the name up in the platform's file name map. A null or blank name, or an unknown
     * extension, falls back to application/octet-stream.
     */
    public final String guessContentType(String fileName) {
        String contentTypeFor = null;
        if (!AppUtils.isBlank(fileName)) {
            contentTypeFor = URLConnection.getFileNameMap().getContentTypeFor(fileName);
        }

        if (contentTypeFor == null) {
            contentTypeFor = "application/octet-stream";
        }

        return contentTypeFor;
    }

    /**
     * Name-value pair used for form fields, multipart text parts and extra headers. The value may
     * be null when toKeyValues builds it from a map.
     */
    public static class KeyValue {
        public String key;
        public String value;

        public KeyValue(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * data arrives as a String, an object parsed into the requested class, or a file path for
     * downloads. elapsedMillis is written just before either method is called.
     */
    public abstract static class ResponseCallback<T> {
        public long elapsedMillis;

        public ResponseCallback() {
        }

        public abstract void onSuccess(T data, Response response);

        public abstract void onError(Response response, Exception error);
    }
}
