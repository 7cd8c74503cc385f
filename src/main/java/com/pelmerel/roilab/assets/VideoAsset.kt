package com.pelmerel.roilab.assets

/**
 * Raw video entry: key, season, episode, keywords, localized HLS streams and free flag.
 */
data class VideoAsset(
        val key: String,
        val season: String,
        val episode: Int,
        val keywords: ArrayList<String>,
        val hls: List<LocalizedVideoInfo>,
        val free: Boolean
)
