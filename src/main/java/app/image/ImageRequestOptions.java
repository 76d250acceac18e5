package app.image;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import f.b.a.p.j_2;
import f.b.a.p.r.k;
import f.b.a.p.t.c.l;
import f.b.a.t.h_2;

/**
 * 请求选项：重写父类方法，使其返回 ImageRequestOptions
 */
public final class ImageRequestOptions extends h_2 implements Cloneable {
    /**
     * Every override here delegates to h_2 and casts the result. Each cast throws
     * ClassCastException unless the parent returns an ImageRequestOptions.
     */
    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 a(@NonNull f.b.a.t.a_2 options) {
        return (ImageRequestOptions) super.a(options);
    }

    @Override
    @NonNull
    public f.b.a.t.a_2 b() {
        return (ImageRequestOptions) super.b();
    }

    @Override
    @CheckResult
    public f.b.a.t.a_2 c_4() {
        return (ImageRequestOptions) super.c_4();
    }

    @Override
    @CheckResult
    public Object clone() {
        // clone goes through c_4, so both return the same kind of copy.
        return (ImageRequestOptions) super.c_4();
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 d(@NonNull Class resourceClass) {
        return (ImageRequestOptions) super.d(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 e(@NonNull k strategy) {
        return (ImageRequestOptions) super.e(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 f(@NonNull l downsampleStrategy) {
        return (ImageRequestOptions) super.f(downsampleStrategy);
    }

    @Override
    @NonNull
    public f.b.a.t.a_2 h() {
        // 只设置标志位 t，不调用父类实现
        t = true;
        // Returns this same instance rather than a copy, so the flag stays on the receiver.
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 i() {
        return (ImageRequestOptions) super.i();
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 j() {
        return (ImageRequestOptions) super.j();
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 k() {
        return (ImageRequestOptions) super.k();
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 m(int width, int height) {
        return (ImageRequestOptions) super.m(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 n(@DrawableRes int resourceId) {
        return (ImageRequestOptions) super.n(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 o(@NonNull f.b.a.h_2 priority) {
        return (ImageRequestOptions) super.o(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 q(@NonNull f.b.a.p.k option, @NonNull Object value) {
        return (ImageRequestOptions) super.q(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 r(@NonNull j_2 signature) {
        return (ImageRequestOptions) super.r(signature);
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 s(boolean skip) {
        return (ImageRequestOptions) super.s(skip);
    }

    @Override
    @CheckResult
    @NonNull
    public f.b.a.t.a_2 v(boolean flag) {
        return (ImageRequestOptions) super.v(flag);
    }

    /**
     * 合并其他选项，返回 ImageRequestOptions
     */
    @CheckResult
    @NonNull
    public ImageRequestOptions applyRequestOptions(@NonNull f.b.a.t.a_2<?> options) {
        // ImageRequestManager.q calls this on a fresh instance to turn options of another class
        // into this type. It behaves like a, but with a typed result.
        return (ImageRequestOptions) super.a(options);
    }
}
