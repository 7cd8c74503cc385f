/*
 * Logs details of bitmap images that Glide finished loading, and leaves failures and display to
 * Glide's normal handling.
 */
package com.pelmerel.roilab.assets;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.load.engine.GlideException;

public final class GlideLogger implements RequestListener {
    @Override // com.bumptech.glide.request.RequestListener
    public boolean onLoadFailed(GlideException glideException, Object obj, Target target, boolean z) {
        // Returning false lets Glide go on with its default failure handling for the target.
        return false;
    }

    @Override // com.bumptech.glide.request.RequestListener
    public boolean onResourceReady(Object obj, Object obj2, Target target, DataSource dataSource, boolean z) {
        // Bridges the untyped listener call to the Drawable overload; a resource that is not a
        // Drawable throws ClassCastException here.
        return onResourceReady((Drawable) obj, obj2, target, dataSource, z);
    }

    public boolean onResourceReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
        // Only bitmap-backed drawables are logged, and other drawables pass through silently. The
        // line gives the data source, the bitmap byte count, the width and height, and whether
        // this was the first resource.
        if (resource instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
            StringBuilder sb = new StringBuilder();
            sb.append("Ready ");
            sb.append(dataSource != null ? dataSource.name() : null);
            sb.append(" - ");
            sb.append(bitmap.getByteCount());
            sb.append(", size: ");
            sb.append(bitmap.getWidth());
            sb.append(" x ");
            sb.append(bitmap.getHeight());
            sb.append(", First: ");
            sb.append(isFirstResource);
            Log.d("GlideApp", sb.toString());
        }
        // Returning false lets Glide set the resource on the target as usual.
        return false;
    }
}
