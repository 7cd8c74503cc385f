/*
 * Sets up the app process and holds state shared across it: the running instance, the user-agent
 * string, a map of known downloads and a table of cookies for each stream. onCreate builds this
 * state in order, creates the app's singletons and the ExoPlayer download stack (database,
 * SimpleCache, DownloadManager), then loads downloads saved on the device into the map.
 * startDownload prepares an HLS DownloadHelper with the asset's cookie and hands the request to
 * PoliDownloadService. The manager then fetches segments through getDataSourceFactory, which looks
 * each cookie up with getPlaybackInfo, and DownloadManagerListener keeps the downloads map in step
 * with the manager.
 */
package com.pelmerel.robocarpoli

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.net.toUri

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.NameNotFoundException
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Toast

import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.exoplayer2.ui.DownloadNotificationHelper
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.ResolvingDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache

import com.jakewharton.threetenabp.AndroidThreeTen

import com.pelmerel.robocarpoli.closure.ClosureRepository
import com.pelmerel.roilab.assets.DownloadKey
import com.pelmerel.roilab.assets.I18N
import com.pelmerel.roilab.assets.NetworkService
import com.pelmerel.roilab.assets.NotificationCenter
import com.pelmerel.roilab.assets.Played
import com.pelmerel.roilab.assets.PreferenceKey
import com.pelmerel.roilab.assets.Purchased
import com.pelmerel.roilab.assets.Seasons
import com.pelmerel.roilab.assets.Shop
import com.pelmerel.roilab.assets.VideoPlaybackInfo
import com.pelmerel.roilab.assets.Videos

import java.io.File
import java.io.IOException

import kotlin.system.exitProcess

class PoliApp : Application() {
  companion object {
    /**
     * Assigned in onCreate before anything else reads it; companion members such as videoLanguage
     * and hasNetwork throw UninitializedPropertyAccessException if used earlier.
     */
    lateinit var instance : PoliApp private set
    lateinit var userAgent: String
    const val STOP_REASON_USER_ABORT: Int = 1000
    const val TAG: String = "PoliApp"
    const val DOWNLOAD_CONTENT_DIRECTORY: String = "videos"
    const val DOWNLOAD_NOTIFICATION_CHANNEL_ID: String = "poliworld_download_channel"
    /**
     * Keyed by the UTF-8 text of each request's metadata, which startDownload sets to the same
     * DownloadKey string used as the request id, so a key from DownloadKey.make finds its Download
     * here.
     */
    var downloads: HashMap<String, Download> = hashMapOf()

    /**
     * Maps a stream's folder URI to its playback info; getDataSourceFactory reads it for every
     * download request.
     */
    private val playbackInfoTable: HashMap<String, VideoPlaybackInfo> = hashMapOf()

    // Keyed by the stream's folder, so a video's playlist and segments find its own cookie.
    fun addPlaybackInfo(uri: String, info: VideoPlaybackInfo) {
      val innerEndIndex = uri.lastIndexOf("/")
      playbackInfoTable.put(uri.substring(0, innerEndIndex), info)
    }

    /**
     * Truncates the same way addPlaybackInfo does, so both sides agree on the key; returns null
     * when the folder was never registered.
     */
    fun getPlaybackInfo(uri: String): VideoPlaybackInfo? {
      val innerEndIndex = uri.lastIndexOf("/")
      val truncatedUri = uri.substring(0, innerEndIndex)
      return if (playbackInfoTable.containsKey(truncatedUri)) {
        playbackInfoTable[truncatedUri]
      } else null
    }

    /**
     * Dumps every folder key with its info; getDataSourceFactory calls it when a lookup misses.
     */
    fun logPlaybackInfoTable() {
      var info = ""
      for (entry in playbackInfoTable.entries) {
        info = info + entry.key + " : " + entry.value + "\n"
      }
      if (!info.isEmpty()) {
        Log.d(TAG, info)
      } else {
        Log.d(TAG, "playbackInfoTable is empty.")
      }
    }

    val versionCode: Int
      get() = 97

    private var cachedVideoLanguage: String? = null

    /**
     * Read through the in-memory cache first, so preferences are only consulted until a value is
     * known.
     */
    var videoLanguage: String?
      get() {
        cachedVideoLanguage?.let { return it }
        with (PreferenceManager.getDefaultSharedPreferences(instance)) {
          val value = getString(PreferenceKey.VideoLanguage.rawValue, null)
          // With nothing stored, the current I18N.languageCode becomes the choice and is written
          // back below, so later launches keep it even if the device language changes.
          val language = value ?: I18N.languageCode
          cachedVideoLanguage = language
          with (PreferenceManager.getDefaultSharedPreferences(instance)) {
            with(edit()) {
              putString(PreferenceKey.VideoLanguage.rawValue, language)
              apply()
            }
          }
          return language
        }
      }
      set(value) {
        // Only a real change is persisted and announced through NotificationCenter, so setting the
        // same language twice posts nothing.
        val same = (cachedVideoLanguage == value)
        cachedVideoLanguage = value
        if (!same) {
          with (PreferenceManager.getDefaultSharedPreferences(PoliApp.instance)) {
            with(edit()) {
              // Writing null removes the key; the getter then finds no cache, reads nothing back
              // and falls back to I18N.languageCode again.
              putString(PreferenceKey.VideoLanguage.rawValue, cachedVideoLanguage)
              apply()
            }
          }
          NotificationCenter.getInstance()
            .post(NotificationCenter.Name.VideoLanguageChanged, cachedVideoLanguage)
        }
      }

    fun hasNetwork(): Boolean {
      val cm = instance.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      // Only Wi-Fi or cellular transports count, so a network with neither, or missing
      // capabilities, yields false.
      val network = cm.getNetworkCapabilities(cm.activeNetwork)
      return network != null && (network.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        || network.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
    }

    lateinit var networkService: NetworkService private set
  }

  /**
   * Screen size in dp, left at -1 until the first configuration change arrives.
   */
  var width: Int = -1
  var height: Int = -1

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    height = newConfig.screenHeightDp
    width = newConfig.screenWidthDp
  }

