package com.pelmerel.roilab.assets

import org.threeten.bp.ZonedDateTime as s_2

/**
 * Event record; the start and end dates are s_2 values, and targetUrl is null when there is no
 * link.
 */
data class EventAsset(val id: String,
                      val title: String,
                      val image: String,
                      val startDate: s_2,
                      val endDate: s_2,
                      val desc: String,
                      val language: String,
                      val targetUrl: String?)
