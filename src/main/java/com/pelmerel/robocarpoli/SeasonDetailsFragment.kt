/*
 * Shows one season as a bottom-sheet dialog with a muted, looping preview clip on a TextureView,
 * the title and description, a horizontal episode list, a video-language spinner and a
 * binge-watching button. The clip is the raw resource named by seasonKey. setupDialog wires the
 * views once seasonKey is known, and updateText then fills the texts and the language and binge
 * controls. The preview player is created when the texture surface becomes available and is torn
 * down when the surface goes away or the dialog is dismissed. Between onStart and onStop,
 * NotificationCenter events trigger a full refresh, a single-row rebind or a language-control
 * update. Every opening of an episode goes through openVideoDetails, which pauses the preview,
 * ignores repeat opens for one second and resumes the preview when the details close.
 */
package com.pelmerel.robocarpoli

import binding.TextBinder

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.pelmerel.roilab.assets.DownloadKey
import com.pelmerel.roilab.assets.I18N
import com.pelmerel.roilab.assets.NotificationCenter
import com.pelmerel.roilab.assets.PlayList
import com.pelmerel.roilab.assets.Season
import com.pelmerel.roilab.assets.Seasons
import com.pelmerel.roilab.assets.Video
import com.pelmerel.roilab.assets.Videos

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SeasonDetailsFragment : RoundedBottomSheetDialogFragment(), TextureView.SurfaceTextureListener,
    VideoDetailsFragment.OnCloseListener, Refreshable {
    /**
     * Key of the shown season, saved and restored under "seasonKey". It must be set before the
     * dialog is set up. If it is null, setupDialog returns right after the view lookups, and
     * behavior, episodesListView and layoutManager stay uninitialized.
     */
    var seasonKey: String? = null
    /**
     * Ids of the season's videos in adapter order. buildVideoList refills this list in place, so
     * the list object given to the episode adapter is the one that gets refreshed. Its indices are
     * the row positions used by playedInfoChangedHandler.
     */
    private val videoList = ArrayList<String>()
    private lateinit var detailsImage: ImageView
    private lateinit var detailsTitle: TextView
    private lateinit var episodeLabel: TextView
    private lateinit var episodesListView: RecyclerView
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var detailsDesc: TextView
    private lateinit var closeButton: ImageView
    private lateinit var detailsVideo: TextureView
    private lateinit var titleBar: LinearLayout
    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var behavior: BottomSheetBehavior<View>
    private lateinit var contentView: View
    private lateinit var languagesTextView: TextView
    private lateinit var languageWarning: TextView
    private lateinit var bingeWatchingLayout: LinearLayout
    private lateinit var playBingeWatching: ImageView
    private lateinit var playBingeDesc: TextView
    private lateinit var languageSelectorLabel: TextView
    private lateinit var languageSelector: Spinner
    /**
     * Silent looping preview player. It is null while no surface is available and after dismissal,
     * so every use checks for null first.
     */
    internal var mediaPlayer: MediaPlayer? = null
    /**
     * Job last launched by openVideoDetails. While it has not completed, further open requests are
     * ignored.
     */
    private var throttleJob: Job? = null
    /**
     * Preview clip size in pixels, read from the raw resource's metadata in setupDialog. It stays
     * 0 if the metadata is missing, and updateTextureViewSize scales by it.
     */
    private var videoHeight =0f
    private var videoWidth =0f
    /**
     * False until the spinner has delivered its first selection after setup. onDismiss resets it,
     * so a reopened sheet again ignores that first callback.
     */
    private var languageInitialized = false
    private val updateHandler = object : NotificationCenter.Runnable {
        override fun run(name: NotificationCenter.Name, data: Any?) {
            refresh()
        }
    }
    private val playedInfoChangedHandler = object : NotificationCenter.Runnable {
        override fun run(name: NotificationCenter.Name, data: Any?) {
            if (data is String) {
                // Only a String payload is handled. DownloadKey.destruct splits it into a pair.
                // The row is rebound only when the second part equals the current video language
                // and the first part is in videoList. For example, a key for the third listed
                // video in the current language notifies position 2.
                val destruct = DownloadKey.destruct(data)
                if (destruct != null && destruct.second == PoliApp.videoLanguage && videoList.contains(destruct.first)) {
                    val adapter = episodesListView.adapter
                    adapter?.notifyItemChanged(videoList.indexOf(destruct.first))
                }
            }
        }
    }

    private val languageChangedListener = object : NotificationCenter.Runnable {
        override fun run(name: NotificationCenter.Name, data: Any?) {
            // A language change rebuilds the spinner and binge button, then rebinds every row,
            // because the rows read the language when they bind.
            updateLanguageControls()
            updateBingeControls()
            episodesListView.adapter?.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // Restored here so setupDialog finds the key after the fragment is recreated.
            seasonKey = savedInstanceState.getString("seasonKey")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("seasonKey", seasonKey)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        val activity = requireActivity()
        // Both extras are removed after being read, so a later recreation with the same activity
        // intent does not open the same video again.
        val videoKey = activity.intent.getStringExtra("videoKey")
        if (videoKey != null) {
            activity.intent.removeExtra("videoKey")
        }
        val videoLanguage = activity.intent.getStringExtra("videoLanguage")
        if (videoLanguage != null) {
            activity.intent.removeExtra("videoLanguage")
        }
        if (videoKey != null) {
            // Opens the requested video's details at once with the requested language, which may
            // be null.
            openVideoDetails(videoKey, videoLanguage)
        }
        return v
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            seasonKey = savedInstanceState.getString("seasonKey")
        }
    }

    override fun onStart() {
        super.onStart()
        // Each registration is paired with a removal in onStop, so the handlers only run while the
        // fragment is started.
        NotificationCenter.instance.add(NotificationCenter.Name.StringsUpdated, updateHandler)
        NotificationCenter.instance.add(NotificationCenter.Name.SeasonsUpdated, updateHandler)
        NotificationCenter.instance.add(NotificationCenter.Name.VideosUpdated, updateHandler)
        NotificationCenter.instance.add(NotificationCenter.Name.DownloadsUpdated, updateHandler)
        NotificationCenter.instance.add(NotificationCenter.Name.PlayedInfoUpdated, playedInfoChangedHandler)
        NotificationCenter.instance.add(NotificationCenter.Name.VideoLanguageChanged, languageChangedListener)
    }

    override fun onStop() {
        super.onStop()
        NotificationCenter.instance.remove(NotificationCenter.Name.StringsUpdated, updateHandler)
        NotificationCenter.instance.remove(NotificationCenter.Name.SeasonsUpdated, updateHandler)
        NotificationCenter.instance.remove(NotificationCenter.Name.VideosUpdated, updateHandler)
        NotificationCenter.instance.remove(NotificationCenter.Name.DownloadsUpdated, updateHandler)
        NotificationCenter.instance.remove(NotificationCenter.Name.PlayedInfoUpdated, playedInfoChangedHandler)
        NotificationCenter.instance.remove(NotificationCenter.Name.VideoLanguageChanged, languageChangedListener)
    }

    override fun adjustPeekHeight(context: Context, behavior: BottomSheetBehavior<View>) {
        super.adjustPeekHeight(context, behavior)
        // Keeps the scroll content at least as tall as the collapsed sheet.
        nestedScrollView.minimumHeight = behavior.peekHeight
    }

    fun updateText() {
        // Does nothing while seasonKey is null. It is called at the end of setupDialog and from
        // refresh.
        val key = seasonKey ?: return

        detailsTitle.text = Season.getTitle(key)
        TextBinder.bindText(I18N, "episodes", episodeLabel)
        detailsDesc.text = Season.getDescription(key)
        TextBinder.bindText(I18N, "not_available_your_language", languageWarning)
        TextBinder.bindText(I18N, "video_language", languageSelectorLabel)
        updateLanguageControls()
        updateBingeControls()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Stops and releases the preview, since the surface callbacks alone would not run on
        // dismissal.
        destroyMediaPlayer()
        languageInitialized = false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Recomputes the peek height for the new configuration. This relies on behavior having
        // been set in setupDialog.
        adjustPeekHeight(requireContext(), behavior)
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        // The content view is inflated here rather than in onCreateView. The view lookups run
        // before the seasonKey check, so those fields are set even when the key is missing.
        contentView = View.inflate(context, R.layout.fragment_season_details, null)
        dialog.setContentView(contentView)
        detailsImage = contentView.findViewById(R.id.detailsImage)
        detailsTitle = contentView.findViewById(R.id.detailsTitle)
        episodeLabel = contentView.findViewById(R.id.episodeLabel)
        detailsDesc = contentView.findViewById(R.id.detailsDesc)
        closeButton = contentView.findViewById(R.id.closeButton)
        detailsVideo = contentView.findViewById(R.id.detailsVideo)
        titleBar = contentView.findViewById(R.id.titleBar)
        nestedScrollView = contentView.findViewById(R.id.detailsNestedScrollView)
        languagesTextView = contentView.findViewById(R.id.languages)
        languageWarning = contentView.findViewById(R.id.languageWarning)
        bingeWatchingLayout = contentView.findViewById(R.id.bingeWatchingLayout)
        playBingeWatching = contentView.findViewById(R.id.playBingeWatching)
        playBingeDesc = contentView.findViewById(R.id.bingeWatchingDesc)
        languageSelectorLabel = contentView.findViewById(R.id.languageSelectorLabel)
        languageSelector = contentView.findViewById(R.id.languageSelector)

        val key = seasonKey ?: return

        buildVideoList()

        val ctx = context
        if (ctx != null) {
            // The behavior belongs to the bottom-sheet container that is the parent of
            // contentView, so it only exists after setContentView.
            behavior = BottomSheetBehavior.from(contentView.getParent() as View)
            behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    when (newState) {
                        // Hiding the sheet, by dragging it down or with the close button,
                        // dismisses the dialog, and onDismiss then stops the preview.
                        BottomSheetBehavior.STATE_HIDDEN -> dismiss()
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            })

            val requestBuilder = GlideApp.with(ctx)
                .load(Season.getImageId(ctx, key))
                .centerCrop()

            requestBuilder.into(detailsImage)

            episodesListView = contentView.findViewById(R.id.episodesListView)
            episodesListView
                .getItemAnimator()?.let {
                    if (it is SimpleItemAnimator) {
                        it.setSupportsChangeAnimations(false)
                    }
                }

            // The lambdas read PoliApp.videoLanguage each time they run, so after a rebind the
            // rows and clicks follow the current language.
            val ada: RecyclerView.Adapter<*> = EpisodeListAdapter(
                ctx,
                videoList,
                null,
                true,
                { PoliApp.videoLanguage },
                { video: Video -> openVideoDetails(video.id, PoliApp.videoLanguage) }
            )
            // Must happen before the adapter is attached, because RecyclerView throws if stable
            // ids are changed while the adapter has observers.
            ada.setHasStableIds(true)
            episodesListView.adapter = ada
            layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)
            episodesListView.layoutManager = layoutManager

            closeButton.setOnClickListener { behavior.setState(BottomSheetBehavior.STATE_HIDDEN) }
            // Kept hidden until updateBingeControls, reached through updateText, decides whether
            // to show it.
            bingeWatchingLayout.visibility = View.GONE
            // The preview player is only created once this texture reports a surface.
            detailsVideo.surfaceTextureListener = this

            val season = Seasons.instance[key]
            languagesTextView.text = season?.let { it.localizedLanguagesJoined } ?: ""

            // The clip is the raw resource whose name equals the season key.
            val uri = Uri.parse("android.resource://" + ctx.packageName + "/raw/" + key)
            val retriever = MediaMetadataRetriever()
            // The retriever only reads the clip's width and height for scaling and is released
            // right after.
            retriever.setDataSource(PoliApp.instance.applicationContext, uri)

            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.let {
                videoWidth = it.toFloat()
            }

            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.let {
                videoHeight = it.toFloat()
            }

            retriever.release()
            // scroll the sheet content back to the top
            titleBar.setOnClickListener {
                nestedScrollView.smoothScrollBy(
                    0 - nestedScrollView.scrollX,
                    0 - nestedScrollView.scrollY,
                )
            }

            // The peek height is adjusted before the sheet is forced fully open.
            adjustPeekHeight(requireContext(), behavior)

            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            languageSelector.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    selectedView: View?,
                    index: Int,
                    id: Long
                ) {
                    // the first selection comes from populating the spinner
                    if (!languageInitialized) {
                        languageInitialized = true
                        return
                    }
                    // The spinner position maps back into season.languages, so that list must
                    // share its order with localizedLanguages. A position outside it sets the
                    // language to null.
                    val currentSeason = Seasons.instance[key]
                    if (currentSeason != null) {
                        val language =
                            if (index in 0..<currentSeason.languages.size) currentSeason.languages[index] else null
                        PoliApp.videoLanguage = language
                    }
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {}
            })
        }

        updateText()
    }

    // region #OnCloseListener
    override fun onClose() {
        // Resumes the preview when a video-details sheet closes. The player is null after
        // destruction, so this then does nothing.
        if (mediaPlayer != null) {
            mediaPlayer!!.start()
        }
    }

    // endregion
    // region #TextureView.SurfaceTextureListener
    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // Without a key or an attached context no player is created, and the texture keeps alpha
        // 0.
        if (seasonKey == null || context == null) {
            return
        }
        val s = Surface(surfaceTexture)
        val uri = Uri.parse(
            "android.resource://" + requireContext().packageName + "/raw/" + seasonKey
        )
        // A new player is made each time because destroyMediaPlayer released the previous one when
        // the surface went away.
        mediaPlayer = MediaPlayer() // need to re-create the media player
        if (mediaPlayer != null) {
            mediaPlayer!!.setDataSource(PoliApp.instance.applicationContext, uri)
            mediaPlayer!!.setSurface(s)
            // The player keeps its own reference to the surface, so this one is let go.
            s.release()
            mediaPlayer!!.setLooping(true)
            mediaPlayer!!.setVolume(0f, 0f)
        }

        // Scaling needs the view size and the metadata size, and is applied before playback
        // starts.
        updateTextureViewSize(detailsVideo.width, detailsVideo.height)

        if (mediaPlayer != null) {
            // prepare is synchronous, so start can follow directly.
            mediaPlayer!!.prepare()
            mediaPlayer!!.start()
        }

        requireActivity().runOnUiThread(object : Runnable {
            override fun run() {
                // Reveals the texture only once the clip is playing. destroyMediaPlayer hides it
                // again.
                detailsVideo.alpha = 1f
            }
        })
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        updateTextureViewSize(detailsVideo.width, detailsVideo.height)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // The player is torn down first so it no longer draws into the surface being destroyed.
        destroyMediaPlayer()
        surface.release()
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    // endregion
    // region #Refreshable
    override fun refresh() {
        // The list is rebuilt first so the texts and the adapter notification both see the new
        // videos.
        buildVideoList()
        updateText()
        val adapter = episodesListView.adapter
        adapter?.notifyDataSetChanged()
    }

    // endregion
    // region #top level private methods
    private fun buildVideoList() {
        // A null key leaves the current list unchanged.
        val key = seasonKey
        if (key != null) {
            videoList.clear()
            videoList.addAll(Videos.instance.getVideos(key))
        }
    }

    private fun openVideoDetails(videoId: String, videoLanguage: String?) {
        val job = throttleJob
        // Example: a tap at 0 s opens the details, a second tap at 0.5 s returns here, and a tap
        // at 1.2 s opens again.
        if (job != null && !job.isCompleted) {
            return  // throttled
        }

        // Runs on the main thread so the player and activity calls happen on the UI thread.
        throttleJob = CoroutineScope(Dispatchers.Main).launch {
            if (mediaPlayer != null) {
                mediaPlayer!!.pause()
            }

            // This listener restarts the preview when the details close. It does nothing if the
            // player was destroyed meanwhile.
            VideoDetails.open(getActivity(), videoId, videoLanguage, object: VideoDetailsFragment.OnCloseListener {
                override fun onClose() {
                    if (mediaPlayer != null) {
                        mediaPlayer!!.start()
                    }
                }
            })

            // keep the job running for a while so repeated opens are ignored
            delay(1000)
        }
    }

    private fun updateTextureViewSize(viewWidth: Int, viewHeight: Int) {
        val scaleX: Float
        val scaleY: Float

        // Scales the texture about the view's centre. For example, a 1920x1080 clip in a 960x540
        // view takes the first branch, giving 2 on both axes. A 1000x800 clip in a 1200x600 view
        // reaches the third branch: scaleY is (1200/1000)/(600/800) = 1.6 and scaleX is 1.
        if (videoWidth > viewWidth && videoHeight > viewHeight) {
            scaleX = videoWidth / viewWidth
            scaleY = videoHeight / viewHeight
        } else if (videoWidth < viewWidth && videoHeight < viewHeight) {
            scaleX = viewHeight / videoHeight
            scaleY = viewWidth / videoWidth
        } else if (viewWidth > videoWidth) {
            scaleY = (viewWidth / videoWidth) / (viewHeight / videoHeight)
            scaleX = 1f
        } else if (viewHeight > videoHeight) {
            scaleX = (viewHeight / videoHeight) / (viewWidth / videoWidth)
            scaleY = 1f
        } else {
            scaleX = 1f
            scaleY = 1f
        }

        val pivotPointX = viewWidth * 0.5f
        val pivotPointY = viewHeight * 0.5f

        val matrix = Matrix()
        matrix.setScale(scaleX, scaleY, pivotPointX, pivotPointY)
        detailsVideo.setTransform(matrix)
    }

    private fun destroyMediaPlayer() {
        // Hidden first so no stale frame stays visible once playback stops.
        detailsVideo.alpha = 0f

        mediaPlayer?.let{
            // stop is only called while playing. The surface is then detached before reset and
            // release.
            if (it.isPlaying) {
                it.stop()
            }
            it.setSurface(null)
            it.reset()
            it.release()
        }

        // Cleared so that onClose, openVideoDetails and a second destroy skip the released player.
        mediaPlayer = null
    }

    private fun updateLanguageControls() {
        val key = seasonKey ?: return

        // Without a known season the spinner and warning are left as they were.
        val season = Seasons.instance[key] ?: return

        val languages = season.languages
        val localizedLanguages = season.localizedLanguages
        val hasLanguage = languages.contains(I18N.languageCode)

        // The warning shows when the app's language code is not among the season's video
        // languages.
        languageWarning.visibility =
            if (hasLanguage) View.GONE else View.VISIBLE

        // The adapter is rebuilt on every call, so refreshed localized names appear.
        val adapter = ArrayAdapter(
            requireContext(),
            R.layout.spinner_item,
            localizedLanguages
        )
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        languageSelector.adapter = adapter

        val language = PoliApp.videoLanguage
        val index = languages.indexOf(language)
        // The current video language is selected without animation. The index is -1 when the
        // language is null or not offered.
        languageSelector.setSelection(index, false)
    }

    private fun updateBingeControls() {
        val key = seasonKey ?: return

        // Shown only when a video language is chosen and at least one episode of this season is
        // downloaded in it.
        val showBinge =
            PoliApp.videoLanguage != null && Seasons.getDownloadedCount(
                key,
                PoliApp.videoLanguage!!
            ) > 0

        if (showBinge) {
            // The listener is replaced on each call. It builds a playlist for this season and
            // language and, when that has entries, opens its current video.
            bingeWatchingLayout.setOnClickListener { view ->
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                if (PlayList.make(key, PoliApp.videoLanguage!!) > 0) {
                    val currentVideo = PlayList.getCurrentVideo()
                    if (currentVideo != null) {
                        openVideoDetails(currentVideo, PoliApp.videoLanguage)
                    }
                }
            }
            TextBinder.bindText(I18N, "binge_watching_desc", playBingeDesc)
            bingeWatchingLayout.visibility = View.VISIBLE
        } else {
            bingeWatchingLayout.visibility = View.GONE
        }
    }

    // endregion

    companion object {
        /**
         * Tag under which this fragment is identified.
         */
        const val TAG = "SeasonDetailsFragment"

        // The binge-watching click listener of updateBingeControls; key is the season key.
        @JvmStatic
        fun onBingeWatchingClick(key: String, fragment: SeasonDetailsFragment, view: View) {
            // Does the same as the binge listener in updateBingeControls. The !! makes it throw
            // when PoliApp.videoLanguage is null.
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            if (PlayList.make(key, PoliApp.videoLanguage!!) > 0) {
                val currentVideo = PlayList.getCurrentVideo()
                if (currentVideo != null) {
                    fragment.openVideoDetails(currentVideo, PoliApp.videoLanguage)
                }
            }
        }

        // The close button's click listener of setupDialog.
        @JvmStatic
        fun collapseSheet(fragment: SeasonDetailsFragment, view: View) = fragment.behavior.setState(BottomSheetBehavior.STATE_HIDDEN)

        // The title bar's click listener of setupDialog.
        @JvmStatic
        fun scrollToTop(fragment: SeasonDetailsFragment, view: View) = with(fragment.nestedScrollView) {
            // Scrolls by the negative of the current offsets; for example, at scrollY 300 it
            // scrolls by -300.
            smoothScrollBy(0 - scrollX, 0 - scrollY)
        }
    }
}
