package app.image;

import android.content.Context;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import f.b.a.h_2;
import f.b.a.j_2;
import f.b.a.k;
import f.b.a.p.t.c.l;
import f.b.a.t.g_2;

/**
 * 扩展 j_2，让各选项方法返回 ImageRequestBuilder 以支持链式调用
 */
public class ImageRequestBuilder<TranscodeType> extends j_2 implements Cloneable {
    
    public ImageRequestBuilder(@NonNull f.b.a.c_2 glide,
                        @NonNull k requestManager,
                        @NonNull Class transcodeClass,
                        @NonNull Context context) {
        // ImageRequestManager.e creates this builder, which is how requests from that manager get
        // this type.
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    @CheckResult
    @NonNull
    public j_2 E(@Nullable Object model) {
        // E, F and loadUrl all route through G. Their casts throw unless G returns an
        // ImageRequestBuilder.
        return (ImageRequestBuilder) G(model);
    }

    @Override
    @CheckResult
    @NonNull
    public j_2 F(@Nullable String s) {
        return (ImageRequestBuilder) G(s);
    }

    /**
     * 辅助方法：c_4 返回 ImageRequestBuilder
     */
    @SuppressWarnings("unchecked")
    @Override
    @CheckResult
    public ImageRequestBuilder<TranscodeType> c_4() {
        return (ImageRequestBuilder<TranscodeType>) super.c_4();
    }

    /**
     * 设置缓存策略
     */
    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public ImageRequestBuilder<TranscodeType> withDiskCacheStrategy(@NonNull f.b.a.p.r.k strategy) {
        return (ImageRequestBuilder<TranscodeType>) super.e(strategy);
    }

    /**
     * 加载 URL
     */
    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public ImageRequestBuilder<TranscodeType> loadUrl(@Nullable String url) {
        // Same as F, but typed, so callers need no cast.
        return (ImageRequestBuilder<TranscodeType>) this.G(url);
    }

    // ========== 重写父类方法，使其返回 ImageRequestBuilder<TranscodeType> 以支持链式调用 ==========

    @SuppressWarnings("unchecked")
    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder<TranscodeType> n(@DrawableRes int resourceId) {
        return (ImageRequestBuilder<TranscodeType>) super.n(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 a(@NonNull f.b.a.t.a_2 options) {
        // Unlike the other overrides, a delegates to super.x_2, not super.a, so options applied
        // through a and through x_2 take the same path.
        return (ImageRequestBuilder) super.x_2(options);
    }

    @Override
    @CheckResult
    public Object clone() {
        // clone is c_4, so copies keep the ImageRequestBuilder type.
        return c_4();
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 d(@NonNull Class resourceClass) {
        return (ImageRequestBuilder) super.d(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 e(@NonNull f.b.a.p.r.k strategy) {
        return (ImageRequestBuilder) super.e(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 f(@NonNull l downsampleStrategy) {
        return (ImageRequestBuilder) super.f(downsampleStrategy);
    }

    @Override
    @NonNull
    public f.b.a.t.a_2 h() {
        // 只设置标志位 t，不调用父类实现
        t = true;
        // Returns this same instance rather than a copy, so the flag is set on the receiver.
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 i() {
        return (ImageRequestBuilder) super.i();
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 j() {
        return (ImageRequestBuilder) super.j();
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 k() {
        return (ImageRequestBuilder) super.k();
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 m(int width, int height) {
        return (ImageRequestBuilder) super.m(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 o(@NonNull h_2 priority) {
        return (ImageRequestBuilder) super.o(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 q(@NonNull f.b.a.p.k option, @NonNull Object value) {
        return (ImageRequestBuilder) super.q(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 r(@NonNull f.b.a.p.j_2 signature) {
        return (ImageRequestBuilder) super.r(signature);
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 s(boolean skip) {
        return (ImageRequestBuilder) super.s(skip);
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 v(boolean flag) {
        return (ImageRequestBuilder) super.v(flag);
    }

    @Override
    @CheckResult
    @NonNull
    public j_2 w(@Nullable g_2 listener) {
        return (ImageRequestBuilder) super.w(listener);
    }

    @Override
    @CheckResult
    @NonNull
    public j_2 x_2(@NonNull f.b.a.t.a_2 options) {
        return (ImageRequestBuilder) super.x_2(options);
    }

}
