/*
 * Loads a per-language key-to-text table and picks the language by matching the system locales
 * against a list of app languages. The companion holds the shared state: the singleton, the
 * language lists, the server's update date and the chosen code. setServerInfo stores server data
 * and flags a language change, and handleLocaleChanged re-detects the language and then either
 * starts a download or reloads the table. DownloadCallback writes a downloaded table to the cache
 * file, which getInputStream prefers over the bundled asset. Per-language update dates are kept as
 * JSON in default SharedPreferences so getUpdateRequired can compare them with the server date.
 */
package com.pelmerel.roilab.assets

import android.annotation.SuppressLint
import android.content.res.Resources
import android.preference.PreferenceManager
import android.util.Log
import androidx.core.content.edit
import com.google.gson.reflect.TypeToken
import com.pelmerel.robocarpoli.CacheManager
import com.pelmerel.robocarpoli.PoliApp
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import com.google.gson.Gson
import retrofit2.Response
import retrofit2.Call
import retrofit2.Callback
import okhttp3.ResponseBody
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Locale

class I18N {

    companion object {

        const val TAG = "I18N"
        const val CacheKey = "Cache4I18N"
        const val AppLanguagesKey = "AppLanguages"
        const val VideoLanguagesKey = "VideoLanguages"

        /**
         * These defaults hold until restoreLanguagesInfo or setServerInfo replaces them.
         */
        var videoLanguages = listOf<String>("en", "ko")
            private set
        var appLanguages = listOf<String>("en", "ko")
            private set

        // 언어 코드가 바뀌어 string table 갱신이 필요한 경우 true
        var refreshRequired = false
            private set
        val updateRequired: Boolean get() = strings.getUpdateRequired()

        // all strings
        @JvmStatic
        val strings: I18N
            get() = instance ?: synchronized(this) {
                // No assignment happens here, because the constructor's init block sets instance
                // itself.
                instance ?: I18N()
            }

        // current language code (en, ko)
        val languageCode: String
            get() {
                // The code is detected lazily on first read and then kept until
                // handleLocaleChanged or setServerInfo overwrites it.
                if (_languageCode == null)
                    _languageCode = strings.detectLanguage()
                return _languageCode!!
            }

        // Locale이 바뀔 때 호출 되는 함수
        fun handleLocaleChanged() {
            // The code is re-detected before updateRequired is read, since that check looks up the
            // update date stored for the current code.
            _languageCode = strings.detectLanguage()
            if (updateRequired)
                PoliApp.networkService.downloadStringTable()
            else
                strings.refresh()
        }

        // 업데이트 된 언어 정보를 기록
        fun markUpdated(language: String) {
            // remoteUpdated may be null, and saveUpdatedInfo drops null entries, so a language
            // marked that way is not persisted.
            strings.updatedInfo[language] = remoteUpdated
            strings.saveUpdatedInfo()
        }

        // refresh strings
        fun refresh(notify: Boolean = true) {
            strings.refresh(notify)
            // Only this path clears refreshRequired; handleLocaleChanged calls the instance
            // refresh and leaves the flag as it was.
            refreshRequired = false
        }

        // reset strings update info
        fun resetUpdatedInfo() {
            strings.resetUpdatedInfo()
        }

        fun setServerInfo(info: ServerInfo) {
            videoLanguages = info.videoLanguages
            appLanguages = info.appLanguages
            remoteUpdated = info.remoteUpdated
            // The lists are stored as string sets, so restoreLanguagesInfo gets them back without
            // duplicates and in no fixed order.
            strings.saveLanguagesInfo()

            val oldValue = _languageCode
            _languageCode = strings.detectLanguage()
            // The flag is true if the code was never read (null differs from any detected code),
            // or if it changed, for example from "en" to "ko" after "en" is dropped from
            // appLanguages.
            refreshRequired = oldValue != _languageCode
        }

        // singleton
        @Volatile private var instance: I18N? = null
        private var remoteUpdated: ZonedDateTime? = null
        private var _languageCode: String? = null
    }

    class DownloadCallback(private val language: String, private val onComplete: (() -> Unit)?) : Callback<ResponseBody> {
        companion object {
            private const val BUFFER_SIZE = 4096
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            // On failure the throwable's message, which may be null, is posted as an error, and
            // onComplete is not called.
            NotificationCenter.instance.post(NotificationCenter.Name.Error, AppError(AppError.Type.Common, t.message))
        }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            // Nothing is saved and onComplete is not called unless response.isSuccessful holds and a body
            // is present.
            if (response.isSuccessful) {
                response.body()?.let {
                    saveToDisk(it)
                    onComplete?.invoke()
                }
            }
        }

