/*
 * Keeps playback progress per download key in memory and stores it as a JSON list in the default
 * shared preferences. Constructing a Played sets the shared instance and Gson, then loads the
 * stored list, keeping only entries whose download Video.isDownloaded reports as present. The
 * companion's update and clear ignore null keys and forward to that instance, so one Played must
 * be constructed first. Each change can post PlayedInfoUpdated and rewrite the whole stored list,
 * and callers can skip either step with the flags.
 */
package com.pelmerel.roilab.assets

import android.preference.PreferenceManager
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelmerel.robocarpoli.PoliApp

class Played {

    companion object {
        private const val TAG = "Played"
        private const val userDefaultKey = "played"
        /**
         * Created once in init and shared by load and save; while it is null, both skip their
         * work.
         */
        private var gson: Gson? = null

        fun update(downloadKey: String?, playedTime: Long, duration: Long, save: Boolean = true, notify: Boolean = true) {
            if (downloadKey != null) {
                Played.instance.update(downloadKey, playedTime, duration, save, notify)
            }
        }

        fun clear(downloadKey: String?, save: Boolean = true, notify: Boolean = true) {
            if (downloadKey != null) {
                Played.instance.clear(downloadKey, save, notify)
            }
        }

        /**
         * Accessing this before any Played is constructed throws
         * UninitializedPropertyAccessException; each new Played replaces it.
         */
        lateinit var instance: Played
            private set
    }

    /**
     * Keyed by downloadKey; being a HashMap, the saved list has no fixed order.
     */
    private val map = HashMap<String, PlayedItem>()

    init {
        instance = this
        if (Companion.gson == null) {
            Companion.gson = Gson()
        }
        loadPlayedInfo()
    }

    fun get(downloadKey: String): PlayedItem? {
        return map[downloadKey]
    }

    /**
     * Example: with duration 1000 and an existing entry, playedTime 800 leaves 200, below 300, so
     * the entry is removed; with no existing entry, a new one is stored even that close to the
     * end.
     */
    private fun update(downloadKey: String, playedTime: Long, duration: Long, save: Boolean, notify: Boolean) {
        // An existing entry is dropped once less than 300 of the duration remains
        if (duration - playedTime < 300 && map[downloadKey] != null) {
            map.remove(downloadKey)
        } else {
            val info: PlayedItem? = map[downloadKey]
            if (info != null) {
                info.downloadKey = downloadKey
                info.playedTime = playedTime
                info.duration = duration
            } else {
                map[downloadKey] = PlayedItem(downloadKey, playedTime, duration)
            }
        }
        // The notification is posted whether the entry was removed, changed or added.
        if (notify) {
            NotificationCenter.instance.post(NotificationCenter.Name.PlayedInfoUpdated, downloadKey)
        }
        if (save) {
            this.save()
        }
    }

    private fun clear(downloadKey: String, save: Boolean, notify: Boolean) {
        map.remove(downloadKey)
        if (notify) {
            NotificationCenter.instance.post(NotificationCenter.Name.PlayedInfoUpdated, downloadKey)
        }
        if (save) {
            this.save()
        }
    }

    private fun loadPlayedInfo() {
        val context = PoliApp.instance.applicationContext
        var changed = false

        // Loading starts from an empty map, so a reload fully replaces the in-memory state.
        map.clear()
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val infoJson: String? = preferences.getString(userDefaultKey, null)
        if (infoJson != null) {
            Companion.gson?.let {
                val listType = object : TypeToken<ArrayList<PlayedItem>>() {}.type
                val list: ArrayList<PlayedItem> = it.fromJson<ArrayList<PlayedItem>>(infoJson, listType)
                list.forEach { info ->
                    if (Video.isDownloaded(info.downloadKey)) {
                        map[info.downloadKey] = info
                    } else {
                        // The entry was never put in the map, so the removal does nothing; setting
                        // changed makes the stored JSON get rewritten without it, and save is
                        // false so it is written only once below.
                        Companion.clear(info.downloadKey, false, false)
                        changed = true
                    }
                }
            }
        }
        if (changed) {
            save()
        }
    }

    private fun save() {
        val context = PoliApp.instance.applicationContext

        Companion.gson?.let {
            // Only values are written; each item's downloadKey rebuilds the map key when loading.
            val infoJson: String = it.toJson(map.values.toList())
            Log.d(TAG, "Played Info Dump:\n$infoJson")
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putString(userDefaultKey, infoJson)
            // apply commits to memory at once and writes to disk in the background.
            editor.apply()
        }
    }
}
