/*
 * Holds a video URL paired with the language it is in.
 */
package com.pelmerel.roilab.assets

data class LocalizedVideoInfo(val url: String,
                              val language: String)
