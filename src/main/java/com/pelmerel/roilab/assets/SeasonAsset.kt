/*
 * Describes a season, including its release time, episode count, languages and pinned value.
 */
package com.pelmerel.roilab.assets

import org.threeten.bp.LocalDateTime

data class SeasonAsset(
    val season: String,
    val type: String,
    val release: LocalDateTime,
    val episodes: Int,
    val language: List<String>,
    val pinned: Int
)
