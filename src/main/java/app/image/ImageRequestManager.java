/*
 * Subclasses Glide's RequestManager so that the requests it starts are ImageRequestBuilder
 * instances and its stored options are ImageRequestOptions. The overridden as creates the
 * builders. asDrawable, asBitmap and both load methods reach it through the parent, which is why
 * their casts hold.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * 扩展 RequestManager，让请求方法返回 ImageRequestBuilder，
 * 使 ImageRequestOptions 的配置能传播到实际请求中
 */
public class ImageRequestManager extends RequestManager {
    
    public ImageRequestManager(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                        @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * 扩展方法：确保返回自定义的 ImageRequestBuilder
     */
    @Override
    @CheckResult
    @NonNull
    public <ResourceType> ImageRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Passes the manager itself, so the builder is tied to this manager's lifecycle and picks
        // up its default options.
        return new ImageRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder<Drawable> asDrawable() {
        // The parent builds the drawable request by calling as, so the object returned is already
        // an ImageRequestBuilder.
        return (ImageRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder<Drawable> load(@Nullable Object model) {
        // Routes through asDrawable so an arbitrary model yields a drawable request of the
        // subclass type.
        return asDrawable().load(model);
    }

    /**
     * 扩展方法：非 ImageRequestOptions 的选项先转换为 ImageRequestOptions
     */
    @Override
    protected void setRequestOptions(@NonNull RequestOptions options) {
        // Options of another class are first merged into a new ImageRequestOptions, so
        // super.setRequestOptions only ever receives that type.
        if (options instanceof ImageRequestOptions) {
            super.setRequestOptions(options);
        } else {
            super.setRequestOptions(new ImageRequestOptions().apply(options));
        }
    }

    /**
     * 扩展方法：返回 Bitmap 类型的 ImageRequestBuilder
     */
    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder<Bitmap> asBitmap() {
        // Same route as asDrawable: the parent calls as with Bitmap and adds a bitmap decode
        // option to the result.
        return (ImageRequestBuilder<Bitmap>) super.asBitmap();
    }

    /**
     * 添加加载 URL 方法
     */
    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder<Drawable> load(@Nullable String s) {
        return asDrawable().load(s);
    }

}
