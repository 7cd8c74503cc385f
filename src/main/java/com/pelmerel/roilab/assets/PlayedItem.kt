/*
 * Holds the playback position and duration stored for one download key.
 */
package com.pelmerel.roilab.assets

data class PlayedItem(
    var downloadKey: String,
    var playedTime: Long,
    var duration: Long
)
