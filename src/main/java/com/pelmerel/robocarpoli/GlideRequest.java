/*
 * Subclasses RequestBuilder without overriding anything, so each request behaves exactly as the
 * library's own builder does.
 */
package com.pelmerel.robocarpoli;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * The {@link RequestBuilder} that {@link GlideRequests} creates for every request.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
  /**
   * Package-private, so only code in this package, such as GlideRequests, can create one.
   */
  GlideRequest(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass,
      Context context) {
    super(glide, requestManager, transcodeClass, context);
  }
}
