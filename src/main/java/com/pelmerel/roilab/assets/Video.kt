/*
 * Wraps one episode and answers the questions the UI asks about it. Titles, descriptions and
 * episode labels are looked up in I18N with keys built from the season key and episode number.
 * Purchase state comes from the free flag or a season pass via Purchased. Download state comes
 * from the shared downloads map, keyed per video and language by DownloadKey. getStateText
 * combines these, checking download states first and falling back to the purchase state, so it
 * reads both sources on every call.
 */
package com.pelmerel.roilab.assets

import android.content.Context
import android.util.Log
import com.google.android.exoplayer2.offline.Download
import com.pelmerel.robocarpoli.PoliApp
import com.pelmerel.robocarpoli.PoliApp.Companion.downloads
import com.pelmerel.robocarpoli.PoliApp.Companion.hasNetwork
import com.pelmerel.roilab.assets.Purchased.checkPass
import com.pelmerel.roilab.assets.Purchased.checkPurchasedSeasons

/**
 * The constructor's hls list is only read by init; the class property of the same name is the
 * language-to-URL map.
 */
class Video(val id: String, val seasonKey: String, val episode: Int, hls: List<LocalizedVideoInfo>, val isFreeProduct: Boolean) {
    val keywords = arrayListOf<String>()
    var hls = hashMapOf<String, String>()

    enum class PurchaseInfo {
        FREE,
        NOT_PURCHASED,
        PURCHASED,
    }

    init {
        // If two entries share a language, the later URL overwrites the earlier one.
        hls.forEach {
            this.hls[it.language] = it.url
        }
    }

    /**
     * For seasonKey "s1" and episode 3, the key is "s1_3_title". The long form prefixes "3. ", but
     * episode 0 never gets a number prefix.
     */
    fun getTitle(isLong: Boolean = true): String {
        return when (isLong) {
            true -> {
                if (episode == 0) {
                    I18N.strings["${seasonKey}_${episode}_title"]
                } else {
                    "$episode. " + I18N.strings["${seasonKey}_${episode}_title"]
                }
            }
            false -> {
                I18N.strings["${seasonKey}_${episode}_title"]
            }
        }
    }

    val desc: String
        get() = I18N.strings["${seasonKey}_${episode}_desc"]

    val thumbnail: String
        get() = if (episode == 0) {
            val applicationContext: Context = PoliApp.instance.applicationContext
            "android.resource://com.pelmerel.robocarpoli/" + Season.getImageId(applicationContext, seasonKey)
        } else {
            "file:///android_asset/thumbnails/${seasonKey}/ep${paddedEpisode}.jpg"
        }

    /**
     * Returns null when the season's pass is already held. Otherwise products are sorted largest
     * bundle first, and the first qualifying key is returned.
     */
    val recommendProduct: String?
        get() {
            if (checkPass(seasonKey)) {
                return null
            }

            val recommend = arrayListOf<ShopProduct>()
            var products: List<ShopProduct> = Shop.instance.products
            products = products.sortedByDescending { it.seasons.size }

            products.forEach {
                Log.d("Test", "=> " + it.productKey)
                // A bundle qualifies when fewer than half its seasons are owned, using integer
                // division. With 4 seasons it needs fewer than 2 owned; with 3 seasons it needs
                // none owned. A single-season product qualifies only if it is this season.
                if ((it.seasons.size > 1 && checkPurchasedSeasons(it.productKey) < it.seasons.size / 2) ||
                        (it.seasons.size == 1 && it.seasons.contains(seasonKey))) {
                    recommend.add(it)
                }
            }

            return if (recommend.isNotEmpty()) {
                recommend[0].productKey
            } else {
                null
            }
        }

    private val paddedEpisode: String
        get() {
            // Zero-pads to two digits, so 3 becomes "03", while 12 stays "12".
            return String.format("%02d", episode)
        }

    fun isDownloading(language: String): Boolean {
        // A locked video never reports downloading, even if an entry exists in downloads.
        if (purchaseInfo == PurchaseInfo.NOT_PURCHASED) {
            return false
        }

        // State 2: downloading, 0: queued
        val download = downloads[DownloadKey.make(id, language)]
        if (download != null && (download.state == Download.STATE_DOWNLOADING || download.state == Download.STATE_QUEUED)) {
            return true
        }

        return false
    }

