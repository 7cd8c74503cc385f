/*
 * Gives static access to the app's Glide setup, with each method forwarding to the Glide method of
 * the same name. The with variants cast the returned request manager to GlideRequests, so callers
 * get that type whether they pass a context, fragment, activity or view. The one-argument
 * getPhotoCacheDir uses Glide's default disk cache directory name. The private constructor
 * prevents instances.
 */
package com.pelmerel.robocarpoli;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.DiskCache;

import java.io.File;

public final class GlideApp {
    public static File getPhotoCacheDir(Context context) {
        return Glide.getPhotoCacheDir(context, DiskCache.Factory.DEFAULT_DISK_CACHE_DIR);
    }

    public static File getPhotoCacheDir(Context context, String cacheName) {
        return Glide.getPhotoCacheDir(context, cacheName);
    }

    /**
     * Installs a prebuilt Glide instance as the singleton, while the Context and GlideBuilder
     * overload builds one from the builder.
     */
    @Deprecated
    @SuppressLint({"VisibleForTests"})
    public static void init(Glide instance) {
        Glide.init(instance);
    }

    @SuppressLint({"VisibleForTests"})
    public static void init(Context context, GlideBuilder builder) {
        Glide.init(context, builder);
    }

    @SuppressLint({"VisibleForTests"})
    public static void tearDown() {
        Glide.tearDown();
    }

    /**
     * The cast holds only when Glide is configured to hand out GlideRequests; otherwise it throws
     * ClassCastException.
     */
    public static GlideRequests with(Context context) {
        return (GlideRequests) Glide.with(context);
    }

    public static GlideRequests with(Fragment fragment) {
        return (GlideRequests) Glide.with(fragment);
    }

    private GlideApp() {
    }

    @Deprecated
    public static GlideRequests with(android.app.Fragment fragment) {
        return (GlideRequests) Glide.with(fragment);
    }

    public static GlideRequests with(androidx.fragment.app.FragmentActivity fragmentActivity) {
        return (GlideRequests) Glide.with(fragmentActivity);
    }

    public static Glide get(Context context) {
        return Glide.get(context);
    }

    public static GlideRequests with(View view) {
        return (GlideRequests) Glide.with(view);
    }
}
