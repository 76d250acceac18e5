/*
 * Builds a Glide cache key from a URL that leaves out the scheme and host. When the directory just
 * above the file is exactly eight digits, every directory before it is left out as well. Hosts or
 * path prefixes that serve the same versioned file therefore produce equal keys and share one
 * cache entry. The constructor computes the string once; equals, hashCode and the digest bytes all
 * derive from it.
 */
package app.image;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/**
 * URL 缓存 key，去掉协议、主机以及版本号段之前的路径，
 * 使不同主机或路径前缀下的同一版本文件能共享缓存
 * 
 * 原理：路径中倒数第二段是 8 位数字的版本号时，只保留版本号段及其后的部分，
 * 如 /js/image/12345678/app.js -> /12345678/app.js
 */
public class UrlCacheKey implements Key {
    public final String key;
    public byte[] cachedBytes;

    public UrlCacheKey(String originalUrl) {
        // A null URL gives the empty key, so all null URLs compare equal.
        this.key = originalUrl == null ? "" : extractVersionFreeUrl(originalUrl);
    }

    /**
     * 从 URL 中提取缓存标识（去掉协议和主机）
     * 例如：
     *   https://api.example.com/js/image/12345678/js/app.js -> /js/image/12345678/js/app.js
     *   https://api.example.com/js/image/12345678/app.js -> /12345678/app.js
     */
    private String extractVersionFreeUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            if (uri == null) return normalizeUrl(url);

            String scheme = uri.getScheme();
            String host = uri.getHost();
            
            // Strings without a scheme or host, such as "images/a.png", skip rebuilding and only
            // go through normalizeUrl.
            if (scheme == null || host == null) return normalizeUrl(url);

            // 只用路径、查询参数和片段构建 key，不含协议和主机
            StringBuilder normalized = new StringBuilder();

            // 处理路径：含版本号段时只保留版本号段及之后的部分
            String path = uri.getEncodedPath();
            String versionFreePath = stripVersionSegment(path);
            if (versionFreePath != null) {
                normalized.append(versionFreePath);
            }
            
            // 添加查询参数
            String query = uri.getEncodedQuery();
            if (query != null) {
                normalized.append('?');
                normalized.append(query);
            }
            
            // 添加片段标识
            String fragment = uri.getEncodedFragment();
            if (fragment != null) {
                normalized.append('#');
                normalized.append(fragment);
            }

            // 如果构建结果为空，使用默认处理
            if (normalized.length() == 0) {
                return normalizeUrl(url);
            }

            return normalizeUrl(normalized.toString());

        } catch (Exception e) {
            return normalizeUrl(url);
        }
    }

    /**
     * 去掉版本号段（8 位纯数字目录）之前的路径
     * /js/12345678/image.jpg -> /12345678/image.jpg
     */
    public static String stripVersionSegment(String path) {
        if (path == null) return null;
        
        // 找到最后一个 '/'
        int lastSlash = path.lastIndexOf('/');
        // Paths like "/app.js" (slash at index 0), or paths ending in "/", have no directory above
        // a file name and come back as is.
        if (lastSlash <= 0 || lastSlash == path.length() - 1) {
            return path; // 不是目录或没有文件名
        }
        
        // 找到倒数第二个 '/'
        int secondLastSlash = path.lastIndexOf('/', lastSlash - 1);
        // Happens for a relative path such as "img/a.png", where the only slash is the last one.
        if (secondLastSlash < 0) {
            return path; // 没有父目录
        }
        
        // 检查是否是版本号段（8 位纯数字）
        String segment = path.substring(secondLastSlash + 1, lastSlash);
        // The length check is only a shortcut; isVersionNumber then demands exactly eight digits,
        // so "/a/1234567/x.png" stays whole.
        if (segment.length() >= 6 && isVersionNumber(segment)) {
            // 只保留版本号段及之后的部分
            return path.substring(secondLastSlash);
        }
        
        return path;
    }

    /**
     * 判断字符串是否是版本号（8 位数字）
     */
    private static boolean isVersionNumber(String s) {
            if (s == null || s.length() != 8) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * 标准化 URL：路径含版本号段时按处理后的路径重建，否则为相对路径补全前导斜杠
     */
    public static String normalizeUrl(String url) {
        if (url == null || url.length() == 0) return "";
        
        Uri uri = Uri.parse(url);
        if (uri != null) {
            String path = uri.getEncodedPath();
            String versionFreePath = stripVersionSegment(path);
            // A changed path comes back with its query and fragment reattached; e.g.
            // "js/12345678/a.png" gives "/12345678/a.png", since the substring starts at the slash
            // before the digits.
            if (versionFreePath != null && !versionFreePath.equals(path)) {
                // 路径有变化，重新构建
                StringBuilder normalized = new StringBuilder(versionFreePath);
                
                String query = uri.getEncodedQuery();
                if (query != null) {
                    normalized.append('?');
                    normalized.append(query);
                }
                
                String fragment = uri.getEncodedFragment();
                if (fragment != null) {
                    normalized.append('#');
                    normalized.append(fragment);
                }
                
                return normalized.toString();
            }
        }
        
        // Any other string is returned unchanged apart from a leading slash, so "a.png" and
        // "/a.png" become the same key.
        if (!url.startsWith("/") && !url.startsWith("?") && !url.startsWith("#")) {
            // 相对路径，补全前导斜杠以保持一致
            url = "/" + url;
        }
        
        return url;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The encoded bytes are built on first use and reused, since key never changes after
        // construction.
        if (cachedBytes == null) {
            cachedBytes = key.getBytes(Key.CHARSET);
        }
        messageDigest.update(cachedBytes);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof UrlCacheKey) {
            UrlCacheKey other = (UrlCacheKey) o;
            // Only the key string is compared, so URLs that differ only in host, or in the path
            // before the version segment, are equal.
            return key.equals(other.key);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