        /**
         * Copies the body in 4096-byte chunks into the language's cache file, overwriting any
         * earlier copy.
         */
        private fun saveToDisk(body: ResponseBody) {
            val buffer = ByteArray(BUFFER_SIZE)
            var read: Int
            val inputStream = body.byteStream()
            val outputStream = FileOutputStream(CacheManager.cacheFile(language))
            while (true) {
                read = inputStream.read(buffer)
                if (read == -1)
                    break
                outputStream.write(buffer, 0, read)
            }
            outputStream.flush()
            inputStream.close()
            outputStream.close()
        }
    }

    data class ServerInfo(val videoLanguages: ArrayList<String>, val appLanguages: ArrayList<String>, val remoteUpdated: ZonedDateTime?)

    // 언어 별 업데이트 정보
    private var updatedInfo = HashMap<String, ZonedDateTime?>()
    // key-value map
    private var data = HashMap<String, String>()

    /**
     * instance must be set first: refresh reads languageCode, which goes back through strings and
     * must find this object. The fields declared above are initialized before this block runs, so
     * moving them below it would leave them null at that point.
     */
    init {
        instance = this
        restoreLanguagesInfo()
        restoreUpdatedInfo()
        refresh(false)
    }

    /**
     * A missing key returns the key itself, so strings["title"] gives "title" when the table has
     * no such entry.
     */
    operator fun get(key: String) = data[key] ?: key

    /**
     * A downloaded cache file takes priority over the bundled asset cached/<language>.json;
     * opening a missing asset throws, and refresh catches that.
     */
    fun getInputStream(language: String): InputStream {
        val cache = CacheManager.cacheFile(language)
        if (cache.exists())
            return cache.inputStream()
        return PoliApp.instance.applicationContext.resources.assets.open("cached/$language.json")
    }

    fun getUpdateRequired(): Boolean {
        val updated = updatedInfo[languageCode]
        // Update is needed when this language has never been marked, the server gave no date, or
        // isAfter holds between the remote date and the stored one.
        return updated == null || remoteUpdated == null || remoteUpdated!!.isAfter(updated)
    }

    private fun detectLanguage(): String {
        try {
            // Locales are tried in system priority order. For example, with [fr-FR, ko-KR] and
            // appLanguages [en, ko], fr has no match and ko is at index 1, so the result is "ko".
            // Any exception falls through to "en".
            val locales = Resources.getSystem().configuration.locales
            for (i in 0 until locales.size()) { // loop for 0 until count
                val index = findLanguageIndex(locales[i])
                if (index != -1) {
                    return appLanguages[index]
                }
            }
        } catch (e: Exception) {
        }
        return "en"
    }

    private fun findLanguageIndex(locale: Locale?): Int {
        for ((index, lang) in appLanguages.withIndex()) {
            val langCode = Locale(lang).language
            // Only the language part is compared, ignoring case, so the region in "ko-KR" does not
            // matter.
            if (locale != null && langCode.equals(locale.language, true)) {
                return index
            }
        }
        return -1
    }

    // string table 업데이트
    private fun refresh(notify: Boolean = true) {
        try {
            // data is cleared before reading, so if loading fails the table stays empty and every
            // lookup returns its key; no notification is posted in that case.
            data.clear()
            getInputStream(languageCode).use {
                val json = it.bufferedReader().use { it.readText() }
                GsonUtil.create().fromJson<ArrayList<StringTableEntry>>(json, object : TypeToken<ArrayList<StringTableEntry>>() {}.type).forEach {
                    // "[br]" markers become newlines before trimming, and a repeated key keeps its
                    // last entry.
                    data[it.key] = it.text.replace("[br]", "\n").trim()
                }
                if (notify)
                    NotificationCenter.instance.post(NotificationCenter.Name.StringsUpdated, null)
            }
        } catch (e: Exception) {
            Log.d("i18n", e.message, e)
        }
    }

    @SuppressLint("ApplySharedPref")
    private fun resetUpdatedInfo() {
        // After this, getUpdateRequired is true for every language, because no stored date
        // remains. commit writes the removal synchronously.
        updatedInfo.clear()
        PreferenceManager
                .getDefaultSharedPreferences(PoliApp.instance.applicationContext)
                .edit()
                .remove(CacheKey)
                .commit()
    }

    private fun restoreLanguagesInfo() {
        PreferenceManager
                .getDefaultSharedPreferences(PoliApp.instance.applicationContext)
                .getStringSet(AppLanguagesKey, null)?.let {
            // Each stored set replaces its default only if present.
            appLanguages = it.toList()
        }

        PreferenceManager
                .getDefaultSharedPreferences(PoliApp.instance.applicationContext)
                .getStringSet(VideoLanguagesKey, null)?.let {
            videoLanguages = it.toList()
        }
    }

    private fun restoreUpdatedInfo() {
        try {
            PreferenceManager
                    .getDefaultSharedPreferences(PoliApp.instance.applicationContext)
                    .getString(CacheKey, null)?.let {
                        val temp: HashMap<String, String> = Gson().fromJson(it, object : TypeToken<HashMap<String, String>>() {}.type)
                        // The map is cleared only after the JSON parses. A bad date later in the
                        // loop leaves it partly filled, and the error is logged below.
                        updatedInfo.clear()
                        for ((k, dtStr) in temp)
                            // Each stored string is parsed back into ZonedDateTime; ISO_ZONED_DATE_TIME reads
                            // the ISO_DATE_TIME text of saveUpdatedInfo, which always has an offset.
                            updatedInfo[k] = DateTimeFormatter.ISO_ZONED_DATE_TIME.parse(dtStr, ZonedDateTime.FROM)
                    }
        } catch (e: Exception) {
            Log.e(TAG, "Exception: ", e)
        }
    }

    private fun saveLanguagesInfo() {
        PreferenceManager.getDefaultSharedPreferences(PoliApp.instance.applicationContext).edit {
            putStringSet(AppLanguagesKey, appLanguages.toHashSet())
            putStringSet(VideoLanguagesKey, videoLanguages.toHashSet())
        }
    }

    private fun saveUpdatedInfo() {
        val temp: HashMap<String, String> = HashMap()
        updatedInfo.forEach { (k, dt: ZonedDateTime?) ->
            if (dt != null)
                // Null dates are skipped, so those languages read back as having no update date.
                temp[k] = dt.format(DateTimeFormatter.ISO_DATE_TIME)
        }
        val json: String = Gson().toJson(temp)
        PreferenceManager.getDefaultSharedPreferences(PoliApp.instance.applicationContext).edit {
            putString(CacheKey, json)
        }
    }
}
