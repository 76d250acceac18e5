package app.cache;

/**
 * Holds the one resource interceptor the app installs at start-up. The WebView's PageClient and
 * Glide's module read it from here.
 */
public class Plugins {
    private static final Plugins INSTANCE = new Plugins();

    public ResourceInterceptor interceptor;

    public static Plugins getInstance() {
        return INSTANCE;
    }
}
