/*
 * Carries timestamps for seasons, strings and videos data, plus lists of available video and app
 * languages.
 */
package com.pelmerel.roilab.assets

import org.threeten.bp.ZonedDateTime

data class VersionsInfo(val seasons: ZonedDateTime,
                        val strings: ZonedDateTime,
                        val videos: ZonedDateTime,
                        val videoLanguages: ArrayList<String>,
                        val appLanguages: ArrayList<String>)
