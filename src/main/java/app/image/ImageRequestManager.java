package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import f.b.a.j_2;
import f.b.a.k;
import f.b.a.q.l;
import f.b.a.q.q;
import f.b.a.t.h_2;

/**
 * 扩展 k，让请求方法返回 ImageRequestBuilder，
 * 使 ImageRequestOptions 的配置能传播到实际请求中
 */
public class ImageRequestManager extends k {
    
    public ImageRequestManager(@NonNull f.b.a.c_2 glide, @NonNull l lifecycle,
                        @NonNull q requestTracker, @NonNull Context context) {
        super(glide, lifecycle, requestTracker, context);
    }

    /**
     * 扩展方法：确保返回自定义的 ImageRequestBuilder
     */
    @Override
    @CheckResult
    @NonNull
    public j_2 e(@NonNull Class resourceClass) {
        // Always returns an ImageRequestBuilder. The casts in l, n, k and loadString throw
        // ClassCastException whenever the parent yields any other builder type.
        return new ImageRequestBuilder<>(this.c, this, resourceClass, this.d);
    }

    @Override
    @CheckResult
    @NonNull
    public j_2 l() {
        return (ImageRequestBuilder) super.l();
    }

    @Override
    @CheckResult
    @NonNull
    public j_2 n(@Nullable Object model) {
        return (ImageRequestBuilder) l().E(model);
    }

    /**
     * 扩展方法：非 ImageRequestOptions 的选项先转换为 ImageRequestOptions
     */
    @Override
    public void q(@NonNull h_2 options) {
        // Options of another class are first merged into a new ImageRequestOptions, so super.q
        // only ever receives that type.
        if (options instanceof ImageRequestOptions) {
            super.q(options);
        } else {
            ImageRequestOptions requestOptions = new ImageRequestOptions();
            super.q(requestOptions.applyRequestOptions(options));
        }
    }

    /**
     * 扩展方法：返回 Bitmap 类型的 ImageRequestBuilder
     */
    @SuppressWarnings("unchecked")
    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder<Bitmap> k() {
        return (ImageRequestBuilder<Bitmap>) super.k();
    }

    /**
     * 添加加载 URL 方法
     */
    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public ImageRequestBuilder<Drawable> loadString(@Nullable String s) {

        // A null string is passed on unchanged to F.
        return (ImageRequestBuilder<Drawable>) l().F(s);
    }

}
