/*
 * Lets a WebView take its static resources from a local disk folder. onUrlLoading stores the page
 * url and user agent in volatile fields, since intercept may run on another thread, and fetch
 * sends them as Referer and User-Agent. intercept filters by extension, picks the MIME type and
 * fetches on a miss. It then stamps the file's modification time so that trim, which runs after
 * each stored download, ranks files by last use. A download goes to a .tmp file first and is
 * renamed into place, so a partial body is never served under the final name.
 */
package app.cache;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import app.fileutil.FileUtils;
import app.image.UrlCacheKey;
import app.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import com.bumptech.glide.load.engine.cache.SafeKeyGenerator;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Serves static web resources (scripts, styles, images, fonts) from cacheDir, each under its URL's
 * safe key and extension, a name the local image cache does not read; on a miss it fetches them
 * with its OkHttpClient, stores the whole body there and serves the stored file. The folder is
 * kept under cacheSize by dropping the oldest files. Pages and anything else are left to the WebView.
 */
public class CachedInterceptor implements ResourceInterceptor {
    /**
     * Compared with the lower-cased result of extensionOf, so "/a/b.JS?v=2" counts as "js"; the
     * query is not part of the path.
     */
    private static final String[] CACHED_TYPES = {"js", "css", "png", "jpg", "jpeg", "gif", "webp", "svg", "ico", "woff", "woff2", "ttf", "otf", "mp3"};

    private final OkHttpClient client;
    private final File cacheDir;
    private final long cacheSize;
    private volatile String referer;
    private volatile String userAgent;

    public CachedInterceptor(Builder builder) {
        this.cacheDir = builder.cacheDir;
        this.cacheSize = builder.cacheSize;
        this.client = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public OkHttpClient getClient() {
        return client;
    }

    @Override
    public void onUrlLoading(String url, String userAgent) {
        this.referer = url;
        this.userAgent = userAgent;
    }

    @Override
    public WebResourceResponse intercept(String url) {
        String ext = extensionOf(url);
        // The prefix also lets https through. Other schemes and unlisted extensions get null,
        // which leaves them to the WebView.
        if (!url.startsWith("http") || !Arrays.asList(CACHED_TYPES).contains(ext)) {
            return null;
        }
        // js and css get fixed types; other types come from MimeTypeMap, then from FileUtils when
        // MimeTypeMap has none.
        String mime = "js".equals(ext) ? "application/javascript" : "css".equals(ext) ? "text/css"
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime == null) {
            mime = FileUtils.getMimeType(url);
        }
        // The same URL always maps to the same file name, so a later request finds the stored
        // copy.
        File file = new File(cacheDir, new SafeKeyGenerator().getSafeKey(new UrlCacheKey(url)) + "." + ext);
        try {
            // An empty file counts as a miss and is fetched again.
            if (!file.exists() || file.length() == 0) {
                if (!fetch(url, file)) {
                    return null;
                }
            }
            file.setLastModified(System.currentTimeMillis());
            return new WebResourceResponse(mime, "UTF-8", new FileInputStream(file));
        } catch (Exception e) {
            return null;
        }
    }

    private boolean fetch(String url, File file) throws Exception {
        Request.Builder request = new Request.Builder().url(url);
        if (!AppUtils.isBlank(userAgent)) {
            request.header("User-Agent", userAgent);
        }
        if (!AppUtils.isBlank(referer) && referer.startsWith("http")) {
            request.header("Referer", referer);
        }
        try (Response response = client.newCall(request.build()).execute()) {
            // Non-2xx answers store nothing.
            if (!response.isSuccessful() || response.body() == null) {
                return false;
            }
            file.getParentFile().mkdirs();
            File tmp = new File(file.getPath() + ".tmp");
            try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            // When the rename fails, the temporary file is removed and intercept returns null.
            if (!tmp.renameTo(file)) {
                tmp.delete();
                return false;
            }
        }
        trim();
        return true;
    }

    /** Drops the least recently used files while the folder is larger than cacheSize. */
    private void trim() {
        File dir = cacheDir;
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        // Sums every entry in the folder, including any leftover .tmp file.
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        if (total <= cacheSize) {
            return;
        }
        // Oldest modification time first, so the files served least recently are deleted first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File f : files) {
            if (total <= cacheSize) {
                break;
            }
            total -= f.length();
            f.delete();
        }
    }

    private static String extensionOf(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null || path.lastIndexOf('.') < path.lastIndexOf('/')) {
            return "";
        }
        return path.substring(path.lastIndexOf('.') + 1).toLowerCase();
    }

    public static class Builder {
        /**
         * 100 MiB, which is 104,857,600 bytes.
         */
        public long cacheSize = 100L * 1024 * 1024;
        public File cacheDir;

        public Builder(Context context) {
            this.cacheDir = new File(context.getCacheDir(), "webViewCache");
        }
    }
}
