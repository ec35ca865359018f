/*
 * Glide RequestManager subclass that hands out AppRequestBuilder and ensures only
 * AppRequestOptions reach the superclass's options setter. b is the one method here that
 * constructs builders itself. The other builder methods call the superclass and cast, which works
 * only when those calls yield an AppRequestBuilder. The constructor passes its arguments to
 * RequestManager unchanged.
 */
package app.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import b0.h_2;
import b0.n_2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import request.g_2;

import java.io.File;

public class AppRequestManager extends RequestManager {
    public AppRequestManager(
            @NonNull Glide glide,
            @NonNull h_2 lifecycle,
            @NonNull n_2 treeNode,
            @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void s(@NonNull e0.h_2 toSet) {
        // Either branch hands super.s a value whose runtime type is AppRequestOptions.
        if (toSet instanceof AppRequestOptions) {
            super.s(toSet);
        } else {
            // Copy foreign options into this app's options type.
            super.s(new AppRequestOptions().a(toSet));
        }
    }

    @Override
    @NonNull
    @SuppressWarnings("unchecked")
    public AppRequestManager a(g_2<Object> requestListener) {
        // Casting back to AppRequestManager lets calls on the manager chain without losing the
        // subclass type.
        return (AppRequestManager) super.a(requestListener);
    }

    @NonNull
    @Override
    @CheckResult
    public <ResourceType> AppRequestBuilder<ResourceType> b(
            @NonNull Class<ResourceType> resourceClass) {
        // Builds the builder from the inherited a and c together with this manager. resourceClass
        // fixes the TranscodeType.
        return new AppRequestBuilder<>(a, this, resourceClass, c);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<Bitmap> c() {
        // The casts in c, d, e, k, m, n and l succeed only when the superclass returns a builder
        // made by b or another AppRequestBuilder.
        return (AppRequestBuilder<Bitmap>) super.c();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<Drawable> d() {
        return (AppRequestBuilder<Drawable>) super.d();
    }

    @CheckResult
    @NonNull
    @Override
    public AppRequestBuilder<File> e() {
        return (AppRequestBuilder<File>) super.e();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<Drawable> k(@Nullable Uri uri) {
        return (AppRequestBuilder<Drawable>) super.k(uri);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<Drawable> m(@Nullable Object model) {
        return (AppRequestBuilder<Drawable>) super.m(model);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<Drawable> n(@Nullable String string) {
        return (AppRequestBuilder<Drawable>) super.n(string);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<Drawable> l(@DrawableRes @Nullable @RawRes Integer i) {
        // By its annotations, the Integer may be a drawable id, a raw resource id or null.
        return (AppRequestBuilder<Drawable>) super.l(i);
    }
}