  override fun onCreate() {
    super.onCreate()
    AndroidThreeTen.init(this)
    val name = getString(R.string.default_notification_channel_id)
    val channelName = getString(R.string.default_notification_channel_name)
    val notificationManager = getSystemService(NotificationManager::class.java)
    notificationManager?.createNotificationChannel(NotificationChannel(name, channelName, NotificationManager.IMPORTANCE_DEFAULT))

    // Save instance for further use
    PoliApp.instance = this
    // Runs after instance is set, so the repository and everything below may use the companion's
    // members.
    ClosureRepository.init(this)
    var userAgent = "Robocar POLI/Android/" + PoliApp.versionCode

    // Holds this package's own versionName, or "?" if the package manager cannot find it.
    var exoPlayerVersion = try {
      packageName.let {
        packageManager.getPackageInfo(it, 0).versionName
      }
    } catch(e: NameNotFoundException) {
      "?"
    }
    // Combines the local app prefix and the version name; both HTTP data source factories send
    // this string.
    PoliApp.userAgent = "$userAgent/$exoPlayerVersion (Linux;Android ${Build.VERSION.RELEASE}) ExoPlayerLib/2.11.1"
    Log.d(TAG, "------- Robocar POLI: Official Video App Logging ------- Build Version Code: " + PoliApp.versionCode)

    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)

    highlightAnim = AnimationUtils.loadAnimation(applicationContext, R.anim.highlight)
    unhighlightAnim = AnimationUtils.loadAnimation(applicationContext, R.anim.unhighlight)

