/*
 * Shows one video in a bottom sheet. When a downloaded copy is available it plays that copy with
 * ExoPlayer; otherwise it shows an overlay that starts, stops, resumes or deletes the download, or
 * leads to the shop. Assigning videoKey closes the player and resets per-video state. configure
 * then fills the texts, keyword chips, related lists and language spinner, and updateControls
 * chooses between the player and the overlay. The player's READY and ENDED events drive the resume
 * position, autoplay of the next playlist video and fullscreen, while two Handler tasks poll
 * download progress and save the played position. Notification handlers registered in onStart, and
 * the DownloadManager listener registered in onCreate, call configure or updateControls again when
 * downloads, strings, shop data or the chosen language change.
 */
package com.pelmerel.robocarpoli

import androidx.core.content.ContextCompat
import androidx.appcompat.app.AppCompatDialog
import binding.TextBinder

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline

import com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime as d_2

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.decoder.DecoderCounters
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DummyDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.pelmerel.robocarpoli.closure.ClosureRepository
import com.pelmerel.roilab.assets.AppError
import com.pelmerel.roilab.assets.AssetState
import com.pelmerel.roilab.assets.DisplayUtils
import com.pelmerel.roilab.assets.DownloadKey
import com.pelmerel.roilab.assets.I18N
import com.pelmerel.roilab.assets.NetworkService
import com.pelmerel.roilab.assets.NotificationCenter
import com.pelmerel.roilab.assets.PlayList
import com.pelmerel.roilab.assets.Played
import com.pelmerel.roilab.assets.PreferenceKey
import com.pelmerel.roilab.assets.Shop
import com.pelmerel.roilab.assets.Video
import com.pelmerel.roilab.assets.VideoPlaybackInfo
import com.pelmerel.roilab.assets.Videos

import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.math.max

class VideoDetailsFragment : RoundedBottomSheetDialogFragment(), NetworkService.PlaybackInfoDelegate {
    companion object {
        private const val TAG = "VideoDetailsFragment"
        /**
         * Bundle keys written by onSaveInstanceState and read back in onCreate; the video key uses
         * its own literal instead of a constant.
         */
        private const val STATE_PLAYER_FULLSCREEN = "playerFullscreen"
        private const val STATE_PLAYER_IS_PLAYING = "playerIsPlaying"
        private const val STATE_PLAYER_RESUME_FULLSCREEN = "resumeFullscreen"
        private const val STATE_BINGE_WATCHING_STARTED = "bingeWatchingStarted"

        // Static entry points for the shared Java click and dialog handlers.
        @JvmStatic
        fun startSearch(fragment: VideoDetailsFragment, chip: Chip, keyword: String, view: View) =
            fragment.startSearch(chip, keyword)

        /**
         * Forwards the overlay click, with its video and language, to onDownloadInfoClick; the
         * view is passed only for haptic feedback.
         */
        @JvmStatic
        fun onDownloadInfoClick(fragment: VideoDetailsFragment, video: Video, language: String, view: View) =
            fragment.onDownloadInfoClick(video, language, view)

        // The "delete" choice of the paused-download dialog; returns Unit for the Function1 caller.
        @JvmStatic
        fun onVideoDialogConfirmed(video: Video, language: String, dialog: DialogInterface): Any =
            PoliApp.instance.deleteDownload(DownloadKey.make(video.id, language))

        // The "download" choice of the same dialog.
        @JvmStatic
        fun onResumeDownloadConfirmed(fragment: VideoDetailsFragment, language: String, dialog: DialogInterface): Any =
            fragment.requestVideoInfo(language)

        // The sheet's click listeners, in the order setupDialog and updateControls set them.
        @JvmStatic
        fun hideBottomSheet(fragment: VideoDetailsFragment, view: View) = fragment.hideBottomSheetClick(view)

        @JvmStatic
        fun onTabClicked(fragment: VideoDetailsFragment, view: View) = fragment.togglePlaylist(view)

        @JvmStatic
        fun scrollToTop(fragment: VideoDetailsFragment, view: View) = fragment.scrollToTop(view)

        @JvmStatic
        fun onCloseClicked(fragment: VideoDetailsFragment, view: View) = fragment.toggleFullscreen(view)

        @JvmStatic
        fun playPreviousVideo(fragment: VideoDetailsFragment, view: View) = fragment.onPlayPrev(view)

        @JvmStatic
        fun playNextVideo(fragment: VideoDetailsFragment, view: View) = fragment.onPlayNext(view)

        /**
         * Returns the Boolean from onPromoTouch, which is always false, so the touch is not
         * consumed.
         */
        @JvmStatic
        fun onPromoTouch(fragment: VideoDetailsFragment, view: View, event: MotionEvent) = fragment.onPromoTouch(view, event)
    }

    /**
     * Behavior of the sheet's parent container, set in setupDialog; moving it to STATE_HIDDEN
     * reaches bottomSheetCallback, which dismisses the fragment.
     */
    private lateinit var behavior: BottomSheetBehavior<View>
    /**
     * False until the first READY event after configure or onResume. While it is false, the READY
     * handler seeks to the saved position, decides whether to play and picks fullscreen; configure
     * and onResume clear it so the next READY repeats that start-up.
     */
    private var initialized = false
    private lateinit var closeButton: ImageView
    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var videoTitle: TextView
    private lateinit var videoDesc: TextView
    private lateinit var videoKeywords: ChipGroup
    private lateinit var playerTitle: TextView
    private lateinit var toggleAutoPlayButton: ImageView
    private lateinit var fullscreenButton: ImageButton
    private lateinit var ffButton: ImageButton
    private lateinit var rewButton: ImageButton
    private lateinit var playPrevButton: ImageButton
    private lateinit var playNextButton: ImageButton
    private lateinit var relatedVideoList: RecyclerView
    private lateinit var relatedProductList: RecyclerView
    private lateinit var relatedProductsLabel: TextView
    private lateinit var downloadInfo: TextView
    internal lateinit var videoInfoText: TextView
    private lateinit var videoInfoIcon: ImageView
    private lateinit var videoInfoLayout: FrameLayout
    private lateinit var videoInfoBackground: ImageView
    private lateinit var languageSelector: Spinner
    private lateinit var languageSelectorLabel: TextView
    private lateinit var playerLayout: FrameLayout
    private lateinit var playerView: PlayerView
    private lateinit var titleBar: LinearLayout
    private lateinit var contentView: View
    private lateinit var promoAppIcon: ImageView
    private lateinit var promoAppTitle: TextView
    private lateinit var promoAppDesc: TextView
    private lateinit var promoSection: View
    /**
     * Built by updateControls only when the video is playable, and released and nulled only by
     * closePlayer; many checks treat null here as meaning no player is open.
     */
    private var player: SimpleExoPlayer? = null
    /**
     * Kept so that onResume can prepare the same HLS source again after onPause has stopped the
     * player.
     */
    private var mediaSource: HlsMediaSource? = null
    /**
     * Whether playback should start on the next start-up READY; it is saved across pause and
     * instance state, and reset to true for each new video key.
     */
    var playerIsPlaying = true
    /**
     * Surface width from the analytics surface-size event, used by the double-tap zones; it stays
     * 0 until the first such event.
     */
    private var surfaceWidth: Int = 0
    /**
     * Lets the ENDED handling run once per end of playback; each READY event sets it false again.
     */
    private var isPlaybackEnded = false
    /**
     * Set when onPause leaves fullscreen, so the next start-up READY reopens it;
     * openFullscreenDialog and onCancel clear it.
     */
    private var resumeFullscreen = false

