package com.pelmerel.roilab.assets

import org.threeten.bp.ZonedDateTime as s_2

/**
 * Holds per-area version values plus the language codes offered for video and for the app.
 */
data class VersionsInfo(val seasons: s_2,
                        val strings: s_2,
                        val videos: s_2,
                        val videoLanguages: ArrayList<String>,
                        val appLanguages: ArrayList<String>)