    // Construction order matters for what follows: networkService is assigned before update() is
    // called, and initDownloads runs before Played().
    BillingManager()
    CacheManager()
    I18N()
    Seasons()
    Videos()
    Shop()
    Purchased.restore()
    PoliApp.networkService = NetworkService(BuildConfig.api_server)
    PoliApp.networkService.update()
    initDownloads()
    Played()
  }

  override fun onTerminate() {
    super.onTerminate()
    BillingManager.instance.finishBilling()
  }

  /**
   * finishAffinity closes this task's activities, the new MainActivity starts in a fresh task, and
   * exitProcess ends this process, so the companion state is rebuilt by a new onCreate.
   */
  fun restart(activity: Activity) {
    ActivityCompat.finishAffinity(activity)
    val mStartActivity = Intent(this, MainActivity::class.java)
    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(mStartActivity)
    exitProcess(0)
  }

  /**
   * Each of these sends an intent to PoliDownloadService; the final false starts the service
   * without the foreground flag.
   */
  fun resumeDownloadService() {
    DownloadService.sendResumeDownloads(this, PoliDownloadService::class.java, false)
  }

  fun deleteAllDownloadedVideos() {
    DownloadService.sendRemoveAllDownloads(this, PoliDownloadService::class.java, false)
  }

  fun deleteDownload(downloadKey: String) {
    DownloadService.sendRemoveDownload(this, PoliDownloadService::class.java, downloadKey, false)
  }

  /**
   * Returns early once ClosureRepository reports the service ended; the same check is repeated
   * after preparation.
   */
  fun startDownload(language: String, playbackInfo: VideoPlaybackInfo) {
    if (ClosureRepository.getServiceEnded()) return
    Log.d(TAG, "[" + playbackInfo.videoId + "] Uri: " + playbackInfo.url + " - Start Download")
    val asset: VideoPlaybackInfo = playbackInfo
    val uri = asset.url.toUri()

    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
    // Requirements are reapplied on every call, so a changed Wi-Fi-only setting affects the whole
    // manager from now on; with it on, both flags logged below are true.
    if (sharedPreferences.getBoolean(PreferenceKey.DownloadWifiOnly.rawValue, false)) {
      downloadManager.setRequirements(Requirements(Requirements.NETWORK or Requirements.NETWORK_UNMETERED))
    } else {
      downloadManager.setRequirements(Requirements(Requirements.NETWORK))
    }

    val requirements = downloadManager.getRequirements()
    val unmeteredNetworkRequired =
      (requirements.requirements and Requirements.NETWORK_UNMETERED) != 0
    val meteredNetworkRequired =
      (requirements.requirements and Requirements.NETWORK) != 0
    Log.d(TAG,
      "DownloadManager Requirements: Unmetered Network = ${unmeteredNetworkRequired}, Network Required = ${meteredNetworkRequired}")

    // This factory is used only while the helper reads the playlist; the manager's later segment
    // requests take their cookie from playbackInfoTable, so the stream's folder must already be
    // registered through addPlaybackInfo.
    val dataSourceFactory = DefaultHttpDataSourceFactory(userAgent)
    val username = "Cookie"
    val password = asset.getCookieString()
    dataSourceFactory.defaultRequestProperties.clear()
    dataSourceFactory.defaultRequestProperties.set(username, password)

    val renderersFactory = DefaultRenderersFactory(this, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

    val downloadHelper = DownloadHelper.forHls(this, uri, dataSourceFactory, renderersFactory)

    // Preparation completes asynchronously, and either callback releases the helper.
    downloadHelper.prepare(object : DownloadHelper.Callback {
      override fun onPrepared(helper: DownloadHelper) {
        // The key is both the request id and, as UTF-8 bytes, its metadata, which the listener
        // decodes back into the downloads map key.
        val title = DownloadKey.make(playbackInfo.videoId, language)
        val metadata = title.toByteArray(Charsets.UTF_8)

        val downloadRequest = helper.getDownloadRequest(title, metadata)
        // Checked again because the service may have ended while the playlist was loading.
        if (!ClosureRepository.getServiceEnded()) {
          DownloadService.sendAddDownload(this@PoliApp, PoliDownloadService::class.java, downloadRequest, false)
        }
        helper.release()
      }

      // A preparation failure only releases the helper and shows a toast; nothing is queued.
      override fun onPrepareError(helper: DownloadHelper, e: IOException) {
        helper.release()
        Toast.makeText(this@PoliApp, I18N.strings["error_download"], Toast.LENGTH_SHORT).show()
      }
    })
  }

  /**
   * Set in initDownloads; reading any of these before onCreate has run throws.
   */
  lateinit var downloadNotificationHelper: DownloadNotificationHelper
  lateinit var downloadManager: DownloadManager
  lateinit var downloadContentDirectory: File
  lateinit var downloadCache: Cache
  private lateinit var databaseProvider: DatabaseProvider
  lateinit var unhighlightAnim: Animation
  lateinit var highlightAnim: Animation

  private fun initDownloads() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Cancel the job left scheduled by the download service
      getSystemService(JobScheduler::class.java).cancel(1248)
    }
    // Notifications for downloads use the download channel id, separate from the default channel
    // created in onCreate.
    downloadNotificationHelper = DownloadNotificationHelper(this, DOWNLOAD_NOTIFICATION_CHANNEL_ID)

    // The importance and badge settings are applied only when a channel with that id already
    // exists.
    val notificationChannel: NotificationChannel? = NotificationManagerCompat.from(this).getNotificationChannel(
      DOWNLOAD_NOTIFICATION_CHANNEL_ID)
    if (notificationChannel != null) {
      notificationChannel.importance = NotificationManager.IMPORTANCE_LOW
      notificationChannel.setShowBadge(false)
    }

    databaseProvider = ExoDatabaseProvider(this)

    // Uses app-specific external storage when available, otherwise internal files, with a "videos"
    // subfolder.
    val downloadContentDirectory = File(getExternalFilesDir(null) ?: getFilesDir(),
      DOWNLOAD_CONTENT_DIRECTORY)
    this.downloadContentDirectory = downloadContentDirectory

    // NoOpCacheEvictor never removes content, so downloaded segments stay until a download is
    // removed; this cache locks its folder, so initDownloads must run only once per process.
    downloadCache =
      SimpleCache(downloadContentDirectory, NoOpCacheEvictor(), databaseProvider)

    val downloadIndex = DefaultDownloadIndex(databaseProvider)
    // The manager reads and writes through the cache, filling misses from getDataSourceFactory, so
    // segment requests carry the stored cookie.
    downloadManager = DownloadManager(
      this, downloadIndex,
      DefaultDownloaderFactory(CacheDataSource.Factory().setCache(downloadCache).setUpstreamDataSourceFactory(getDataSourceFactory()))
    ).apply {
      val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
      if (sharedPreferences.getBoolean(PreferenceKey.DownloadWifiOnly.rawValue, false)) {
        setRequirements(Requirements(Requirements.NETWORK or Requirements.NETWORK_UNMETERED))
      } else {
        setRequirements(Requirements(Requirements.NETWORK))
      }
      // At most three downloads transfer at the same time; others wait in the queue.
      maxParallelDownloads = 3
    }
    // Added before the saved index is read, so later changes also reach the downloads map.
    downloadManager.addListener(DownloadManagerListener())

    // load data saved on device
    downloadManager.downloadIndex.getDownloads().use { downloadCursor ->
      while (downloadCursor.moveToNext()) {
        val download = downloadCursor.download
        // Decodes the metadata written in startDownload; a repeated title overwrites the earlier
        // entry.
        val title = String(download.request.data, Charsets.UTF_8)
        Log.d(TAG, "Download Loaded: " + title + " - Uri: " + download.request.uri + " State: " + download.state)
        downloads.put(title, download)
      }
    }

  }

  private fun getDataSourceFactory(): DataSource.Factory {
    // Adds the cookie of the matching playback info to every request
    return ResolvingDataSource.Factory(DefaultHttpDataSourceFactory(userAgent)) { dataSpec ->
      val httpRequestHeaders = HashMap<String, String>()
      val uri = dataSpec.uri.toString()
      val playbackInfo = getPlaybackInfo(uri)
      if (playbackInfo != null) {
        httpRequestHeaders["Cookie"] = playbackInfo.getCookieString()
      } else {
        logPlaybackInfoTable()
      }
      // The rebuilt DataSpec keeps every field but carries only the map built here, so a request
      // whose folder is unknown goes out with no headers.
      DataSpec(
        dataSpec.uri,
        dataSpec.httpMethod,
        dataSpec.httpBody,
        dataSpec.absoluteStreamPosition,
        dataSpec.position,
        dataSpec.length,
        dataSpec.key,
        dataSpec.flags,
        httpRequestHeaders
      )
    }
  }

  /**
   * Any non-zero stop reason keeps the download stopped in the manager until the reason is
   * cleared; 1000 marks a user abort.
   */
  fun stopDownload(downloadKey: String) {
    DownloadService.sendSetStopReason(this,
      PoliDownloadService::class.java,
      downloadKey,
      STOP_REASON_USER_ABORT,
      false);
  }

  /**
   * Mirrors the manager's state into the shared downloads map, using the same decoded-metadata key
   * as initDownloads.
   */
  inner class DownloadManagerListener : DownloadManager.Listener {
    override fun onInitialized(downloadManager: DownloadManager) {}

    /**
     * Every state or progress change replaces the stored snapshot for that title.
     */
    override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
      val title = String(download.request.data, Charsets.UTF_8)
      downloads.put(title, download)
    }

    override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
      val title = String(download.request.data, Charsets.UTF_8)
      downloads.remove(title)
    }

    override fun onIdle(downloadManager: DownloadManager) {}

    override fun onRequirementsStateChanged(downloadManager: DownloadManager,
                                            requirements: Requirements,
                                            notMetRequirements: Int) {}
  }
}
