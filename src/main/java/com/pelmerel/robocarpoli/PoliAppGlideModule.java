package com.pelmerel.robocarpoli;

/**
 * The app's Glide module.
 *
 * @see GlideOptions
 * @see GlideRequest
 * @see GlideRequests
 */
@com.bumptech.glide.annotation.GlideModule
public final class PoliAppGlideModule extends com.bumptech.glide.module.AppGlideModule {
}