    /**
     * Marks that the first READY of a playlist video already started from position 0; while it is
     * false and a playlist plays, READY ignores the saved position.
     */
    private var bingeWatchingStarted = false

    private var relatedVideos = ArrayList<String>()
    private var relatedProducts = ArrayList<String>()

    private var isFullscreen = false
    private lateinit var fullscreenDialog: AppCompatDialog
    private var params: WindowManager.LayoutParams? = null
    /**
     * Selected video language. It is null until configure fills it through getCurrentLanguage, and
     * every videoKey assignment clears it.
     */
    var language: String? = null
    /**
     * While false, the next spinner selection callback is swallowed instead of being taken as a
     * user choice.
     */
    private var languageInitialized = false
    private var listenerOnClose: OnCloseListener? = null

    fun interface OnCloseListener {
        fun onClose()
    }

    /**
     * Runs downloadProgressTask and playbackProgressTask; the videoKey setter empties it of every
     * callback.
     */
    private val runnableHandler = Handler()
    private var sourceInitialized = false
    /**
     * Keeps updateControls from posting a second download poll while one is already scheduled.
     */
    private var isDownloadProgressRunning = false
    private var gestureDetector: GestureDetector? = null

    /**
     * Key of the shown video. Every assignment, even of the same value, closes the player, cancels
     * all Handler tasks and resets language and playback flags, so languageChangedListener uses a
     * self-assignment to force that reset.
     */
    var videoKey: String? = null
        set(key) {
            // closePlayer runs while the old key and language are still set, so it saves the
            // position under the old download key. It also assigns null to videoKey, which
            // re-enters this setter; by then player is already null, so the nested call does
            // nothing more before the outer call stores the new key.
            closePlayer()
            bingeWatchingStarted = false
            // Passing null removes every pending callback, including the self-reposting playback
            // and download polls.
            runnableHandler.removeCallbacksAndMessages(null)

            isDownloadProgressRunning = false
            isPlaybackEnded = false
            playerIsPlaying = true

            language = null
            languageInitialized = false
            field = key
        }

    /**
     * Combined key for Played and the download map. It is null unless both videoKey and language
     * are set, so position saving is skipped whenever either is missing.
     */
    val downloadKey: String?
        get() {
            val videoKey = videoKey
            val language = language
            if (videoKey != null && language != null) {
                return DownloadKey.make(videoKey, language)
            }
            return null
        }

