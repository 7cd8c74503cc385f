package com.pelmerel.roilab.assets

/**
 * Pairs a video's URL with CloudFront signing values; getCookieString joins them into one
 * semicolon-separated cookie string.
 */
data class VideoPlaybackInfo(
        val videoId: String,
        val url: String,
        val keyPairId: String,
        val policy: String,
        val signature: String) {
    fun getCookieString(): String {
        return "CloudFront-Key-Pair-Id=${keyPairId}; CloudFront-Policy=${policy}; CloudFront-Signature=${signature}; Domain=cdn.videohost.example"
    }
}
