package com.pelmerel.roilab.assets

import org.threeten.bp.ZonedDateTime

/**
 * Event record; the start and end dates are ZonedDateTime values, and targetUrl is null when there is no
 * link.
 */
data class EventAsset(val id: String,
                      val title: String,
                      val image: String,
                      val startDate: ZonedDateTime,
                      val endDate: ZonedDateTime,
                      val desc: String,
                      val language: String,
                      val targetUrl: String?)
