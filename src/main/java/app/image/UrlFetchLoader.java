package app.image;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import f.b.a.h_2;
import f.b.a.p.l;
import f.b.a.p.s.g_2;
import f.b.a.p.s.n;
import f.b.a.p.s.o;
import f.b.a.p.s.r;
import app.util.AppUtils;
import app.fileutil.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import okhttp3.Call;

/**
 * Serves each URL from a local cache file when one exists, otherwise from the network through
 * callFactory.
 */
public class UrlFetchLoader implements n {
    
    public final Call.Factory callFactory;

    public final Context appContext;

    /**
     * @param appContext The context.
     */
    public UrlFetchLoader(@NonNull Context appContext,
                          @NonNull Call.Factory callFactory) {
        // Holds the application context rather than the one passed in.
        this.appContext = appContext.getApplicationContext();
        this.callFactory = callFactory;
    }

    /**
     * 查找缓存文件，兼容 .0 和 .1 后缀
     */
    public static File findCachedFile(Context context, String url) {
        try {
            String baseCachePath = FileUtils.getWebViewCachePath(url);
            File baseFile = new File(baseCachePath);
            
            // 尝试 .0 和 .1 两个版本
            File parentDir = baseFile.getParentFile();
            String fileName = baseFile.getName();
            
            // Tries the path itself, then a ".1" sibling: "xxx.0" also tries "xxx.1", and "xxx"
            // tries "xxx.1". Empty files count as missing.
            File[] possibleFiles = {
                baseFile,  // 原始路径（如 xxx.0）
                new File(parentDir, fileName.endsWith(".0") ? fileName.substring(0, fileName.length() - 2) + ".1" : fileName + ".1")
            };
            
            for (File file : possibleFiles) {
                if (file.exists() && file.length() > 0) {
                    return file;
                }
            }
        } catch (Exception e) {
            // 查找失败时按无缓存处理
        }
        return null;
    }

    @Nullable
    @Override
    public n.a_2 a(@NonNull Object model, int width, int height,
                                            @NonNull l options) {
        // model must be a g_2; any other type fails the cast.
        return buildLoadData((g_2) model);
    }

    @Override
    public boolean b(@NonNull Object model) {
        // 总是处理 URL
        return true;
    }

    /**
     * 有本地缓存时读取缓存文件，否则从网络加载
     */
    @Nullable
    public n.a_2 buildLoadData(@NonNull g_2 url) {
        // 检查本地缓存
        File cachedFile = findCachedFile(appContext, url.c());
        
        if (cachedFile != null) {
            // 有本地缓存，创建一个包含文件路径的特殊 key
            // 这样 Glide 可以根据文件修改时间自动处理缓存更新
            String fileKey = url.c() + "#local#" + cachedFile.getAbsolutePath() + "#" + cachedFile.length() + "#" + cachedFile.lastModified();
            return new n.a_2<>(
                new UrlCacheKey(fileKey),
                new LocalFileFetcher(cachedFile)
            );
        }
        
        // 没有本地缓存，从网络下载
        // 使用原始 url，由 UrlCacheKey 提取缓存 key
        return new n.a_2<>(
            new UrlCacheKey(url.c()),
            new f.b.a.o.a.b_2(callFactory, url)
        );
    }

    /**
     * 本地文件获取器
     */
    public static class LocalFileFetcher implements f.b.a.p.q.d_2<InputStream> {
        /**
         * stream is opened by f and closed only by b; cancel does nothing.
         */
        public final File file;
        public InputStream stream;
        
        public LocalFileFetcher(File file) {
            this.file = file;
        }
        
        @Override
        public void f(@NonNull h_2 priority,
                               @NonNull f.b.a.p.q.d_2.a_2<? super InputStream> callback) {
            try {
                // A missing or unreadable file is reported through callback.c instead of being
                // thrown.
                stream = new FileInputStream(file);
                callback.d(stream);
            } catch (Exception e) {
                callback.c(e);
            }
        }

        @Override
        public void b() {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                // Ignore
            }
        }

        @Override
        public void cancel() {
            // Nothing to do
        }

        @NonNull
        @Override
        public Class<InputStream> a() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public f.b.a.p.a_2 e() {
            return f.b.a.p.a_2.LOCAL;
        }
    }

    /**
     * Factory for UrlFetchLoader.
     */
    public static class UrlLoaderFactory implements o<g_2, InputStream> {
        
        public final Call.Factory callFactory;

        public final Context appContext;

        public UrlLoaderFactory(Context appContext, Call.Factory callFactory) {
            this.appContext = appContext.getApplicationContext();
            this.callFactory = callFactory;
        }

        @NonNull
        @Override
        public n<g_2, InputStream> b(
                @NonNull r multiFactory) {
            // Each call builds a new UrlFetchLoader that shares this factory's context and
            // callFactory.
            return new UrlFetchLoader(appContext, callFactory);
        }

        @Override public void c() {
            // Do nothing.
        }
    }

    /**
     * 支持本地路径和标准 URL (https://...)
     */
    public static class StringLoader implements n {
        
        public final UrlFetchLoader urlLoader;
        public final n<Uri, InputStream> uriLoader;

        public StringLoader(Context context,
                          Call.Factory callFactory,
                          n<Uri, InputStream> uriLoader) {
            this.urlLoader = new UrlFetchLoader(context, callFactory);
            this.uriLoader = uriLoader;
        }

        @Nullable
        @Override
        public n.a_2 a(@NonNull Object model, int width, int height,
                                                @NonNull l options) {
            // model must be a String.
            String s = (String) model;
            Uri uri = Uri.parse(s);
            
            // 按 scheme 判断是否为网络地址
            boolean isHttp = uri != null && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()));
            
            // Only http and https, matched case-insensitively, go through urlLoader and its local
            // cache lookup. Everything else goes to uriLoader: a string with no scheme, such as
            // "/sdcard/a.png", is first wrapped as a file Uri, while "content:" or "file:" Uris
            // pass through unchanged.
            if (isHttp) {
                // 标准网络 URL，使用 UrlFetchLoader 处理缓存
                return urlLoader.buildLoadData(new g_2(s));
            } else {
                // 本地路径或其他，使用标准 Uri 处理
                Uri fileUri = uri.getScheme() == null 
                    ? Uri.fromFile(new File(s)) 
                    : uri;
                return uriLoader.a(fileUri, width, height, options);
            }
        }

        @Override
        public boolean b(@NonNull Object model) {
            // Accepts every non-blank string; whether it is a URL or a path is decided in a.
            return !AppUtils.isBlank((String) model);
        }
    }

    /**
     * Factory for StringLoader.
     */
    public static class StringLoaderFactory implements o<String, InputStream> {
        
        public final Context appContext;
        public final Call.Factory callFactory;

        public StringLoaderFactory(Context appContext, Call.Factory callFactory) {
            this.appContext = appContext.getApplicationContext();
            this.callFactory = callFactory;
        }

        @NonNull
        @Override
        public n<String, InputStream> b(
                @NonNull r multiFactory) {
            // Non-HTTP strings are handled by whatever Uri-to-InputStream loader multiFactory
            // provides.
            return new StringLoader(appContext, callFactory, multiFactory.c(Uri.class, InputStream.class));
        }

        @Override
        public void c() {
            // Do nothing.
        }
    }
}
