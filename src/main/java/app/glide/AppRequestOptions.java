/*
 * Final subclass of request.h_2 whose overrides only narrow their return type to
 * AppRequestOptions, so chained calls keep this type. Each override forwards to the superclass and
 * casts the result. The class keeps no state of its own. AppRequestManager.s relies on a to turn
 * any other options object into this type.
 */
package app.glide;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;

import request.a_2;
import request.h_2;

import m.e_2;
import m.l_2;

public final class AppRequestOptions extends h_2 {

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions U(@NonNull Priority priority) {
        // Each cast holds only while the superclass returns an object whose runtime class is
        // AppRequestOptions. Otherwise the call throws ClassCastException.
        return (AppRequestOptions) super.U(priority);
    }

    @NonNull
    @CheckResult
    @Override
    public <Y> AppRequestOptions Y(@NonNull m.g_2<Y> option,
                                             @NonNull Y value) {
        // option and value share the type Y, so a mismatched value fails to compile.
        return (AppRequestOptions) super.Y(option, value);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions Z(@NonNull e_2 strategy) {
        return (AppRequestOptions) super.Z(strategy);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions a0(@FloatRange(from = 0, to = 1) float sizeMultiplier) {
        // sizeMultiplier should lie from 0 to 1. Only lint checks this, not this method.
        return (AppRequestOptions) super.a0(sizeMultiplier);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions b0(boolean memoryCacheable) {
        return (AppRequestOptions) super.b0(memoryCacheable);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions e0(@NonNull l_2<Bitmap> transformation) {
        return (AppRequestOptions) super.e0(transformation);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions g0(boolean isRequired) {
        return (AppRequestOptions) super.g0(isRequired);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions a(@NonNull a_2<?> other) {
        // AppRequestManager.s calls this on a new AppRequestOptions, with the foreign options as
        // other, and passes the result on.
        return (AppRequestOptions) super.a(other);
    }

    @NonNull
    @Override
    public AppRequestOptions b() {
        // b and M lack @CheckResult, so lint does not warn when their result is dropped.
        return (AppRequestOptions) super.b();
    }

    @CheckResult
    @Override
    public AppRequestOptions clone() {
        return (AppRequestOptions) super.clone();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions f(@NonNull Class<?> resourceClass) {
        return (AppRequestOptions) super.f(resourceClass);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions g(@NonNull p.a_2 downsampleStrategy) {
        return (AppRequestOptions) super.g(downsampleStrategy);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions h(@NonNull com.bumptech.glide.load.resource.bitmap.DownsampleStrategy val) {
        // h takes Glide's DownsampleStrategy by its full name, while g takes the separate type
        // p.a_2.
        return (AppRequestOptions) super.h(val);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions i(@DrawableRes int resourceId) {
        return (AppRequestOptions) super.i(resourceId);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions j(@NonNull m.b_2 decodeFormat) {
        return (AppRequestOptions) super.j(decodeFormat);
    }

    @NonNull
    @Override
    public AppRequestOptions M() {
        return (AppRequestOptions) super.M();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions N() {
        return (AppRequestOptions) super.N();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions O() {
        return (AppRequestOptions) super.O();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions P() {
        return (AppRequestOptions) super.P();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions S(int width, int height) {
        // width and height pass through with no check in this method.
        return (AppRequestOptions) super.S(width, height);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions T(@DrawableRes int resourceId) {
        return (AppRequestOptions) super.T(resourceId);
    }
}
