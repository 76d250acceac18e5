/*
 * Glide model loaders that serve an image from a file already cached on disk when one exists, and
 * otherwise fetch it over the network with OkHttp. StringLoader sends http and https strings to
 * UrlFetchLoader and all other strings to Glide's Uri loader, treating strings without a scheme as
 * file paths. UrlFetchLoader looks up the cache file for the URL and picks either LocalFileFetcher
 * or OkHttpStreamFetcher, keyed by a UrlCacheKey in both cases. The two factories hold only the
 * application context and the OkHttp call factory, and build a new loader each time Glide asks for
 * one.
 */
package app.image;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import app.util.AppUtils;
import app.fileutil.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import okhttp3.Call;

public class UrlFetchLoader implements ModelLoader<GlideUrl, InputStream> {
    
    public final Call.Factory callFactory;

    public final Context appContext;

    /**
     * @param appContext The context.
     */
    public UrlFetchLoader(@NonNull Context appContext,
                          @NonNull Call.Factory callFactory) {
        // Keeping the application context means the loader does not hold on to whatever context
        // was passed in.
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
            
            // Candidates are the path FileUtils.getWebViewCachePath returns and a sibling ending
            // in ".1": "x.0" gives "x.1", and a name without ".0" just gets ".1" appended.
            File[] possibleFiles = {
                baseFile,  // 原始路径（如 xxx.0）
                new File(parentDir, fileName.endsWith(".0") ? fileName.substring(0, fileName.length() - 2) + ".1" : fileName + ".1")
            };
            
            for (File file : possibleFiles) {
                // The base path is checked first; an empty file counts as absent, so the next
                // candidate or the network is used.
                if (file.exists() && file.length() > 0) {
                    return file;
                }
            }
        } catch (Exception e) {
            // 查找失败时按无缓存处理
        }
        // Null, also returned when the lookup throws, makes buildLoadData fall back to the
        // network.
        return null;
    }

    @Nullable
    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(@NonNull GlideUrl model, int width, int height,
                                            @NonNull Options options) {
        // Width, height and options play no part in choosing the source or the key.
        return buildLoadData(model);
    }

    /**
     * Accepting every GlideUrl means this loader, once registered, claims all URL models that
     * reach it.
     */
    @Override
    public boolean handles(@NonNull GlideUrl model) {
        // 总是处理 URL
        return true;
    }

    /**
     * 有本地缓存时读取缓存文件，否则从网络加载
     */
    @Nullable
    public ModelLoader.LoadData<InputStream> buildLoadData(@NonNull GlideUrl url) {
        // 检查本地缓存
        File cachedFile = findCachedFile(appContext, url.getCacheKey());
        
        if (cachedFile != null) {
            // 有本地缓存，创建一个包含文件路径的特殊 key
            // 这样 Glide 可以根据文件修改时间自动处理缓存更新
            String fileKey = url.getCacheKey() + "#local#" + cachedFile.getAbsolutePath() + "#" + cachedFile.length() + "#" + cachedFile.lastModified();
            // UrlCacheKey treats everything after the first '#' as a fragment and keeps it, so the
            // file's path, size and time really end up in the key.
            return new ModelLoader.LoadData<>(
                new UrlCacheKey(fileKey),
                new LocalFileFetcher(cachedFile)
            );
        }
        
        // 没有本地缓存，从网络下载
        // 使用原始 url，由 UrlCacheKey 提取缓存 key
        return new ModelLoader.LoadData<>(
            new UrlCacheKey(url.getCacheKey()),
            new OkHttpStreamFetcher(callFactory, url)
        );
    }

    /**
     * 本地文件获取器
     */
    public static class LocalFileFetcher implements DataFetcher<InputStream> {
        /**
         * stream is opened by loadData and closed only by cleanup; cancel does nothing.
         */
        public final File file;
        public InputStream stream;
        
        public LocalFileFetcher(File file) {
            this.file = file;
        }
        
        @Override
        public void loadData(@NonNull Priority priority,
                               @NonNull DataFetcher.DataCallback<? super InputStream> callback) {
            try {
                // A missing or unreadable file is reported through callback.onLoadFailed instead of being
                // thrown.
                stream = new FileInputStream(file);
                // The stream is kept in the field so cleanup can close it after Glide has consumed
                // it.
                callback.onDataReady(stream);
            } catch (Exception e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
            try {
                // Null when loadData never ran or failed to open the file.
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
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            // Reported as LOCAL so Glide knows the bytes came from the device and not from a
            // remote source.
            return DataSource.LOCAL;
        }
    }

    /**
     * Factory for UrlFetchLoader.
     */
    public static class UrlLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream> {
        
        public final Call.Factory callFactory;

        public final Context appContext;

        public UrlLoaderFactory(Context appContext, Call.Factory callFactory) {
            this.appContext = appContext.getApplicationContext();
            this.callFactory = callFactory;
        }

        @NonNull
        @Override
        public ModelLoader<GlideUrl, InputStream> build(
                @NonNull MultiModelLoaderFactory multiFactory) {
            // Each call creates a fresh loader sharing this factory's context and call factory.
            return new UrlFetchLoader(appContext, callFactory);
        }

        @Override public void teardown() {
            // Do nothing.
        }
    }

    /**
     * 支持本地路径和标准 URL (https://...)
     */
    public static class StringLoader implements ModelLoader<String, InputStream> {
        
        public final UrlFetchLoader urlLoader;
        public final ModelLoader<Uri, InputStream> uriLoader;

        public StringLoader(Context context,
                          Call.Factory callFactory,
                          ModelLoader<Uri, InputStream> uriLoader) {
            // Builds its own UrlFetchLoader rather than going through the registry, so http
            // strings always get the cache-file lookup.
            this.urlLoader = new UrlFetchLoader(context, callFactory);
            this.uriLoader = uriLoader;
        }

        @Nullable
        @Override
        public ModelLoader.LoadData<InputStream> buildLoadData(@NonNull String s, int width, int height,
                                                @NonNull Options options) {
            Uri uri = Uri.parse(s);
            
            // 按 scheme 判断是否为网络地址
            boolean isHttp = uri != null && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()));
            
            if (isHttp) {
                // 标准网络 URL，使用 UrlFetchLoader 处理缓存
                return urlLoader.buildLoadData(new GlideUrl(s));
            } else {
                // 本地路径或其他，使用标准 Uri 处理
                Uri fileUri = uri.getScheme() == null 
                    ? Uri.fromFile(new File(s)) 
                    : uri;
                // A string with no scheme, like "/sdcard/a.png", becomes a file Uri; one with
                // another scheme, like content:, is passed on unchanged.
                return uriLoader.buildLoadData(fileUri, width, height, options);
            }
        }

        @Override
        public boolean handles(@NonNull String model) {
            // Accepts every non-blank string; whether it is a URL or a path is decided in buildLoadData.
            return !AppUtils.isBlank(model);
        }
    }

    /**
     * Factory for StringLoader.
     */
    public static class StringLoaderFactory implements ModelLoaderFactory<String, InputStream> {
        
        public final Context appContext;
        public final Call.Factory callFactory;

        public StringLoaderFactory(Context appContext, Call.Factory callFactory) {
            this.appContext = appContext.getApplicationContext();
            this.callFactory = callFactory;
        }

        @NonNull
        @Override
        public ModelLoader<String, InputStream> build(
                @NonNull MultiModelLoaderFactory multiFactory) {
            // The Uri loader comes from Glide's registry, so whatever loaders are registered for
            // Uri handle the non-http strings.
            return new StringLoader(appContext, callFactory, multiFactory.build(Uri.class, InputStream.class));
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
