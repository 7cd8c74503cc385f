/*
 * Builds Glide request options that keep the GlideOptions type through chained calls. Most static
 * factories start from a new instance and apply one setting. The center-crop, fit-center,
 * circle-crop, center-inside, no-transformation and no-animation factories instead build one
 * instance on first call and return that cached one afterwards. Instance methods either delegate
 * to RequestOptions and cast the result back, or write a decoder or encoder option straight
 * through set. GlideRequests converts any options it is given into this type, which keeps the
 * casts valid.
 */
package com.pelmerel.robocarpoli;

import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DecodeFormat;

import com.bumptech.glide.load.resource.bitmap.VideoDecoder;
import com.bumptech.glide.load.Option;

/**
 * The {@link RequestOptions} implementation used by {@link GlideRequests}.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
  /**
   * Returns a new instance on each call, so callers may chain more setters on it without affecting
   * any other options object.
   */
  public static GlideOptions skipMemoryCacheOf(boolean skip) {
    return new GlideOptions().skipMemoryCache(skip);
  }

  public static GlideOptions diskCacheStrategyOf(DiskCacheStrategy strategy) {
    return new GlideOptions().diskCacheStrategy(strategy);
  }

  public static GlideOptions priorityOf(com.bumptech.glide.Priority priority) {
    return new GlideOptions().priority(priority);
  }

  public static GlideOptions placeholderOf(Drawable drawable) {
    return new GlideOptions().placeholder(drawable);
  }

  public static GlideOptions placeholderOf(int id) {
    return new GlideOptions().placeholder(id);
  }

  public static GlideOptions errorOf(Drawable drawable) {
    return new GlideOptions().error(drawable);
  }

  public static GlideOptions errorOf(int id) {
    return new GlideOptions().error(id);
  }

  /**
   * One size is used for both sides: overrideOf(300) goes through override(int) and requests 300
   * by 300.
   */
  public static GlideOptions overrideOf(int size) {
    return new GlideOptions().override(size);
  }

  public static GlideOptions overrideOf(int width, int height) {
    return new GlideOptions().override(width, height);
  }

  /**
   * Lazily filled caches for the shared preset options; each is built by its factory on first call
   * and handed out as is on every later call.
   */
  private static GlideOptions fitCenterOptions;
  private static GlideOptions centerCropOptions;
  private static GlideOptions circleCropOptions;
  private static GlideOptions noTransformationOptions;
  private static GlideOptions noAnimationOptions;

  public static GlideOptions downsampleOf(DownsampleStrategy strategy) {
    return new GlideOptions().downsample(strategy);
  }

  public static GlideOptions decodeTypeOf(Class<?> clazz) {
    return new GlideOptions().decode(clazz);
  }

  public static GlideOptions formatOf(DecodeFormat format) {
    return new GlideOptions().format(format);
  }

  /**
   * The frame time is in microseconds and is stored by frame(long) under the video decoder's
   * target-frame option.
   */
  public static GlideOptions frameOf(long frameTimeMicros) {
    return new GlideOptions().frame(frameTimeMicros);
  }

  public static GlideOptions encodeQualityOf(int quality) {
    return new GlideOptions().encodeQuality(quality);
  }

  public static GlideOptions encodeFormatOf(Bitmap.CompressFormat format) {
    return new GlideOptions().encodeFormat(format);
  }

  /**
   * autoClone makes any later change on the cached instance produce a copy instead of altering the
   * shared preset, so each caller of this factory still receives plain center-crop options.
   */
  public static GlideOptions centerCropTransform() {
    if (centerCropOptions == null) {
      centerCropOptions = new GlideOptions().centerCrop().autoClone();
    }
    return centerCropOptions;
  }

  /**
   * Cached and auto-cloned like centerCropTransform, so chaining another setter on the result
   * leaves the cached preset unchanged.
   */
  public static GlideOptions fitCenterTransform() {
    if (fitCenterOptions == null) {
      fitCenterOptions = new GlideOptions().fitCenter().autoClone();
    }
    return fitCenterOptions;
  }

  public static GlideOptions circleCropTransform() {
    if (circleCropOptions == null) {
      circleCropOptions =
              new GlideOptions().circleCrop().autoClone();
    }
    return circleCropOptions;
  }

  /**
   * Not cached: each call wraps its own transformation in a new instance.
   */
  public static GlideOptions bitmapTransform(Transformation<Bitmap> transformation) {
    return new GlideOptions().transform(transformation);
  }

  /**
   * Generic entry for any decoder or encoder option; the value's type must match the option's type
   * parameter, which the compiler checks through T.
   */
  public static <T> GlideOptions option(Option<T> option, T value) {
    return new GlideOptions().set(option, value);
  }

  /**
   * The value is in milliseconds and is stored under the HTTP URL loader's timeout option, so it
   * applies to loads that go through that loader.
   */
  public static GlideOptions timeoutOf(int timeoutMs) {
    return new GlideOptions().timeout(timeoutMs);
  }

  /**
   * Cached like the transform presets; the shared options only carry the GIF disable-animation
   * flag that dontAnimate sets.
   */
  public static GlideOptions noAnimation() {
    if (noAnimationOptions == null) {
      noAnimationOptions = new GlideOptions().dontAnimate().autoClone();
    }
    return noAnimationOptions;
  }

  public static GlideOptions noTransformation() {
    if (noTransformationOptions == null) {
      noTransformationOptions = new GlideOptions().dontTransform().autoClone();
    }
    return noTransformationOptions;
  }

  public static GlideOptions signatureOf(Key signature) {
    return new GlideOptions().signature(signature);
  }

    /**
     * Reads centerInsideOptions, which is declared after this method; a static field may be read
     * by any method of the class, wherever the field is declared.
     */
    public static GlideOptions centerInsideTransform() {

        if (centerInsideOptions == null) {
            centerInsideOptions = new GlideOptions().centerInside().autoClone();
        }
        return centerInsideOptions;
    }

    /**
     * Scales the target's size before loading: with 0.5, a 400 by 200 target is loaded at 200 by
     * 100.
     */
    public static GlideOptions sizeMultiplierOf(float multiplier) {

        return new GlideOptions().sizeMultiplier(multiplier);
    }

    private static GlideOptions centerInsideOptions;
  /**
   * @see D0.h_2#sizeMultiplier(float)
   */
  @Override
  public GlideOptions sizeMultiplier(float sizeMultiplier) {
    // The cast holds because the superclass returns either this instance or a clone of it, and a
    // clone of a GlideOptions is still a GlideOptions.
    return (GlideOptions) super.sizeMultiplier(sizeMultiplier);
  }
  /**
   * @see D0.h_2#useUnlimitedSourceGeneratorsPool(boolean)
   */
  @Override
  public GlideOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
    return (GlideOptions) super.useUnlimitedSourceGeneratorsPool(flag);
  }
  /**
   * @see D0.h_2#useAnimationPool(boolean)
   */
  @Override
  public GlideOptions useAnimationPool(boolean flag) {
    return (GlideOptions) super.useAnimationPool(flag);
  }
  /**
   * @see D0.h_2#onlyRetrieveFromCache(boolean)
   */
  @Override
  public GlideOptions onlyRetrieveFromCache(boolean flag) {
    return (GlideOptions) super.onlyRetrieveFromCache(flag);
  }
  /**
   * @see D0.h_2#skipMemoryCache(boolean)
   */
  @Override
  public GlideOptions skipMemoryCache(boolean skipMemoryCache) {
    return (GlideOptions) super.skipMemoryCache(skipMemoryCache);
  }
  /**
   * @see D0.h_2#override(int, int)
   */
  @Override
  public GlideOptions override(int width, int height) {
    return (GlideOptions) super.override(width, height);
  }
  /**
   * @see D0.a_2#override(int)
   */
  @Override
  public GlideOptions override(int size) {
    // Delegates to the two-argument form with equal sides, so override(64) stores a 64 by 64 size.
    return override(size, size);
  }
  /**
   * @see D0.h_2#signature(k0.e_2)
   */
  @Override
  public GlideOptions signature(Key signature) {
    return (GlideOptions) super.signature(signature);
  }
  /**
   * @see D0.h_2#set(k0.h_2, Object)
   */
  @Override
  public <Y> GlideOptions set(
      Option<Y> option, Y value) {
    // The direct option writes below (hardware config, decode format, frame, timeout, GIF
    // animation, encode format and quality) all pass through here, so this is where their results
    // are cast back to GlideOptions.
    return (GlideOptions) super.set(option, value);
  }
  /**
   * @see D0.h_2#theme(Resources.Theme)
   */
  @Override
  public GlideOptions theme(Resources.Theme theme) {
    return (GlideOptions) super.theme(theme);
  }
  /**
   * @see D0.h_2#lock()
   */
  @Override
  public GlideOptions lock() {
    // After lock, the superclass rejects further changes on this instance; autoClone instead lets
    // such changes go to a copy.
    return (GlideOptions) super.lock();
  }
  /**
   * @see D0.h_2#autoClone()
   */
  @Override
  public GlideOptions autoClone() {
    return (GlideOptions) super.autoClone();
  }
  /**
   * @see D0.a_2#clone()
   */
  @Override
  public GlideOptions clone() {
    // The clone keeps the subclass type, so it can be cast back and carries the same settings.
    return (GlideOptions) super.clone();
  }
  /**
   * @see D0.a_2#decode(Class)
   */
  @Override
  public GlideOptions decode(Class<?> resourceClass) {
    return (GlideOptions) super.decode(resourceClass);
  }
  /**
   * @see D0.a_2#disallowHardwareConfig()
   */
  @Override
  public GlideOptions disallowHardwareConfig() {
    // Writes the downsampler's hardware-config option directly as false, so decoded bitmaps are
    // not given a hardware config.
    return set(Downsampler.ALLOW_HARDWARE_CONFIG, Boolean.FALSE);
  }
  /**
   * @see D0.a_2#format(b_2)
   */
  @Override
  public GlideOptions format(DecodeFormat format) {
    // Throws NullPointerException before any option is written, so a null format leaves both
    // decoders unchanged.
    Preconditions.checkNotNull(format);
    // The same format goes to the bitmap downsampler and then to the GIF decoder; the second set
    // runs on the result of the first, so one call configures still and animated images alike.
    return set(Downsampler.DECODE_FORMAT, format).set(GifOptions.DECODE_FORMAT, format);
  }
  /**
   * @see D0.a_2#frame(long)
   */
  @Override
  public GlideOptions frame(long frameTimeMicros) {
    return set(VideoDecoder.TARGET_FRAME, frameTimeMicros);
  }
  /**
   * @see D0.a_2#downsample(u0.n_2)
   */
  @Override
  public GlideOptions downsample(DownsampleStrategy strategy) {
    return (GlideOptions) super.downsample(strategy);
  }
  /**
   * @see D0.a_2#timeout(int)
   */
  @Override
  public GlideOptions timeout(int timeoutMs) {
    // timeoutOf(2500) ends here and stores 2500 ms under the loader's timeout option.
    return set(HttpGlideUrlLoader.TIMEOUT, timeoutMs);
  }
  /**
   * @see D0.a_2#optionalCenterCrop()
   */
  @Override
  public GlideOptions optionalCenterCrop() {
    return (GlideOptions) super.optionalCenterCrop();
  }
  /**
   * @see D0.a_2#centerCrop()
   */
  @Override
  public GlideOptions centerCrop() {
    return (GlideOptions) super.centerCrop();
  }
  /**
   * @see D0.a_2#optionalFitCenter()
   */
  @Override
  public GlideOptions optionalFitCenter() {
    return (GlideOptions) super.optionalFitCenter();
  }
  /**
   * @see D0.a_2#fitCenter()
   */
  @Override
  public GlideOptions fitCenter() {
    return (GlideOptions) super.fitCenter();
  }
  /**
   * @see D0.a_2#optionalCenterInside()
   */
  @Override
  public GlideOptions optionalCenterInside() {
    return (GlideOptions) super.optionalCenterInside();
  }
  /**
   * @see D0.a_2#centerInside()
   */
  @Override
  public GlideOptions centerInside() {
    return (GlideOptions) super.centerInside();
  }
  /**
   * @see D0.a_2#optionalCircleCrop()
   */
  @Override
  public GlideOptions optionalCircleCrop() {
    return (GlideOptions) super.optionalCircleCrop();
  }
  /**
   * @see D0.a_2#circleCrop()
   */
  @Override
  public GlideOptions circleCrop() {
    return (GlideOptions) super.circleCrop();
  }
  /**
   * @see D0.a_2#transform(Class, k0.m)
   */
  @Override
  public <Y> GlideOptions transform(
      Class<Y> resourceClass, Transformation<Y> transformation) {
    return (GlideOptions) super.transform(resourceClass, transformation);
  }
  /**
   * @see D0.a_2#optionalTransform(k0.m)
   */
  @Override
  public GlideOptions optionalTransform(
          Transformation<Bitmap> transformation) {
    return (GlideOptions) super.optionalTransform(transformation);
  }
  /**
   * @see D0.a_2#optionalTransform(Class, k0.m)
   */
  @Override
  public <Y> GlideOptions optionalTransform(
      Class<Y> resourceClass, Transformation<Y> transformation) {
    return (GlideOptions) super.optionalTransform(resourceClass, transformation);
  }
  /**
   * @see D0.a_2#transform(k0.m)
   */
  @Override
  public GlideOptions transform(Transformation<Bitmap> transformation) {
    return (GlideOptions) super.transform(transformation);
  }
  /**
   * @see D0.a_2#dontTransform()
   */
  @Override
  public GlideOptions dontTransform() {
    return (GlideOptions) super.dontTransform();
  }
  /**
   * @see D0.a_2#dontAnimate()
   */
  @Override
  public GlideOptions dontAnimate() {
    // Only the GIF decoder's disable-animation option is written here; no other option is changed
    // by this call.
    return set(GifOptions.DISABLE_ANIMATION, Boolean.TRUE);
  }
  /**
   * @see D0.a_2#encodeFormat(Bitmap.CompressFormat)
   */
  @Override
  public GlideOptions encodeFormat(Bitmap.CompressFormat format) {
    // The option key is read first and the argument checked second; a null format throws before
    // set runs, so nothing is stored.
    Option<Bitmap.CompressFormat> option = BitmapEncoder.COMPRESSION_FORMAT;
    Preconditions.checkNotNull(format, "Argument must not be null");
    return set(option, format);
  }
  /**
   * @see D0.a_2#encodeQuality(int)
   */
  @Override
  public GlideOptions encodeQuality(int quality) {
    // The quality is stored as given under the bitmap encoder's compression-quality option; no
    // range check is made in this method.
    return set(BitmapEncoder.COMPRESSION_QUALITY, quality);
  }
  /**
   * @see D0.a_2#diskCacheStrategy(n0.m)
   */
  @Override
  public GlideOptions diskCacheStrategy(DiskCacheStrategy strategy) {
    return (GlideOptions) super.diskCacheStrategy(strategy);
  }
  /**
   * @see D0.a_2#priority(com.bumptech.glide.Priority)
   */
  @Override
  public GlideOptions priority(com.bumptech.glide.Priority priority) {
    return (GlideOptions) super.priority(priority);
  }
  /**
   * @see D0.a_2#placeholder(Drawable)
   */
  @Override
  public GlideOptions placeholder(Drawable drawable) {
    return (GlideOptions) super.placeholder(drawable);
  }
  /**
   * @see D0.a_2#placeholder(int)
   */
  @Override
  public GlideOptions placeholder(int resourceId) {
    return (GlideOptions) super.placeholder(resourceId);
  }
  /**
   * @see D0.a_2#fallback(Drawable)
   */
  @Override
  public GlideOptions fallback(Drawable drawable) {
    return (GlideOptions) super.fallback(drawable);
  }
  /**
   * @see D0.a_2#fallback(int)
   */
  @Override
  public GlideOptions fallback(int resourceId) {
    return (GlideOptions) super.fallback(resourceId);
  }
  /**
   * @see D0.a_2#error(Drawable)
   */
  @Override
  public GlideOptions error(Drawable drawable) {
    return (GlideOptions) super.error(drawable);
  }
  /**
   * @see D0.a_2#error(int)
   */
  @Override
  public GlideOptions error(int resourceId) {
    return (GlideOptions) super.error(resourceId);
  }
  /**
   * @see D0.a_2#apply(D0.a_2)
   */
  @Override
  public GlideOptions apply(BaseRequestOptions<?> other) {
    // Merges the other options' settings into this one; GlideRequests relies on this to turn plain
    // RequestOptions into GlideOptions.
    return (GlideOptions) super.apply(other);
  }
  /**
   * @see D0.a_2#transforms(k0.m[])
   */
  @SafeVarargs
  @Deprecated
  @Override
  public final GlideOptions transforms(Transformation<Bitmap>... transformations) {
    // Passes the array to the superclass as is; the transform(Transformation...) method below
    // instead picks a single or combined transformation by array length.
    return (GlideOptions) super.transforms(transformations);
  }
  /**
   * @see D0.a_2#transform(k0.m[])
   */
  @SafeVarargs
  @Override
  public final GlideOptions transform(Transformation<Bitmap>... transformations) {
    BaseRequestOptions<?> result;
    // Two or more transformations are wrapped in one MultiTransformation that applies them in
    // array order, so [crop, round] becomes one transformation that crops and then rounds.
    if (transformations.length > 1) {
      result = transform(new MultiTransformation<>(transformations));
    } else if (transformations.length == 1) {
      // A single transformation is applied directly, without a wrapper.
      result = transform(transformations[0]);
    } else {
      // no transformations: the options stay as they are
      super.transform(transformations);
      result = this;
    }
    return (GlideOptions) result;
  }
}
