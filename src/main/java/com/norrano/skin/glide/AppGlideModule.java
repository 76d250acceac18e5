/*
 * Registers loaders so Glide fetches GlideUrl and String image models through UrlFetchLoader,
 * using the OkHttpClient of the resource interceptor held in Plugins. The client is read once,
 * when Glide registers its components, so later changes to the interceptor do not reach these
 * factories.
 */
package com.norrano.skin.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.model.GlideUrl;

import app.cache.Plugins;
import app.cache.ResourceInterceptor;
import app.image.UrlFetchLoader;

import java.io.InputStream;

import okhttp3.OkHttpClient;

/**
 * If no interceptor has been installed yet, client stays null and both factories are built with a
 * null client.
 */
public class AppGlideModule extends com.bumptech.glide.module.AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        OkHttpClient client = null;
        ResourceInterceptor interceptor = Plugins.getInstance().interceptor;
        if (interceptor != null) {
            client = interceptor.getClient();
        }
        //注册自定义组件
        registry.prepend(GlideUrl.class, InputStream.class, new UrlFetchLoader.UrlLoaderFactory(context, client));
        registry.prepend(String.class, InputStream.class, new UrlFetchLoader.StringLoaderFactory(context, client));
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    }
}
