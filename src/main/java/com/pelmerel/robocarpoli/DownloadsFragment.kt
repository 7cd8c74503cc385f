/*
 * Shows the downloaded videos in a one-column RecyclerView and lets the user toggle an edit mode,
 * confirm removing a download, or open a video's details. Once the view exists, the id list is
 * filled from Videos.allDownloaded and handed to DownloadVideoListAdapter, whose editMode drives
 * the button label. One updateHandler is registered for four NotificationCenter names when the
 * view is created, and is removed for the same names when the view is destroyed. A download change
 * refills the list, and any other change relabels the button; both redraw the rows.
 */
package com.pelmerel.robocarpoli

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmerel.roilab.assets.DownloadKey
import com.pelmerel.roilab.assets.I18N
import com.pelmerel.roilab.assets.NotificationCenter
import com.pelmerel.roilab.assets.NotificationCenter.Name
import com.pelmerel.roilab.assets.Video
import com.pelmerel.roilab.assets.Videos

class DownloadsFragment : Fragment() {
    /**
     * Ids of downloaded videos; updateList refills this same object instead of replacing it, so
     * the list passed to the adapter at creation is the one that changes.
     */
    private var downloadedVideos = ArrayList<String>()
    /**
     * Null until onViewCreated runs, so the handlers and onPause use ?. and do nothing before
     * then.
     */
    private var adapter: DownloadVideoListAdapter? = null
    private lateinit var episodesView: RecyclerView
    private lateinit var editButton: Button

    companion object {
        @JvmStatic
        fun newInstance(): DownloadsFragment {
            return DownloadsFragment()
        }
    }

    private fun updateList() {
        downloadedVideos.clear()
        downloadedVideos.addAll(Videos.allDownloaded)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreate(savedInstanceState)
        return inflater.inflate(R.layout.fragment_downloads, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        episodesView = view.findViewById(R.id.episodesListView)
        editButton = view.findViewById(R.id.editButton)

        val context = context ?: return // Safely get context or return if null

        updateList()

        val videoListHandler = object : DownloadVideoListAdapter.Handler {
            override fun onClick(video: Video, language: String) {
                VideoDetails.open(activity, video.id, language)
            }
            override fun onRemove(video: Video, language: String) {
                val message = I18N.strings.get("remove_confirm")
                // run yields the AlertDialog returned by show(), so the positive button is looked
                // up only after the dialog is displayed, hence the ?. on getButton.
                AlertDialog.Builder(requireActivity()).run {
                    setMessage(message)
                    setupRemoveDialog(video, language)
                    show()
                }.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.WHITE)
            }
        }

        adapter = DownloadVideoListAdapter(context, downloadedVideos, videoListHandler).apply {
            setHasStableIds(true)
        }

        episodesView.adapter = adapter

        // Flipping editMode, then relabeling and redrawing every row, keeps the button text and
        // the rows' mode in step.
        editButton.setOnClickListener {
            adapter?.apply {
                editMode = !editMode
                updateText()
                notifyDataSetChanged()
            }
        }

        // Span count 1 gives a single column.
        episodesView.layoutManager = GridLayoutManager(context, 1)

        updateText()

        listOf(
            Name.DownloadsUpdated,
            Name.StringsUpdated,
            Name.VideosUpdated,
            Name.SeasonsUpdated
        ).forEach {
            NotificationCenter.instance.add(it, updateHandler)
        }
    }

    private fun updateText() {
        adapter?.apply {
            editButton.text = I18N.strings.get(
                if (editMode) "done" else "edit"
            )
        }
    }

    /**
     * Created once with the fragment, so the object passed to add in onViewCreated is the same one
     * passed to remove in onDestroyView.
     */
    private val updateHandler = object : NotificationCenter.Runnable {
        override fun run(
            name: NotificationCenter.Name,
            value: Any?
        ) {
            // Ignored while no adapter exists. Example: DownloadsUpdated re-reads
            // Videos.allDownloaded before redrawing, while StringsUpdated relabels the button and
            // redraws the rows.
            adapter?.run {
                when (name) {
                    Name.DownloadsUpdated -> {
                        updateList()
                        episodesView.adapter?.notifyDataSetChanged()
                    }
                    else -> {
                        updateText()
                        episodesView.adapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen drops edit mode and resets the label, so the list comes back in
        // normal mode.
        adapter?.editMode = false
        updateText()
        adapter?.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The handler uses the views, so it stops with them.
        listOf(Name.DownloadsUpdated, Name.StringsUpdated, Name.VideosUpdated, Name.SeasonsUpdated).forEach {
            NotificationCenter.instance.remove(it, updateHandler)
        }
    }
}

private fun AlertDialog.Builder.setupRemoveDialog(video: Video, language: String) {
    // Confirming deletes the download keyed by this video's id and language.
    setPositiveButton(android.R.string.yes, object: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, whichButton: Int) {
            PoliApp.instance.deleteDownload(DownloadKey.make(video.id, language))
        }
    })
    setOnDismissListener { }
}
