/*
 * Subclasses Glide's RequestBuilder so that every option method called on it returns this subclass
 * instead of the parent type, and chained calls keep access to its overrides. Each override calls
 * the parent method and casts the result. The cast holds because the parent hands back this
 * builder or a copy of it, and a copy keeps its runtime class. ImageRequestManager.as is where
 * these builders are created.
 */
package app.image;

import android.content.Context;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * 扩展 RequestBuilder，让各选项方法返回 ImageRequestBuilder 以支持链式调用
 */
public class ImageRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    
    public ImageRequestBuilder(@NonNull Glide glide,
                        @NonNull RequestManager requestManager,
                        @NonNull Class<TranscodeType> transcodeClass,
                        @NonNull Context context) {
        // ImageRequestManager.as creates this builder, which is how requests from that manager get
        // this type.
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder<TranscodeType> load(@Nullable Object model) {
        // The model can be any type Glide has a loader for; a value whose static type is String
        // goes to the overload below instead.
        return (ImageRequestBuilder<TranscodeType>) super.load(model);
    }

    /**
     * 加载 URL
     */
    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder<TranscodeType> load(@Nullable String url) {
        return (ImageRequestBuilder<TranscodeType>) super.load(url);
    }

    /**
     * 辅助方法：clone 返回 ImageRequestBuilder
     */
    @Override
    @CheckResult
    public ImageRequestBuilder<TranscodeType> clone() {
        // The copy is a separate builder, so options set on it after cloning leave this one
        // unchanged.
        return (ImageRequestBuilder<TranscodeType>) super.clone();
    }

    /**
     * 设置缓存策略
     */
    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        // Chooses which of the source data and the decoded result Glide keeps on disk for this
        // request.
        return (ImageRequestBuilder<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    // ========== 重写父类方法，使其返回 ImageRequestBuilder<TranscodeType> 以支持链式调用 ==========

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder<TranscodeType> placeholder(@DrawableRes int resourceId) {
        return (ImageRequestBuilder<TranscodeType>) super.placeholder(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder<TranscodeType> apply(@NonNull BaseRequestOptions<?> options) {
        // Merges the given options into this builder's; values set in the argument take precedence
        // over those already present.
        return (ImageRequestBuilder<TranscodeType>) super.apply(options);
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder<TranscodeType> decode(@NonNull Class<?> resourceClass) {
        // Narrows the resource class Glide decodes into, such as Bitmap.
        return (ImageRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder<TranscodeType> downsample(@NonNull DownsampleStrategy downsampleStrategy) {
        return (ImageRequestBuilder<TranscodeType>) super.downsample(downsampleStrategy);
    }

    @Override
    @NonNull
    public ImageRequestBuilder<TranscodeType> lock() {
        // Glide throws on any later option change made to this builder after it is locked.
        return (ImageRequestBuilder<TranscodeType>) super.lock();
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder<TranscodeType> optionalCenterCrop() {
        // The optional crop, inside and fit variants apply only to resource types Glide knows how
        // to transform, and skip other types without failing.
        return (ImageRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder<TranscodeType> optionalCenterInside() {
        return (ImageRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder<TranscodeType> optionalFitCenter() {
        return (ImageRequestBuilder<TranscodeType>) super.optionalFitCenter();
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder<TranscodeType> override(int width, int height) {
        // Sets the target size in pixels that Glide decodes to, in place of the size of the view.
        return (ImageRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder<TranscodeType> priority(@NonNull Priority priority) {
        return (ImageRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public <Y> ImageRequestBuilder<TranscodeType> set(@NonNull Option<Y> option, @NonNull Y value) {
        // Stores a typed value under the given option key, read later by decoders and loaders that
        // look for that option.
        return (ImageRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder<TranscodeType> signature(@NonNull Key signature) {
        // The signature is mixed into the cache key, so changing it makes Glide treat the same
        // model as a different entry.
        return (ImageRequestBuilder<TranscodeType>) super.signature(signature);
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
        // With true, the request neither reads from nor writes to the memory cache; the disk cache
        // still applies.
        return (ImageRequestBuilder<TranscodeType>) super.skipMemoryCache(skip);
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder<TranscodeType> useAnimationPool(boolean flag) {
        return (ImageRequestBuilder<TranscodeType>) super.useAnimationPool(flag);
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder<TranscodeType> addListener(@Nullable RequestListener<TranscodeType> listener) {
        // Adds the listener alongside any already registered, unlike listener, which replaces
        // them.
        return (ImageRequestBuilder<TranscodeType>) super.addListener(listener);
    }

}
