/*
 * Holds the video catalogue in memory, keyed by video id, built from cached JSON and queried by
 * season, keyword or download key. Constructing the class sets the shared instance and loads
 * quietly, while refresh reloads and posts VideosUpdated. The companion helpers join
 * PoliApp.downloads with the catalogue, treating state 3 as completed and splitting each download
 * key with DownloadKey.destruct, whose first part is a video id and second part is what
 * getDownloadedLanguages collects. Ordering puts season position in Seasons.ids first, then
 * episode.
 */
package com.pelmerel.roilab.assets

import android.util.Log
import com.google.gson.reflect.TypeToken
import com.pelmerel.robocarpoli.CacheManager
import com.pelmerel.robocarpoli.PoliApp
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

class Videos {
    /**
     * Keyed by Video.id; when two assets share an id, the first one read is kept.
     */
    private val map = HashMap<String, Video>()

    init {
        // The companion's instance points at the most recently constructed object, which is the
        // one refresh reloads.
        instance = this
        loadData(false)
    }

    private fun loadData(broadcast: Boolean = true) {
        var istream: InputStream? = null
        try {
            // Cleared before reading, so a failure midway leaves only the entries added before the
            // exception.
            this.map.clear()
            istream = CacheManager.getInputStream(CacheManager.Type.Videos)
            val str = BufferedReader(
                InputStreamReader(
                    istream, Charsets.UTF_8
                ), 8192
            ).use {
                it.readText()
            }
            val gson = GsonUtil.create()
            val videoAssetList: ArrayList<VideoAsset> = gson.fromJson(
                str,
                object : TypeToken<ArrayList<VideoAsset>>() {}.type
            )
            for (Video_vm in videoAssetList) {
                val video = Video(
                    Video_vm.key,
                    Video_vm.season,
                    Video_vm.episode,
                    Video_vm.hls,
                    Video_vm.free,
                )
                video.keywords.addAll(Video_vm.keywords)
                // Duplicate ids are skipped rather than overwritten.
                if (!this.map.containsKey(video.id)) {
                    this.map.put(video.id, video)
                }
            }
        } catch (e: Exception) {
            // Any error, such as an unreadable cache or malformed JSON, is only logged and never
            // rethrown.
            Log.e("DataSet", e.toString(), e)
        } finally {
            istream?.close()
            // Runs in finally, so listeners are notified even when loading failed.
            if (broadcast)
                NotificationCenter.instance.post(NotificationCenter.Name.VideosUpdated, null)
        }
    }

    operator fun get(key: String): Video? {
        return this.map.get(key)
    }

    fun getVideo(key: String): Video? {
        return this.map.get(key)
    }

    fun getVideoByDownloadKey(downloadKey: String): Video? {
        // An unparseable key yields null, and the first component is looked up as the video id.
        val variables = DownloadKey.destruct(downloadKey)
        if (variables != null)
            return this.map.get(variables.first)
        return null
    }

    /**
     * Returns ids sorted by episode, or an empty list when no video has this season key.
     */
    fun getVideos(season: String): List<String> {
        val videos = this.map.values.filter {
            it.seasonKey == season
        }.sortedBy {
            it.episode
        }
        return videos.map { it.id }
    }

    /**
     * A video matches when the keyword equals a raw keyword or its I18N string exactly and
     * case-sensitively, or appears case-insensitively in the title or, if includeDescription is
     * true, in the description.
     */
    fun searchVideos(keyword: String, includeDescription: Boolean = true): List<String> {
        val videos = ArrayList<Video>()
        for (video in this.map.values) {
            var excluded = false
            val videoKeywords = video.keywords.map {
                I18N.strings[it]
            }
            if (includeDescription) {
                if (!video.keywords.contains(keyword) && !videoKeywords.contains(keyword)) {
                    if (!video.desc.contains(keyword, ignoreCase = true)) {
                        if (!video.getTitle(false).contains(keyword, ignoreCase = true)) {
                            excluded = true
                        }
                    }
                }
            } else {
                if (!video.keywords.contains(keyword) && !videoKeywords.contains(keyword)) {
                    if (!video.getTitle(false).contains(keyword, ignoreCase = true)) {
                        excluded = true
                    }
                }
            }
            if (!excluded) {
                videos.add(video)
            }
        }
        // Sorting by episode and then applying a stable sort by season index gives season order
        // with episodes ascending inside each season. A season missing from Seasons.ids gets index
        // -1 and sorts first.
        return videos.sortedBy {
            it.episode
        }.sortedWith(compareBy {
            Seasons.ids.indexOf(it.seasonKey)
        }).map {
            it.id
        }
    }

    companion object {
        lateinit var instance: Videos
            private set

        /**
         * Computed on each access from the current downloads.
         */
        val allDownloaded: List<String>
            get() {
                val downloads = PoliApp.downloads.filter {
                    it.value.state == 3 // DOWNLOAD_COMPLETED
                }
                return downloads.map { it.key }.sortedWith { a, b ->
                    Companion.compareDownloadOrder(a, b)
                }
            }

        fun getDownloadedBySeason(seasonKey: String): List<String> {
            val keys = ArrayList<String>()
            for (download in PoliApp.downloads) {
                if (download.value.state == 3) {
                    val variables = DownloadKey.destruct(download.key)
                    if (variables != null) {
                        // getVideos filters and sorts the whole catalogue again for every
                        // completed download.
                        if (Videos.instance.getVideos(seasonKey).contains(variables.first)) {
                            keys.add(download.key)
                        }
                    }
                }
            }
            return keys
        }

        fun getDownloadedLanguages(videoKey: String): List<String> {
            val languages = ArrayList<String>()
            for (download in PoliApp.downloads) {
                if (download.value.state == 3) {
                    val variables = DownloadKey.destruct(download.key)
                    if (variables != null) {
                        if (variables.first == videoKey)
                            languages.add(variables.second)
                    }
                }
            }
            return languages
        }

        /**
         * Orders by season index, then episode. For example, season index 0 episode 5 against
         * season index 1 episode 1 gives -1. Returns 0 when either key, video or season cannot be
         * resolved.
         */
        private fun compareDownloadOrder(a: String, b: String): Int {
            val video_a = Videos.instance.getVideoByDownloadKey(a)
            val video_b = Videos.instance.getVideoByDownloadKey(b)
            if (video_a != null && video_b != null) {
                val season_a = Seasons.instance.get(video_a.seasonKey)
                val season_b = Seasons.instance.get(video_b.seasonKey)
                if (season_a != null && season_b != null) {
                    if (season_b != season_a) {
                        val season_a_index = Seasons.ids.indexOf(season_a.key)
                        val season_b_index = Seasons.ids.indexOf(season_b.key)
                        if (season_a_index < season_b_index)
                            return -1
                        if (season_a_index > season_b_index)
                            return 1
                    }
                    if (video_a.episode < video_b.episode)
                        return -1
                    if (video_a.episode > video_b.episode)
                        return 1
                    return 0
                }
            }
            return 0
        }

        fun refresh() {
            // Reloads with the default broadcast, unlike the quiet load in init.
            Companion.instance.loadData()
        }
    }
}
