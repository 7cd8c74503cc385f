/*
 * Hands out requests and options typed as this app's GlideRequest and GlideOptions. Every load
 * overload goes through asDrawable, which calls as(Drawable.class), which builds a new
 * GlideRequest bound to this manager, its Glide instance and its context. Options given to the
 * manager pass through setRequestOptions, which turns any plain RequestOptions into GlideOptions,
 * so later casts of the stored options hold.
 */
package com.pelmerel.robocarpoli;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

import com.bumptech.glide.load.resource.gif.GifDrawable;

/**
 * A {@link RequestManager} whose requests are {@link GlideRequest}s and whose options are
 * always {@link GlideOptions}.
 */
public class GlideRequests extends RequestManager {
  public GlideRequests(Glide glide, Lifecycle lifecycle,
                       RequestManagerTreeNode requestManagerTreeNode,
                       Context context) {
    super(glide, lifecycle, requestManagerTreeNode, context);
  }

  @Override
  public void setRequestOptions(RequestOptions requestOptions) {
    // A GlideOptions is stored unchanged; any other RequestOptions is copied into a fresh
    // GlideOptions by apply, so the caller's object itself is not the one stored.
    if (requestOptions instanceof GlideOptions) {
      super.setRequestOptions(requestOptions);
    } else {
      super.setRequestOptions(new GlideOptions().apply(requestOptions));
    }
  }

  /**
   * @see RequestManager#applyDefaultRequestOptions(D0.h_2)
   */
  @Override
  public synchronized GlideRequests applyDefaultRequestOptions(
      RequestOptions options) {
    // Merges into the current defaults through the superclass and returns this manager for
    // chaining, whereas setDefaultRequestOptions replaces the defaults.
    super.applyDefaultRequestOptions(options);
    return this;
  }
  /**
   * @see RequestManager#setDefaultRequestOptions(D0.h_2)
   */
  @Override
  public synchronized GlideRequests setDefaultRequestOptions(
      RequestOptions options) {
    // Goes through the overridden setRequestOptions so that the replacement defaults are converted
    // to GlideOptions first.
    setRequestOptions(options);
    return this;
  }
  /**
   * @see RequestManager#addDefaultRequestListener(D0.g_2)
   */
  @Override
  public GlideRequests addDefaultRequestListener(RequestListener<Object> listener) {
    super.addDefaultRequestListener(listener);
    return this;
  }
  /**
   * @see RequestManager#as(Class)
   */
  @Override
  public <ResourceType> GlideRequest<ResourceType> as(
      Class<ResourceType> resourceClass) {
    // Builds the typed request directly; the casts in asBitmap, asGif and downloadOnly hold as
    // long as the superclass creates those requests through this method.
    return new GlideRequest<>(this.glide, this, resourceClass, this.context);
  }

  /** @see RequestManager#asBitmap() */
  @Override
  public GlideRequest<Bitmap> asBitmap() {
    return (GlideRequest<Bitmap>) super.asBitmap();
  }
  /** @see RequestManager#asDrawable() */
  @Override
  public GlideRequest<Drawable> asDrawable() {
    return as(Drawable.class);
  }
  /** @see RequestManager#asFile() */
  @Override
  public GlideRequest<File> asFile() {
    // File requests skip the memory cache; that setting is applied on top of the new request's
    // options.
    return (GlideRequest<File>) as(File.class).apply(RequestOptions.skipMemoryCacheOf(true));
  }
  /** @see RequestManager#asGif() */
  @Override
  public GlideRequest<GifDrawable> asGif() {
    return (GlideRequest<GifDrawable>) super.asGif();
  }
  /**
   * @see RequestManager#download(Object)
   */
  @Override
  public GlideRequest<File> download(Object model) {
    // Same as calling downloadOnly() and then load(model), so the model is fetched as a File.
    return (GlideRequest<File>) downloadOnly().load(model);
  }
  /**
   * @see RequestManager#downloadOnly()
   */
  @Override
  public GlideRequest<File> downloadOnly() {
    return (GlideRequest<File>) super.downloadOnly();
  }
  /**
   * @see RequestManager#load(Bitmap)
   */
  @Override
  public GlideRequest<Drawable> load(Bitmap bitmap) {
    // Each load overload starts a new Drawable request and sets the model on it, so every call
    // returns a separate request.
    return (GlideRequest<Drawable>) asDrawable().load(bitmap);
  }
  /**
   * @see RequestManager#load(Drawable)
   */
  @Override
  public GlideRequest<Drawable> load(Drawable drawable) {
    return (GlideRequest<Drawable>) asDrawable().load(drawable);
  }
  /**
   * @see RequestManager#load(String)
   */
  @Override
  public GlideRequest<Drawable> load(String string) {
    return (GlideRequest<Drawable>) asDrawable().load(string);
  }
  /**
   * @see RequestManager#load(Uri)
   */
  @Override
  public GlideRequest<Drawable> load(Uri uri) {
    return (GlideRequest<Drawable>) asDrawable().load(uri);
  }
  /**
   * @see RequestManager#load(File)
   */
  @Override
  public GlideRequest<Drawable> load(File file) {
    return (GlideRequest<Drawable>) asDrawable().load(file);
  }
  /**
   * @see RequestManager#load(Integer)
   */
  @Override
  public GlideRequest<Drawable> load(Integer resourceId) {
    return (GlideRequest<Drawable>) asDrawable().load(resourceId);
  }
  /**
   * @see RequestManager#load(URL)
   */
  @Override
  @Deprecated
  public GlideRequest<Drawable> load(URL url) {
    return (GlideRequest<Drawable>) asDrawable().load(url);
  }
  /**
   * @see RequestManager#load(byte[])
   */
  @Override
  public GlideRequest<Drawable> load(byte[] model) {
    return (GlideRequest<Drawable>) asDrawable().load(model);
  }
  /**
   * @see RequestManager#load(Object)
   */
  @Override
  public GlideRequest<Drawable> load(Object model) {
    // Covers model types without their own overload; which loader handles the model is settled by
    // Glide when the request runs.
    return (GlideRequest<Drawable>) asDrawable().load(model);
  }
}