    /**
     * A null listener is ignored and the old one kept; a non-null one also re-arms the spinner
     * guard.
     */
    fun setOnCloseListener(listener: OnCloseListener?) {
        if (listener != null) {
            languageInitialized = false
            listenerOnClose = listener
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Log.d(TAG, "onSaveInstanceState - isFullscreen = $isFullscreen, resumeFullscreen = $resumeFullscreen")

        outState.putString("videoKey", videoKey)
        outState.putBoolean(STATE_PLAYER_FULLSCREEN, isFullscreen)
        outState.putBoolean(STATE_PLAYER_IS_PLAYING, playerIsPlaying)
        outState.putBoolean(STATE_PLAYER_RESUME_FULLSCREEN, resumeFullscreen)
        outState.putBoolean(STATE_BINGE_WATCHING_STARTED, bingeWatchingStarted)
    }

    /**
     * Builds the sheet once: it binds the views, wires the click and touch listeners, prepares the
     * fullscreen dialog and the spinner listener, then runs configure and sizes the peek height.
     * contentView only has a parent after setContentView, so BottomSheetBehavior.from must come
     * after that call.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun setupDialog(dialog: Dialog, style: Int) {
        contentView = View.inflate(getContext(), R.layout.fragment_video_details, null)
        dialog.setContentView(contentView)

        playerView = contentView.findViewById(R.id.videoPlayerView)
        playerLayout = contentView.findViewById(R.id.videoFrameLayout)
        videoInfoLayout = contentView.findViewById(R.id.videoInfoOverlay)
        videoInfoBackground = contentView.findViewById(R.id.videoInfoBackground)
        videoInfoIcon = contentView.findViewById(R.id.videoInfoIcon)
        videoInfoText = contentView.findViewById(R.id.videoInfoText)
        videoTitle = contentView.findViewById(R.id.videoDetailsTitle)
        videoDesc = contentView.findViewById(R.id.videoDetailsDesc)
        videoKeywords = contentView.findViewById(R.id.videoDetailsKeywords)
        closeButton = contentView.findViewById(R.id.videoDetailsClose)
        toggleAutoPlayButton = contentView.findViewById(R.id.toggleAutoPlayButton)
        promoSection = contentView.findViewById(R.id.promoSection)
        promoAppIcon = promoSection.findViewById(R.id.appIcon)
        // Clips the icon's drawing to the view's outline.
        promoAppIcon.clipToOutline = true
        promoAppTitle = promoSection.findViewById(R.id.appTitle)
        promoAppDesc = promoSection.findViewById(R.id.appDesc)

        closeButton.setOnClickListener {
            hideBottomSheetClick(it)
        }
        toggleAutoPlayButton.setOnClickListener {
            togglePlaylist(it)
        }

        titleBar = contentView.findViewById(R.id.titleBar)
        titleBar.setOnClickListener {
            scrollToTop(it)
        }

        nestedScrollView = contentView.findViewById(R.id.nestedScrollView)
        relatedVideoList = contentView.findViewById(R.id.relatedVideos)
        relatedProductList = contentView.findViewById(R.id.relatedProducts)
        relatedProductsLabel = contentView.findViewById(R.id.relatedProductsLabel)
        downloadInfo = contentView.findViewById(R.id.downloadInfo)
        languageSelectorLabel = contentView.findViewById(R.id.languageSelectorLabel)
        languageSelector = contentView.findViewById(R.id.languageSelector)
        playerTitle = contentView.findViewById(R.id.playerTitle)
        fullscreenButton = contentView.findViewById(R.id.exo_fullscreen)
        ffButton = contentView.findViewById(R.id.exo_ffwd)
        rewButton = contentView.findViewById(R.id.exo_rew)
        playPrevButton = contentView.findViewById(R.id.playPrev)
        playNextButton = contentView.findViewById(R.id.playNext)

        val parent = contentView.parent as View
        behavior = BottomSheetBehavior.from(parent)
        // Starts collapsed so that only the peek height shows; adjustPeekHeight at the end of this
        // method sets that height.
        behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        behavior.addBottomSheetCallback(bottomSheetCallback)

        fullscreenButton.setOnClickListener {
            toggleFullscreen(it)
        }

        // One dialog is reused for every fullscreen toggle; the single PlayerView is moved into it
        // rather than a second view being made.
        val playerDialog = AppCompatDialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        playerDialog.window?.decorView?.let {
            it.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        playerDialog.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        playerDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE)

        // Not cancelable, so back does not dismiss it on its own. The key listener turns back into
        // closeFullscreenDialog, which returns the PlayerView to the sheet before dismissing.
        playerDialog.setCancelable(false)
        playerDialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                closeFullscreenDialog()
                true
            } else {
                false
            }
        }
        // Runs on every dismissal, including the one from closeFullscreenDialog, and returns
        // orientation to the user setting after openFullscreenDialog may have forced landscape.
        playerDialog.setOnDismissListener {
            Log.d(TAG, "Fullscreen Dialog Dismissed.")
            playerDialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }
        fullscreenDialog = playerDialog

        // Double taps on the player go to simpleGestureListener; the touch listener returns false
        // when no detector exists.
        gestureDetector = GestureDetector(requireActivity(), simpleGestureListener)

        playerView.setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
                return gestureDetector?.onTouchEvent(motionEvent) ?: false
            }
        })
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)

        languageSelector.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // The first callback after the guard is reset only arms the guard, so it is not
                // taken as a language choice.
                if (!languageInitialized) {
                    languageInitialized = true
                    return
                }

                videoKey?.let { videoKey ->
                    Videos.instance.getVideo(videoKey)?.let { video ->
                        val selectedLanguage = if (pos in video.season.getLanguages().indices) {
                            video.season.getLanguages()[pos]
                        } else {
                            null
                        }

                        // Selecting the language already held writes nothing.
                        if (language != selectedLanguage) {
                            language = selectedLanguage
                            PoliApp.videoLanguage = selectedLanguage
                        }
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // configure needs every view bound above. adjustPeekHeight is overridden here and also
        // needs nestedScrollView.
        configure()
        adjustPeekHeight(requireContext(), behavior)
    }

    override fun adjustPeekHeight(context: Context, behavior: BottomSheetBehavior<View>) {
        super.adjustPeekHeight(context, behavior)
        // Makes the scroll content at least as tall as the collapsed sheet.
        nestedScrollView.minimumHeight = behavior.peekHeight
    }

    /**
     * Cancelling the sheet ends any running playlist and drops a pending fullscreen restore; a
     * dismissal without cancel does neither.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        val playList = PlayList.Companion
        if (playList.isPlaying()) {
            playList.clear()
        }

        resumeFullscreen = false
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listenerOnClose?.onClose()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Recomputes the peek height for the new screen configuration.
        adjustPeekHeight(requireContext(), behavior)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            //Restore the fragment's state here
            videoKey = savedInstanceState.getString("videoKey")
            // These lines follow the videoKey assignment because its setter resets playerIsPlaying
            // and bingeWatchingStarted; restoring them earlier would let the setter overwrite
            // them.
            isFullscreen = savedInstanceState.getBoolean(STATE_PLAYER_FULLSCREEN)
            playerIsPlaying = savedInstanceState.getBoolean(STATE_PLAYER_IS_PLAYING)
            resumeFullscreen = savedInstanceState.getBoolean(STATE_PLAYER_RESUME_FULLSCREEN)
            bingeWatchingStarted = savedInstanceState.getBoolean(STATE_BINGE_WATCHING_STARTED)
        }

        // Paired with removeListener in onDestroy, so download changes reach the sheet from
        // creation to destruction, including while it is stopped.
        PoliApp.instance.downloadManager.addListener(downloadManagerListener)
    }

    override fun onDestroy() {
        super.onDestroy()

        behavior.removeBottomSheetCallback(bottomSheetCallback)

        // closePlayer saves the final position before releasing the player.
        closePlayer()
        runnableHandler.removeCallbacks(downloadProgressTask)
        isDownloadProgressRunning = false
        PoliApp.instance.downloadManager.removeListener(downloadManagerListener)
    }

    override fun onPause() {
        super.onPause()
        // A missing player counts as playing: with no player the expression is true, so playback
        // would start on the next start-up READY.
        playerIsPlaying = player?.isPlaying != false

        // Only a playing player has its position saved and is stopped. For a paused player the
        // line above has already stored false.
        player?.let {
            if (it.isPlaying) {
                playerView.player?.let { player ->
                    downloadKey?.let { key ->
                        Played.update(key, max(0L, player.currentPosition), player.duration, false)
                    }
                    playerIsPlaying = player.isPlaying
                    player.stop()
                }
            }
        }

        // Fullscreen is closed on pause and recorded in resumeFullscreen. closeFullscreenDialog
        // clears isFullscreen, so the reopen normally happens in the READY handler rather than in
        // onResume.
        if (isFullscreen) {
            resumeFullscreen = true
            closeFullscreenDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        // Only a player that already reached start-up READY is prepared again. Clearing
        // initialized first lets the next READY repeat the seek and play decision using the saved
        // position.
        if (initialized) {
            mediaSource?.let {
                initialized = false
                player?.let { exoPlayer ->
                    exoPlayer.prepare(it)
                }
            }

            if (isFullscreen) {
                openFullscreenDialog()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Each registration here has a matching removal in onStop, so these updates reach the
        // sheet only while it is started.
        NotificationCenter.getInstance().add(NotificationCenter.Name.StringsUpdated, stateUpdateHandler)
        NotificationCenter.getInstance().add(NotificationCenter.Name.ShopUpdated, stateUpdateHandler)
        NotificationCenter.getInstance().add(NotificationCenter.Name.VideosUpdated, stateUpdateHandler)
        NotificationCenter.getInstance().add(NotificationCenter.Name.DownloadsUpdated, downloadUpdateHandler)
        NotificationCenter.getInstance().add(NotificationCenter.Name.PlayedInfoUpdated, playedInfoChangedHandler)
        NotificationCenter.getInstance().add(NotificationCenter.Name.VideoLanguageChanged, languageChangedListener)
    }

    override fun onStop() {
        super.onStop()
        NotificationCenter.getInstance().remove(NotificationCenter.Name.StringsUpdated, stateUpdateHandler)
        NotificationCenter.getInstance().remove(NotificationCenter.Name.ShopUpdated, stateUpdateHandler)
        NotificationCenter.getInstance().remove(NotificationCenter.Name.VideosUpdated, stateUpdateHandler)
        NotificationCenter.getInstance().remove(NotificationCenter.Name.DownloadsUpdated, downloadUpdateHandler)
        NotificationCenter.getInstance().remove(NotificationCenter.Name.PlayedInfoUpdated, playedInfoChangedHandler)
        NotificationCenter.getInstance().remove(NotificationCenter.Name.VideoLanguageChanged, languageChangedListener)
    }

    /**
     * Result of requestVideoInfo. When the key is not yet downloaded, it stores the info under its
     * URL and then starts the download; an already downloaded key is left alone.
     */
    override fun onPlaybackInfoReceived(videoKey: String, language: String, playbackInfo: VideoPlaybackInfo) {
        sourceInitialized = true
        if (!Video.isDownloaded(DownloadKey.make(videoKey, language))) {
            PoliApp.addPlaybackInfo(playbackInfo.url, playbackInfo)
            PoliApp.instance.startDownload(language, playbackInfo)
        }
    }

    /**
     * Errors arriving after the fragment is detached are dropped, because the toast needs a
     * context. Error types not listed fall back to the generic string.
     */
    override fun onPlaybackInfoError(error: AppError) {
        val context = getContext()
        if (context == null || !isAdded()) {
            return
        }

        val errorString = when (error.type) {
            AppError.Type.NetworkNotAvailable -> I18N.strings["error_network_not_available"]
            AppError.Type.BadParameter -> I18N.strings["error_bad_parameter"]
            AppError.Type.NoPermission -> I18N.strings["error_no_permission"]
            else -> I18N.strings["error_unknown"]
        }

        Toast.makeText(context, errorString, Toast.LENGTH_SHORT).show()
    }

    /**
     * Hiding the sheet goes through bottomSheetCallback, which dismisses the fragment.
     */
    private fun hideBottomSheetClick(v: View) {
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * Without both key and language nothing happens. For a downloaded video it turns off a running
     * playlist, or else builds one from the video's season and language and makes this video
     * current, but only when the list is non-empty and contains it. For a video that is not
     * downloaded it can only turn a playlist off.
     */
    private fun togglePlaylist(v: View) {
        if (videoKey != null && language != null) {
            val video = Videos.instance.getVideo(videoKey!!)
            if (video != null) {
                if (video.isDownloaded(language!!)) {
                    if (PlayList.isPlaying()) {
                        PlayList.clear()
                    } else if (PlayList.make(video.seasonKey, language!!) > 0 && PlayList.exists(videoKey!!)) {
                        PlayList.setCurrentVideo(videoKey)
                    }
                } else if (PlayList.isPlaying()) {
                    PlayList.clear()
                }
            }

            // Refreshes the button tint, and configure shows or hides prev and next to match the
            // new playlist state.
            updateBingeIndicator()
            configure()
        }
    }

    private fun scrollToTop(v: View) {
        nestedScrollView.smoothScrollTo(0, 0)
    }

    private fun toggleFullscreen(v: View) {
        if (fullscreenDialog.isShowing) {
            closeFullscreenDialog()
        } else {
            openFullscreenDialog()
        }
    }

    /**
     * Clears resumeFullscreen because the restore is being done now. The isShowing check keeps a
     * second call from removing and re-adding the view.
     */
    private fun openFullscreenDialog() {
        resumeFullscreen = false
        isFullscreen = true

        if (!fullscreenDialog.isShowing) {
            playerLayout.removeView(playerView)
            fullscreenDialog.addContentView(playerView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            fullscreenButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_fullscreen_exit))
            fullscreenDialog.show()
        }

        // The landscape_on_fullscreen preference defaults to true, so landscape is forced unless
        // it was turned off; the dialog's dismiss listener undoes the forced orientation.
        val sp = PreferenceManager.getDefaultSharedPreferences(activity)
        val orientation = sp.getBoolean("landscape_on_fullscreen", true)
        if (orientation) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    /**
     * The view is removed from whatever parent it has, the dialog content or the frame, before
     * being added to playerLayout, because a View can have only one parent.
     */
    private fun closeFullscreenDialog() {
        isFullscreen = false

        (playerView.parent as ViewGroup).removeView(playerView)
        playerLayout.addView(playerView)
        fullscreenDialog.dismiss()

        fullscreenButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_fullscreen))
    }