    fun isPaused(language: String): Boolean {
        if (purchaseInfo == PurchaseInfo.NOT_PURCHASED) {
            return false
        }

        // State 1: stopped
        val download = downloads[DownloadKey.make(id, language)]
        if (download != null && download.state == Download.STATE_STOPPED) {
            return true
        }

        return false
    }

    /**
     * Unlike isDownloading and isPaused, this ignores purchase state, so a locked video can still
     * report a completed download.
     */
    fun isDownloaded(language: String): Boolean {
        // State 3: completed
        val download = downloads[DownloadKey.make(id, language)]
        if (download != null && download.state == Download.STATE_COMPLETED) {
            return true
        }

        return false
    }

    val purchaseInfo: PurchaseInfo
        get() {
            return if (isFreeProduct) {
                PurchaseInfo.FREE
            } else {
                if (checkPass(seasonKey)) {
                    PurchaseInfo.PURCHASED
                } else {
                    PurchaseInfo.NOT_PURCHASED
                }
            }
        }

    /**
     * Order matters: an active or stopped download hides the purchase label, and a completed
     * download without permission shows its own warning.
     */
    fun getStateText(language: String): String? {
        if (isDownloading(language)) {
            // A progress of 42 is formatted as "42%" and inserted into the localized template. The
            // !! throws if the string key is missing.
            return String.format(I18N.strings["downloading_video"]!!, String.format("%s%%", getDownloadProgress(language)))
        }

        if (isPaused(language)) {
            return String.format(I18N.strings["download_stopped_video"]!!, String.format("%s%%", getDownloadProgress(language)))
        }

        if (isDownloaded(language) && !hasPermission()) {
            return I18N.strings["downloaded_but_no_permission"]
        }

        return when (purchaseInfo) {
            PurchaseInfo.FREE -> I18N.strings["free_video"]
            PurchaseInfo.NOT_PURCHASED -> I18N.strings["not_purchased_video"]
            else -> I18N.strings["purchased_video"]
        }
    }

    /**
     * Offline, this always grants permission; online, it requires a free video or a held season
     * pass.
     */
    fun hasPermission(): Boolean {
        if (!hasNetwork()) {
            return true
        }

        return purchaseInfo == PurchaseInfo.FREE || (purchaseInfo != PurchaseInfo.FREE && checkPass(seasonKey))
    }

    private fun getDownloadProgress(language: String?): Int {
        if (purchaseInfo == PurchaseInfo.NOT_PURCHASED) {
            return 0
        }

        // Progress is reported only while downloading (2) or stopped (1)
        if (language != null) {
            val download = downloads[DownloadKey.make(id, language)]
            if (download != null && (download.state == Download.STATE_DOWNLOADING || download.state == Download.STATE_STOPPED)) {
                return download.percentDownloaded.toInt()
            }
        } else {
            // With no language given, it takes the first entry found whose key starts with this id
            // and a colon and whose state is downloading or stopped.
            for ((key, value) in downloads) {
                if (!key.startsWith("$id:")) {
                    continue
                }
                if (value.state == Download.STATE_DOWNLOADING || value.state == Download.STATE_STOPPED) {
                    return value.percentDownloaded.toInt()
                }
            }
        }

        return 0
    }

    val season: Season
        get() {
            // Throws if seasonKey is absent from Seasons.
            return Seasons.instance[seasonKey]!!
        }

    val episodeText: String?
        get() {
            return if (episode == 0) {
                I18N.strings["opening"]
            } else {
                String.format(I18N.strings["episode_format"]!!, episode)
            }
        }

    companion object {
        /**
         * Takes an already built download key, so it needs no Video instance.
         */
        fun isDownloaded(downloadKey: String): Boolean {
            val download = downloads[downloadKey]
            if (download != null && download.state == Download.STATE_COMPLETED) {
                return true
            }

            return false
        }
    }

}
