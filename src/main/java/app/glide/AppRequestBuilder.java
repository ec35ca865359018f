/*
 * Subclass of Glide's RequestBuilder that re-declares inherited methods so each returns
 * AppRequestBuilder, letting chained calls keep the subclass type. Every override forwards its
 * arguments to the same method in RequestBuilder and casts the result. The class keeps no state of
 * its own. Builders come from the package-private constructor, which AppRequestManager.b calls
 * with the manager itself.
 */
package app.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import request.a_2;
import request.g_2;

import m.e_2;

/**
 * {@linkplain com.bumptech.glide.RequestBuilder RequestBuilder} whose option methods
 * return AppRequestBuilder.
 *
 * @param <TranscodeType> The type of resource to be transcoded to.
 */
public class AppRequestBuilder<TranscodeType>
        extends RequestBuilder<TranscodeType> {
    /**
     * Package-private, so only classes in app.glide, such as AppRequestManager, can create one.
     * The arguments pass to RequestBuilder unchanged.
     */
    AppRequestBuilder(@NonNull Glide glide,
                                 @NonNull RequestManager requestManager,
                                 @NonNull Class<TranscodeType> transcodeClass,
                                 @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Each cast in this class holds only while the superclass method returns an object whose
     * runtime class is AppRequestBuilder. Any other object makes the call throw
     * ClassCastException.
     */
    @NonNull
    @CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public AppRequestBuilder<TranscodeType> h0(
            @Nullable g_2<TranscodeType> requestListener) {
        return (AppRequestBuilder<TranscodeType>) super.h0(requestListener);
    }

    @NonNull
    @CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public AppRequestBuilder<TranscodeType> a(
            @NonNull a_2<?> requestOptions) {
        return (AppRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    /**
     * Adds no behaviour of its own; only the declared return type changes.
     */
    @NonNull
    @CheckResult
    @Override
    @SuppressWarnings("unchecked")
    public AppRequestBuilder<TranscodeType> d() {
        return (AppRequestBuilder<TranscodeType>) super.d();
    }

    /**
     * Narrowed like the others, so the cloned builder keeps the AppRequestBuilder type for further
     * chaining.
     */
    @CheckResult
    @Override
    @SuppressWarnings("checkstyle:methodname")
    public AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @NonNull
    @CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public AppRequestBuilder<TranscodeType> f(@NonNull Class<?> resourceClass) {
        return (AppRequestBuilder<TranscodeType>) super.f(resourceClass);
    }

    /**
     * Takes p.a_2, a type separate from Glide's DownsampleStrategy, which h below accepts.
     */
    @NonNull
    @CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public AppRequestBuilder<TranscodeType> g(@NonNull p.a_2 downsampleStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.g(downsampleStrategy);
    }

    @NonNull
    @CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public AppRequestBuilder<TranscodeType> h(@NonNull DownsampleStrategy d) {
        return (AppRequestBuilder<TranscodeType>) super.h(d);
    }

    @NonNull
    @CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public AppRequestBuilder<TranscodeType> i(@DrawableRes int resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.i(resourceId);
    }

    @NonNull
    @CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public AppRequestBuilder<TranscodeType> j(@NonNull m.b_2 decodeFormat) {
        return (AppRequestBuilder<TranscodeType>) super.j(decodeFormat);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> v0(@Nullable Uri uri) {
        return (AppRequestBuilder<TranscodeType>) super.v0(uri);
    }

    /**
     * By its annotations, the Integer may be a drawable id, a raw resource id or null.
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> w0(
            @DrawableRes @Nullable @RawRes Integer resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.w0(resourceId);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> x0(@Nullable Object model) {
        return (AppRequestBuilder<TranscodeType>) super.x0(model);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> y0(@Nullable String string) {
        return (AppRequestBuilder<TranscodeType>) super.y0(string);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> N() {
        return (AppRequestBuilder<TranscodeType>) super.N();
    }

    @NonNull
    @CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public AppRequestBuilder<TranscodeType> O() {
        return (AppRequestBuilder<TranscodeType>) super.O();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> P() {
        return (AppRequestBuilder<TranscodeType>) super.P();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> S(int width, int height) {
        // width and height are forwarded with no range check in this method.
        return (AppRequestBuilder<TranscodeType>) super.S(width, height);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> T(@DrawableRes int resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.T(resourceId);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> U(@NonNull Priority priority) {
        return (AppRequestBuilder<TranscodeType>) super.U(priority);
    }

    /**
     * Y ties option and value together, so the compiler rejects a value that does not match the
     * option's type parameter.
     */
    @NonNull
    @CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public <Y> AppRequestBuilder<TranscodeType> Y(@NonNull m.g_2<Y> option, @NonNull Y value) {
        return (AppRequestBuilder<TranscodeType>) super.Y(option, value);
    }

    @NonNull
    @CheckResult
    @SuppressWarnings("unchecked")
    @Override
    public AppRequestBuilder<TranscodeType> Z(@NonNull e_2 signature) {
        return (AppRequestBuilder<TranscodeType>) super.Z(signature);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> a0(
            @FloatRange(from = 0, to = 1) float sizeMultiplier) {
        return (AppRequestBuilder<TranscodeType>) super.a0(sizeMultiplier);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> b0(boolean skipMemoryCache) {
        return (AppRequestBuilder<TranscodeType>) super.b0(skipMemoryCache);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> e0(@NonNull m.l_2<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.e0(transformation);
    }

    /**
     * The transition options must accept TranscodeType or a supertype of it, as ? super
     * TranscodeType requires.
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> E0(
            @NonNull TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (AppRequestBuilder<TranscodeType>) super.E0(transitionOptions);
    }


    /**
     * The boolean goes straight through; the return is narrowed like every other override.
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> g0(boolean isRequired) {
        return (AppRequestBuilder<TranscodeType>) super.g0(isRequired);
    }


}
