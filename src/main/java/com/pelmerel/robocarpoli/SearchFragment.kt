/*
 * Shows a video search screen with a query field, two tabs for keyword or full-text search, and a
 * result list. onCreateView binds the views, and then onViewCreated sets up the controls. A search
 * runs only on submit, on the close button, on a tab change, or for a query passed in through the
 * activity's "query" extra; typing alone changes nothing. showResults reads the trimmed query and
 * chooses the search type from the selected tab. It then fills the list and switches between the
 * hint and the no-result message.
 */
package com.pelmerel.robocarpoli

import com.google.android.material.tabs.TabLayout.OnTabSelectedListener
import com.google.android.material.tabs.TabLayout.Tab
import androidx.lifecycle.viewmodel.CreationExtras
import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.pelmerel.roilab.assets.I18N
import com.pelmerel.roilab.assets.Videos
import androidx.appcompat.widget.SearchView.OnQueryTextListener

class SearchFragment : Fragment(), OnTabSelectedListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_search, container, false)
        this.searchView = view.findViewById(R.id.searchView)
        this.tabSearchType = view.findViewById(R.id.tabSearchType)
        this.searchListView = view.findViewById(R.id.searchListView)
        this.textMoreHint = view.findViewById(R.id.textMoreHint)
        this.noSearchResult = view.findViewById(R.id.noSearchResult)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initControls()
    }

    /**
     * With empty extras, view models built through this fragment's default factory receive no
     * arguments bundle or other creation data.
     */
    override fun getDefaultViewModelCreationExtras(): CreationExtras =
        CreationExtras.Empty

    private fun initControls() {
        // We use requireContext() and requireActivity() below.
        if (context == null || activity == null) {
            return
        }

        val searchManager = requireContext().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // The largest width lets the search field take all the room it is given.
        this.searchView.maxWidth = Int.MAX_VALUE
        this.searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))
        // Tab order matters: position 0 is keyword search and position 1 is full text, as
        // showResults checks position != 0.
        var tab = tabSearchType.newTab()
        tab.text = I18N.strings.get("keywords_label")
        tabSearchType.addTab(tab)
        tab = tabSearchType.newTab()
        tab.text = I18N.strings.get("fulltext_label")
        tabSearchType.addTab(tab)
        // The listener is added after the tabs, so selecting the first tab while it is added
        // doesn't start a search with an empty query.
        tabSearchType.addOnTabSelectedListener(this)
        textMoreHint.text = I18N.strings.get("search_hint_more")
        // The list starts empty, and a tap opens the video in whatever PoliApp.videoLanguage holds
        // at that moment.
        searchListView.adapter = VideoListAdapter(requireContext(), arrayListOf()) { video ->
            VideoDetails.open(activity, video.id, PoliApp.videoLanguage)
        }
        searchListView.layoutManager = LinearLayoutManager(requireContext())
        searchView.setOnQueryTextListener(object : OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                showResults()
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Returning true without searching means typing never updates the results; only a
                // submit does.
                return true
            }
        })

        // The close button clears the text without submitting, and then showResults with an empty
        // query brings back the hint and an empty list.
        searchView.findViewById<ImageView>(R.id.search_close_btn).setOnClickListener { searchView.setQuery("", false); showResults() }

        // The query from the launching intent is used once; the extra is removed so the same query
        // isn't set again when the view is rebuilt.
        requireActivity().intent.getStringExtra("query")?.let {
            searchView.setQuery(it, false)
            requireActivity().intent.removeExtra("query")
        }

        // The getter trims, so a query of only spaces counts as empty and starts no search.
        query?.let {
            if (!it.isBlank()) {
                showResults()
            }
        }
    }

    private fun showResults() {
        // A local copy lets the null check smart-cast, as the property getter could return a
        // different value each time.
        val query = query
        val adapter = searchListView.adapter as? VideoListAdapter
        if (!query.isNullOrEmpty()) {
            adapter?.let {
                textMoreHint.visibility = View.GONE

                // With the second tab selected, for example, the position is 1 and a full-text
                // search runs.
                val isFullText = this.tabSearchType.selectedTabPosition != 0
                it.videoList = ArrayList(Videos.instance.searchVideos(query.toString(), isFullText))

                if (it.videoList.size == 0) {
                    // The query is put into the localized format string, and the message shows
                    // only when the search returns zero videos.
                    this@SearchFragment.noSearchResult.text = String.format(I18N.strings.get("no_search_result"), query)
                    this@SearchFragment.noSearchResult.visibility = View.VISIBLE
                } else {
                    this@SearchFragment.noSearchResult.visibility = View.GONE
                }

                it.notifyDataSetChanged()
            }
        } else {
            adapter?.let {
                textMoreHint.visibility = View.VISIBLE
                this@SearchFragment.noSearchResult.visibility = View.GONE
                it.videoList = arrayListOf()
                it.notifyDataSetChanged()
            }
        }
        // Focus leaves the search field after every update, including the empty-query case.
        searchView.clearFocus()
    }



    /**
     * Leading and trailing spaces are trimmed, so "  car " searches for "car".
     */
    private val query: CharSequence?
        get() = searchView.query?.trim()

    override fun onTabSelected(tab: Tab?) {
        showResults()
    }

    override fun onTabUnselected(tab: Tab?) {

    }

    override fun onTabReselected(tab: Tab?) {

    }

    /**
     * These are set in onCreateView, and reading them earlier throws.
     */
    private lateinit var searchView: SearchView
    private lateinit var tabSearchType: TabLayout
    private lateinit var searchListView: RecyclerView
    private lateinit var textMoreHint: TextView
    private lateinit var noSearchResult: TextView

    companion object {
        @JvmStatic
        fun newInstance() = SearchFragment()
    }
}