    /**
     * Closing first saves the old video's position; the key assignment then resets state, and
     * configure builds the player for the new key.
     */
    private fun refreshVideo(videoKey: String) {
        closePlayer()
        this.videoKey = videoKey
        configure()
    }

    /**
     * Does nothing when no player exists. Otherwise it saves the position with the final flag
     * true, with max clamping a negative position to 0, then releases the player and clears
     * mediaSource, player and videoKey. player must be null before videoKey is cleared, because
     * that assignment calls this method again through the setter.
     */
    private fun closePlayer() {
        player?.let { player ->
            downloadKey?.let { key ->
                Played.update(key, max(0L, player.currentPosition), player.duration, true)
            }

            if (player.isPlaying) {
                player.stop()
            }

            // Release the player and its resources
            player.release()
            mediaSource = null
            this.player = null

            videoKey = null
        }
    }

    /**
     * When ClosureRepository reports the service ended, only a toast is shown. Otherwise it asks
     * the network service for playback info, whose result arrives in onPlaybackInfoReceived or
     * onPlaybackInfoError.
     */
    private fun requestVideoInfo(downloadLanguage: String) {
        if (ClosureRepository.getServiceEnded()) {
            Toast.makeText(requireActivity(), getString(R.string.closure_download_ended), Toast.LENGTH_SHORT).show()
            return
        }

        videoKey?.let { key ->
            Videos.instance.getVideo(key)?.let { video ->
                PoliApp.networkService.getVideoPlaybackInfo(video.id, downloadLanguage, this)
            }
        }
    }

    /**
     * Rebuilds the sheet from videoKey and language and may be called repeatedly. It clears
     * initialized so the next READY repeats start-up, fills language if it is missing, and
     * replaces chips and adapters rather than adding to them. An unknown key shows the no-video
     * texts; a null key only refreshes the tint and the promo.
     */
    internal fun configure() {
        initialized = false
        if (language == null) {
            language = getCurrentLanguage()
        }

        videoKey?.let { key ->
            val strings = I18N
            TextBinder.bindText(strings, "related_products", relatedProductsLabel)
            TextBinder.bindText(strings, "video_language", languageSelectorLabel)

            Videos.instance.getVideo(key)?.let { video ->
                relatedVideos = ArrayList(Videos.instance.getVideos(video.seasonKey))
                videoTitle.text = video.getTitle()
                videoDesc.text = video.desc

                playerTitle.text = video.getTitle()

                videoKeywords.removeAllViews()
                if (video.keywords.size > 0) {
                    videoKeywords.visibility = View.VISIBLE

                    // Each chip shows the localized string for its keyword, and a tap searches
                    // with that same localized text.
                    for (keyword in video.keywords) {
                        val chip = Chip(getContext(), null)
                        chip.text = I18N.strings[keyword]
                        chip.textSize = 15f

                        chip.setOnClickListener {
                            startSearch(chip, keyword)
                        }

                        videoKeywords.addView(chip)
                    }
                } else {
                    // An empty keyword list keeps the chip group's space by using INVISIBLE,
                    // unlike the unknown-video case below, which uses GONE.
                    videoKeywords.visibility = View.INVISIBLE
                }

                // Turn off change animations of the related video list
                (relatedVideoList.itemAnimator as? SimpleItemAnimator)?.let { animator ->
                    animator.supportsChangeAnimations = false
                }

                // The adapter receives the language through a lambda, so it reads the field when
                // it needs it; tapping an episode calls refreshVideo to switch the sheet to that
                // episode.
                relatedVideoList.adapter = EpisodeListAdapter(
                    requireContext(),
                    relatedVideos,
                    key,
                    true,
                    { language },
                    { v: Video -> refreshVideo(v.id) }
                )
                relatedVideoList.layoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false)
                // Scrolls the horizontal list to the current episode's index within its season.
                relatedVideoList.scrollToPosition(relatedVideos.indexOf(key))

                relatedProducts = ArrayList(Shop.getInstance().getRelatedProducts(video.seasonKey))
                // The trailing lambda given to the adapter reports whether Shop state is UPDATED.
                relatedProductList.adapter = ShopListAdapter(
                    requireContext(),
                    requireActivity(),
                    relatedProducts,
                    false
                ) { Shop.getState() == AssetState.UPDATED }
                relatedProductList.layoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false)
                relatedProductsLabel.visibility = if (relatedProducts.size != 0) View.VISIBLE else View.GONE

                // language is non-null here because this method filled it from getCurrentLanguage
                // at the start.
                updateControls(video, language!!)
            } ?: run {
                TextBinder.bindText(strings, "no_video_title", videoTitle)
                TextBinder.bindText(strings, "no_video_desc", videoDesc)
                videoKeywords.visibility = View.GONE
            }
        }

        params = activity?.window?.attributes

        updateBingeIndicator()
        configurePromo()
    }

    /**
     * Closes the player so its position is saved, then opens MainActivity as a search with
     * CLEAR_TOP and the localized keyword as the query. overridePendingTransition(0, 0) turns off
     * the transition animation.
     */
    private fun startSearch(chip: Chip, keyword: String) {
        closePlayer()

        val intent = Intent(chip.context, MainActivity::class.java)
        intent.action = Intent.ACTION_SEARCH
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("query", I18N.strings[keyword])
        chip.context.startActivity(intent)

        activity?.overridePendingTransition(0, 0)
    }

    /**
     * Shows the promo only when the video's season key equals the literal below. For a missing key
     * or video, the section keeps whatever visibility it had.
     */
    private fun configurePromo() {
        videoKey?.let { key ->
            Videos.instance.getVideo(key)?.let { video ->
                if (video.seasonKey == "songsong") {
                    promoSection.visibility = View.VISIBLE

                    val strings = I18N
                    TextBinder.bindText(strings, "promo_title", promoAppTitle)
                    TextBinder.bindText(strings, "promo_desc", promoAppDesc)

                    promoSection.setOnTouchListener { v, ev ->
                        onPromoTouch(v, ev)
                    }
                } else {
                    promoSection.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Opens the app link on each ACTION_UP and returns false, so this listener does not consume
     * the event.
     */
    private fun onPromoTouch(view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            view.performClick()
            PGAppLink.open(getContext())
        }
        return false
    }

    /**
     * Takes the field, then PoliApp.videoLanguage, then "en", and replaces that choice with the
     * season's first language when the season does not offer it. Example: field null, app language
     * "de" and season languages ["en", "ko"] give "en"; with an empty season list the first choice
     * stands. A missing key or video only logs.
     */
    private fun getCurrentLanguage(): String {
        var language = this.language ?: PoliApp.videoLanguage ?: "en"

        videoKey?.let { videoKey ->
            Videos.instance.getVideo(videoKey)?.let { video ->
                if (!video.season.getLanguages().contains(language) && !video.season.getLanguages().isEmpty()) {
                    language = video.season.getLanguages()[0]
                }
            } ?: run {
                Log.e(TAG, "VIDEO KEY IS NOT SET.")
            }
        } ?: run {
            Log.e(TAG, "VIDEO KEY IS NOT SET.")
        }

        return language
    }

    /**
     * Polls once a second while the current video's download in the current language is running,
     * re-posting itself and keeping isDownloadProgressRunning true. Once the download stops, the
     * flag is left false and updateControls runs one last time. Each run refreshes the overlay
     * through updateControls on the UI thread.
     */
    private val downloadProgressTask: Runnable = object : Runnable {
        override fun run() {
            if (language == null) {
                return
            }

            val language = language as String
            if (videoKey != null) {
                val video = Videos.instance.getVideo(videoKey as String)

                if (video != null) {
                    isDownloadProgressRunning = if (video.isDownloading(language)) {
                        runnableHandler.postDelayed(this, 1000)
                        true
                    } else {
                        false
                    }

                    requireActivity().runOnUiThread {
                        updateControls(video, language)
                    }
                }
            }
        }
    }

    /**
     * Saves the played position every 2000 ms with the final flag false. It re-posts itself even
     * when there is no player, until the videoKey setter empties the handler.
     */
    private val playbackProgressTask: Runnable = object : Runnable {
        override fun run() {
            player?.let { player ->
                downloadKey?.let { key ->
                    Played.update(key, max(0L, player.currentPosition), player.duration, false)
                }
            }

            runnableHandler.postDelayed(this, 2000)
        }
    }

    /**
     * Chooses between the two faces of the sheet. A downloaded, permitted video shows the player,
     * built once per key, and gets playlist prev and next buttons; any other video closes the
     * player and shows the thumbnail overlay with a state icon and text. Both paths then refresh
     * the other-language note and the language spinner.
     */
    private fun updateControls(video: Video, language: String) {
        if (video.isDownloaded(language) && video.hasPermission()) {
            val playList = PlayList.Companion
            if (playList.isPlaying()) {
                if (playList.getPrevVideo() != null) {
                    playPrevButton.visibility = View.VISIBLE

                    playPrevButton.setOnClickListener {
                        onPlayPrev(it)
                    }
                } else {
                    playPrevButton.visibility = View.GONE
                }

                if (playList.getNextVideo() != null) {
                    playNextButton.visibility = View.VISIBLE

                    playNextButton.setOnClickListener {
                        onPlayNext(it)
                    }
                } else {
                    playNextButton.visibility = View.GONE
                }

                // Keeps the playlist's current entry in step with the shown video when a different
                // episode was opened from the list.
                if (playList.getCurrentVideo() != video.id && playList.exists(video.id)) {
                    playList.setCurrentVideo(video.id)
                }
            } else {
                playPrevButton.visibility = View.GONE
                playNextButton.visibility = View.GONE
            }

            playerLayout.visibility = View.VISIBLE
            videoInfoLayout.visibility = View.GONE

            // Only the first call for a key builds a player; later calls for the same playable
            // video leave the player and its prepared source in place.
            if (player == null) {
                // Build the player
                val builder = SimpleExoPlayer.Builder(requireContext())
                val exoPlayer = builder.build()
                player = exoPlayer
                exoPlayer.addListener(componentListener)
                // Also receive the analytics events
                exoPlayer.addAnalyticsListener(componentListener)
                playerView.setPlayer(exoPlayer)
                // The player stays paused when created; the READY handler decides whether to start
                // it.
                exoPlayer.setPlayWhenReady(false)

                val downloadCache = PoliApp.instance.downloadCache
                // With DummyDataSource as the upstream, data comes only from the download cache; a
                // segment missing from the cache fails to open, and the failure reaches
                // onPlayerError.
                val dataSourceFactory = CacheDataSource.Factory().setCache(downloadCache).setUpstreamDataSourceFactory(DummyDataSource.FACTORY)

                // Expects an entry in PoliApp.downloads for this video and language whenever
                // isDownloaded is true; without one, the !! throws here.
                val download = PoliApp.downloads[DownloadKey.make(video.id, language)]!!
                val uri = download.request.uri
                val source = HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
                mediaSource = source

                exoPlayer.prepare(source)
            }
        } else {
            // The language is captured before closePlayer because, if a player was open, the
            // setter re-entry clears it.
            val shownLanguage = this.language
            closePlayer()
            // closePlayer clears the key; the sheet still shows this video, so it sets it again.
            if (videoKey == null) {
                videoKey = video.id
                this.language = shownLanguage
            }

            playerLayout.visibility = View.GONE
            videoInfoLayout.visibility = View.VISIBLE
            GlideApp.with(requireContext())
                .load(video.thumbnail)
                .into(videoInfoBackground)

            // Without network or permission the overlay shows the error icon. Otherwise a
            // not-purchased video shows the shop icon, and any other purchase state shows the
            // download icon.
            val drawable = if (PoliApp.hasNetwork() && video.hasPermission()) {
                when (video.purchaseInfo) {
                    Video.PurchaseInfo.NOT_PURCHASED -> ContextCompat.getDrawable(requireContext(), R.drawable.shop)
                    else -> ContextCompat.getDrawable(requireContext(), R.drawable.download)
                }
            } else {
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_error)
            }

            videoInfoIcon.setImageDrawable(drawable)

            // Starts the once-a-second poll only if none is running; the poll clears the flag
            // itself when the download stops.
            if (video.isDownloading(language) && !isDownloadProgressRunning) {
                runnableHandler.post(downloadProgressTask)
                isDownloadProgressRunning = true
            }

            videoInfoText.text = video.getStateText(language)
            videoInfoLayout.setOnClickListener {
                onDownloadInfoClick(video, language, it)
            }
        }

        // Update the download info and the language selector
        val downloadedLanguages = Videos.getDownloadedLanguages(video.id)
        // Shows the other-language note when some other language is downloaded. For current
        // language "en": downloaded {"ko"} shows it, {"en"} hides it, {"en", "ko"} shows it, and
        // an empty set hides it.
        if ((!downloadedLanguages.contains(language) && !downloadedLanguages.isEmpty())
            || (downloadedLanguages.contains(language) && downloadedLanguages.size > 1)) {
            downloadInfo.visibility = View.VISIBLE
            TextBinder.bindText(I18N, "other_language_available", downloadInfo)
        } else {
            downloadInfo.visibility = View.GONE
            downloadInfo.text = ""
        }
        // A new adapter is set on each call, and setSelection with animate false maps the stored
        // language to its index in the season list; the spinner guard decides whether the callback
        // that follows counts as a choice.
        val adapter = ArrayAdapter(requireContext(), R.layout.spinner_item, video.season.getLocalizedLanguages())
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        languageSelector.adapter = adapter
        languageSelector.setSelection(video.season.getLanguages().indexOf(this.language), false)
    }

    /**
     * Moves the playlist to its previous entry and reloads the sheet for it; with no previous
     * entry nothing happens.
     */
    private fun onPlayPrev(v: View) {
        val playList = PlayList.Companion
        playList.getPrevVideo()?.let { prevVideo ->
            playList.setCurrentVideo(prevVideo)
            refreshVideo(prevVideo)
        }
    }

    /**
     * Same as onPlayPrev, but moves to the next playlist entry.
     */
    private fun onPlayNext(v: View) {
        val playList = PlayList.Companion
        playList.getNextVideo()?.let { nextVideo ->
            playList.setCurrentVideo(nextVideo)
            refreshVideo(nextVideo)
        }
    }

    /**
     * Tries the branches in order. No network shows an alert; an active download is stopped; a
     * paused one asks whether to download again, delete or cancel; a permitted video requests
     * playback info, which starts the download; anything else dismisses the sheet and opens the
     * shop through a VIEW intent, naming the recommended product when there is one. Because
     * network is checked first, even stopping a download needs a connection.
     */
    private fun onDownloadInfoClick(video: Video, language: String, view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)

        if (!PoliApp.hasNetwork()) {
            val message = I18N.strings["error_network_not_available"]
            val alert = AlertDialog.Builder(requireActivity())
            alert.setMessage(message)
            alert.setPositiveButton(android.R.string.ok) { _, _ -> }
            alert.show().getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(Color.WHITE)
        } else if (video.isDownloading(language)) {
            PoliApp.instance.stopDownload(DownloadKey.make(video.id, language))
        } else if (video.isPaused(language)) {
            val message = I18N.strings["resume_download_confirm"]
            val builder = AlertDialog.Builder(requireActivity())
            builder.setMessage(message)

            val strings = I18N
            builder.setPositiveButton(strings.strings["download"], { _, _ ->
                requestVideoInfo(language)
            })
            builder.setNeutralButton(strings.strings["delete"], { dialog, _ ->
                onVideoDialogConfirmed(video, language, dialog)
            })
            builder.setNegativeButton(strings.strings["cancel"], { _, _ -> })

            val dialog = builder.show()
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(Color.WHITE)
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.setTextColor(Color.RED)
        } else if (video.hasPermission()) {
            requestVideoInfo(language)
        } else {
            val recommendProduct = video.recommendProduct
            val url = if (recommendProduct != null) "example-video://shop/$recommendProduct" else "example-video://shop"
            dismiss()
            getContext()?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    private val downloadManagerListener = object : DownloadManager.Listener {
        // Reacts only to downloads whose request id starts with the current key. State 0 only
        // swaps the overlay text for the queued message; any other state runs updateControls for
        // the current language. Every state other than 2 also cancels the progress poll.
        override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
            videoKey?.let { videoKey ->
                if (download.request.id.startsWith(videoKey)) {
                    Videos.instance.getVideo(videoKey)?.let { video ->
                        val state = download.state
                        if (state == 0) {
                            TextBinder.bindText(I18N, "download_queued_video", videoInfoText)
                        } else {
                            language?.let { language ->
                                updateControls(video, language)
                            }
                        }

                        if (state != 2) {
                            runnableHandler.removeCallbacks(downloadProgressTask)
                            isDownloadProgressRunning = false
                        }
                    }
                }
            }
        }

        override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
        }

        override fun onIdle(downloadManager: DownloadManager) {
        }

        override fun onInitialized(downloadManager: DownloadManager) {
        }

        override fun onRequirementsStateChanged(downloadManager: DownloadManager, requirements: Requirements, notMetRequirements: Int) {
        }
    }

    /**
     * Ends any playlist, reassigns the same key so the setter closes the player and resets state,
     * then takes the app-wide language and rebuilds the sheet.
     */
    private val languageChangedListener = object : NotificationCenter.Runnable {
        override fun run(name: NotificationCenter.Name, arg: Any?) {
            val playList = PlayList.Companion
            if (playList.isPlaying()) {
                playList.clear()
            }

            videoKey = videoKey
            language = PoliApp.videoLanguage
            configure()
        }
    }

    /**
     * Changes to strings, shop or video data rebuild the whole sheet through configure.
     */
    private val stateUpdateHandler = object : NotificationCenter.Runnable {
        override fun run(name: NotificationCenter.Name, arg: Any?) {
            configure()
        }
    }

    /**
     * Expects the notification argument to be a key string that DownloadKey.destruct splits into
     * video and language, and returns otherwise. A change for the shown video and language
     * rebuilds the sheet. Any other change refreshes the playlist for that video's season when a
     * playlist plays, updates the shown video's prev and next buttons, and redraws the related
     * list.
     */
    private val downloadUpdateHandler = object : NotificationCenter.Runnable {
        override fun run(name: NotificationCenter.Name, arg: Any?) {
            val key = arg as? String ?: return
            val download = DownloadKey.destruct(key) ?: return
            var updatePlayList = false
            var video: Video? = null

            if (PlayList.isPlaying()) {
                video = Videos.instance.getVideo(download.first)
                video?.let { v ->
                    PlayList.refresh(v.seasonKey)
                    updatePlayList = true
                }
            }

            if (download.first == videoKey && download.second == language) {
                configure()
            } else {
                if (updatePlayList && video != null && language != null) {
                    videoKey?.let { Videos.instance.getVideo(it) }?.let { updateControls(it, language!!) }
                }

                relatedVideoList.adapter?.let {
                    it.notifyDataSetChanged()
                }
            }
        }
    }

    private val playedInfoChangedHandler = object : NotificationCenter.Runnable {
        override fun run(name: NotificationCenter.Name, arg: Any?) {
            val key = arg as? String ?: return
            val download = DownloadKey.destruct(key) ?: return

            // Only played info in the current language matters to the list, and just the changed
            // item is redrawn, at its index in relatedVideos.
            if (download.second == language && relatedVideos.contains(download.first)) {
                relatedVideoList.adapter?.let {
                    it.notifyItemChanged(relatedVideos.indexOf(download.first))
                }
            }
        }
    }

    /**
     * Autoplay is locked when key or language is missing or the video is not downloaded, and
     * locking clears the playlist; an unknown video leaves it unlocked. The button is white only
     * when unlocked while a playlist plays, and dark gray otherwise.
     */
    private fun updateBingeIndicator() {
        var lockAutoplay = true

        videoKey?.let { videoKey ->
            language?.let { language ->
                lockAutoplay = Videos.instance.getVideo(videoKey)?.let { video ->
                    !video.isDownloaded(language)
                } ?: false
            }
        }

        if (lockAutoplay) {
            PlayList.clear()
            val color = ContextCompat.getColor(requireContext(), R.color.darkgray)
            toggleAutoPlayButton.setColorFilter(color)
        } else if (PlayList.isPlaying()) {
            val color = ContextCompat.getColor(requireContext(), R.color.textWhite)
            toggleAutoPlayButton.setColorFilter(color)
        } else {
            val color = ContextCompat.getColor(requireContext(), R.color.darkgray)
            toggleAutoPlayButton.setColorFilter(color)
        }
    }

    // Listens to the player and analytics events.
    private val componentListener = object : Player.EventListener, AnalyticsListener {
        // Registered both as player listener and as analytics listener. Only the onPlayerError and
        // onPlayerStateChanged variants without event time, plus the surface-size event, do any
        // work, so each error or state change is handled once even though both interfaces report
        // it.
        override fun onIsPlayingChanged(eventTime: d_2, isPlaying: Boolean) {}
        override fun onLoadingChanged(eventTime: d_2, isLoading: Boolean) {}
        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
        override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {}
        override fun onPlayerError(eventTime: d_2, error: ExoPlaybackException) {}
        override fun onPlayerStateChanged(eventTime: d_2, playWhenReady: Boolean, playbackState: Int) {}
        override fun onPositionDiscontinuity(reason: Int) {}
        override fun onRepeatModeChanged(repeatMode: Int) {}
        override fun onSeekProcessed() {}
        override fun onTracksChanged(eventTime: d_2, trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {}
        override fun onIsPlayingChanged(isPlaying: Boolean) {}
        override fun onLoadingChanged(isLoading: Boolean) {}
        override fun onPlaybackParametersChanged(eventTime: d_2, playbackParameters: PlaybackParameters) {}
        override fun onPlaybackSuppressionReasonChanged(eventTime: d_2, playbackSuppressionReason: Int) {}

        // Stops playback, lets the screen sleep and shows a toast; playback is not retried here.
        override fun onPlayerError(error: ExoPlaybackException) {
            player?.stop()
            playerView.setKeepScreenOn(false)
            playerView.setShowBuffering(0)

            val errorLabel = getString(R.string.closure_cached_missing)
            Toast.makeText(requireActivity(), errorLabel, Toast.LENGTH_SHORT).show()
        }

        // Handles only the ended and ready states; any other state passes through the when with no
        // effect.
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                // Ended
                4 -> {
                    if (!isPlaybackEnded) {
                        // Handle Review
                        context?.let { contextVar ->
                            val sp = PreferenceManager.getDefaultSharedPreferences(contextVar)
                            // Counts ended playbacks in the preferences and asks MainActivity for
                            // a review every time. The counter stops growing once it passes 1000:
                            // 1000 becomes 1001 and then stays there.
                            var count = sp.getLong(PreferenceKey.PlaybackCount.rawValue, 0)

                            val activity = getContext() as? MainActivity
                            activity?.requestReview()

                            if (count <= 1000) {
                                val editor = sp.edit()
                                editor.putLong(PreferenceKey.PlaybackCount.rawValue, ++count)
                                editor.apply()
                            }
                        }

                        // Handle binge watching
                        val playList = PlayList.Companion
                        // With a playlist and a next entry, the next video replaces this one and
                        // its READY starts it from 0. Otherwise playback stops at position 0,
                        // fullscreen closes and the saved position is cleared.
                        if (playList.isPlaying() && playList.getNextVideo() != null) {
                            val nextVideo = playList.getNextVideo()
                            Log.d(TAG, "Playing PlayList. Next Video is $nextVideo")

                            if (nextVideo != null) {
                                playList.setCurrentVideo(nextVideo)
                                refreshVideo(nextVideo)
                            }
                        } else {
                            if (isFullscreen) {
                                closeFullscreenDialog()
                            }

                            playerIsPlaying = false
                            player?.setPlayWhenReady(false)
                            player?.let { it.seekTo(it.currentWindowIndex, 0) }
                            playerView.setKeepScreenOn(false)

                            downloadKey?.let { key ->
                                Played.clear(key, true)
                            }

                            isPlaybackEnded = true
                        }
                    }
                }
                // Ready
                3 -> {
                    // The first READY after configure or onResume restores the position, starts or
                    // holds playback, starts the position poll and picks fullscreen. Later READY
                    // events only keep the screen on while playback is wanted.
                    if (!initialized) {
                        if (videoKey != null) {
                            var currentPosition = 0L
                            // The first READY of a video opened while a playlist plays starts at 0
                            // and sets bingeWatchingStarted. Because the videoKey setter clears
                            // that flag, every playlist video starts from 0 once, and a later
                            // start-up READY, such as after onResume, reads the saved position
                            // from Played.
                            if (downloadKey != null && PlayList.isPlaying() && !bingeWatchingStarted) {
                                bingeWatchingStarted = true
                            } else {
                                downloadKey?.let {
                                    currentPosition = Played.instance.get(it)?.playedTime ?: 0L
                                }
                            }

                            Log.d(TAG, "STATE_READY - currentPosition : $currentPosition, Binge Watching : ${PlayList.isPlaying()}")
                            if (currentPosition > 0) {
                                player?.let { it.seekTo(it.currentWindowIndex, currentPosition) }
                            }
                            // Playback starts only if playerIsPlaying holds and DisplayUtils
                            // reports the screen unlocked.
                            player?.setPlayWhenReady(playerIsPlaying && DisplayUtils.getScreenUnlocked())
                            playerView.setKeepScreenOn(true)

                            runnableHandler.post(playbackProgressTask)

                            val displayMetrics = DisplayMetrics()
                            getContext()?.let {
                                val windowManager = it.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                                val display = windowManager.defaultDisplay

                                display?.getMetrics(displayMetrics)
                            }

                            // Fullscreen opens when it was on or pending from onPause, or when the
                            // player is nearly as tall as the display. For example, with a 2000 px
                            // player and a 2030 px display, 2040 is at least 2030, so it opens.
                            if (isFullscreen || resumeFullscreen) {
                                openFullscreenDialog()
                            } else if ((playerView.height + 40) >= displayMetrics.heightPixels) {
                                openFullscreenDialog()
                            }

                            initialized = true
                        }
                    } else {
                        playerView.setKeepScreenOn(playWhenReady)
                    }

                    isPlaybackEnded = false
                }
            }
        }

        override fun onPositionDiscontinuity(eventTime: d_2, reason: Int) {}
        override fun onRepeatModeChanged(eventTime: d_2, repeatMode: Int) {}
        override fun onSeekProcessed(eventTime: d_2) {}

        @Deprecated("Deprecated in Java")
        override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {}

        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {}
        override fun onTimelineChanged(eventTime: d_2, reason: Int) {}

        override fun onAudioAttributesChanged(eventTime: d_2, audioAttributes: AudioAttributes) {}

        override fun onAudioSessionIdChanged(eventTime: d_2, audioSessionId: Int) {}

        override fun onAudioUnderrun(
            eventTime: d_2,
            bufferSize: Int,
            bufferSizeMs: Long,
            elapsedSinceLastFeedMs: Long,
        ) {
        }

        override fun onBandwidthEstimate(
            eventTime: d_2,
            totalLoadTimeMs: Int,
            totalBytesLoaded: Long,
            bitrateEstimate: Long,
        ) {
        }

        override fun onDecoderDisabled(eventTime: d_2, trackType: Int, decoderCounters: DecoderCounters) {}
        override fun onDecoderEnabled(eventTime: d_2, trackType: Int, decoderCounters: DecoderCounters) {}
        override fun onDecoderInitialized(
            eventTime: d_2,
            trackType: Int,
            decoderName: String,
            initializationDurationMs: Long,
        ) {
        }

        override fun onDecoderInputFormatChanged(
            eventTime: d_2,
            trackType: Int,
            format: Format,
        ) {
        }

        override fun onDownstreamFormatChanged(
            eventTime: d_2,
            mediaLoadData: MediaLoadData,
        ) {
        }

        override fun onDrmKeysLoaded(eventTime: d_2) {}
        override fun onDrmKeysRemoved(eventTime: d_2) {}
        override fun onDrmKeysRestored(eventTime: d_2) {}
        override fun onDrmSessionAcquired(eventTime: d_2) {}
        override fun onDrmSessionManagerError(eventTime: d_2, error: Exception) {}
        override fun onDrmSessionReleased(eventTime: d_2) {}

        override fun onDroppedVideoFrames(
            eventTime: d_2,
            droppedFrames: Int,
            elapsedMs: Long,
        ) {
        }

        override fun onLoadCanceled(
            eventTime: d_2,
            loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData,
        ) {
        }

        override fun onLoadCompleted(
            eventTime: d_2,
            loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData,
        ) {
        }

        override fun onLoadError(
            eventTime: d_2,
            loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData,
            error: IOException,
            wasCanceled: Boolean,
        ) {
        }

        override fun onLoadStarted(
            eventTime: d_2,
            loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData,
        ) {
        }

        override fun onMetadata(eventTime: d_2, metadata: Metadata) {}
        override fun onRenderedFirstFrame(eventTime: d_2, output: Any, renderTimeMs: Long) {}
        override fun onSeekStarted(eventTime: d_2) {}
        override fun onShuffleModeChanged(eventTime: d_2, shuffleModeEnabled: Boolean) {}
        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

        // Feeds the double-tap zones in simpleGestureListener.
        override fun onSurfaceSizeChanged(eventTime: d_2, width: Int, height: Int) {
            surfaceWidth = width
        }

        override fun onUpstreamDiscarded(
            eventTime: d_2,
            mediaLoadData: MediaLoadData,
        ) {
        }

        override fun onVideoSizeChanged(
            eventTime: d_2,
            width: Int,
            height: Int,
            unappliedRotationDegrees: Int,
            pixelWidthHeightRatio: Float,
        ) {
        }

        override fun onVolumeChanged(eventTime: d_2, volume: Float) {}
    }

    private val simpleGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        // Splits the surface into thirds by x, using integer division. With surfaceWidth 1080,
        // taps left of 360 press rewind, taps right of 720 press fast-forward, and the middle
        // toggles fullscreen. Before the first surface-size event the width is 0, so any tap with
        // x above 0 presses fast-forward.
        override fun onDoubleTap(event: MotionEvent): Boolean {
            playerView.hideController()

            if (event.x < (surfaceWidth / 3)) {
                rewButton.performClick()
            } else if (event.x > (surfaceWidth * 2 / 3)) {
                ffButton.performClick()
            } else {
                if (isFullscreen) {
                    closeFullscreenDialog()
                } else {
                    openFullscreenDialog()
                }
            }

            return super.onDoubleTap(event)
        }
    }

    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        // Any hide, by dragging or by the close button, dismisses the fragment, which then runs
        // onDismiss and the close listener.
        override fun onStateChanged(sheet: View, state: Int) {
            if (state == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss()
            }
        }

        override fun onSlide(sheet: View, v: Float) {
        }
    }
}
