/*
 * Binds the front-page list to a RecyclerView, with one card per entry of dataList (an event card
 * or a season card) and one extra footer row after them holding the terms, privacy and about
 * links. getItemViewType maps each position to a ViewType. onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder sizes the row from FrontpageFragment.getSuggestedSize
 * before calling the holder's bind. Holder.bind reads its content from the Events and Seasons
 * singletons and text from I18N. The adapter keeps the webView field, which each footer link tap
 * replaces. Each Holder keeps an isPressed flag shared by its two touch handlers.
 */
package com.pelmerel.robocarpoli

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.pelmerel.roilab.assets.DisplayUtils
import com.pelmerel.roilab.assets.Event
import com.pelmerel.roilab.assets.Events
import com.pelmerel.roilab.assets.I18N
import com.pelmerel.roilab.assets.Seasons
import com.pelmerel.roilab.assets.Videos
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeFormatterBuilder
import org.threeten.bp.format.FormatStyle

/**
 * The context is cast to FragmentActivity when rows are created and bound, and to
 * AppCompatActivity when a footer link opens, so any other Context type throws ClassCastException
 * at those points.
 */
class SeasonListAdapter (private val context: Context,
                                    private val dataList: List<FrontpageViewData>
                                ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val TAG = "SeasonListAdapter"
    }

    /**
     * The Int values are what getItemViewType returns and what onCreateViewHolder compares
     * against; they must stay distinct.
     */
    enum class ViewType(val value: Int) {
        Season(0), Event(1), Footer(2)
    }

    /**
     * Assigned only inside openPrivacy and openTerms, and read only right after that assignment,
     * so the lateinit field is never read uninitialized.
     */
    private lateinit var webView: WebViewFragment

    /**
     * The extra row is the footer. For example, 3 entries give 4 rows with the footer at position
     * 3, and an empty list gives a single footer row.
     */
    override fun getItemCount() = dataList.size + 1

    /**
     * Any FrontpageViewType other than Event becomes a Season row here, and the position equal to
     * dataList.size is the footer.
     */
    override fun getItemViewType(position: Int) = when {
        position < dataList.size -> if(dataList[position].type == FrontpageViewType.Event) {
            ViewType.Event.value
        } else {
            ViewType.Season.value
        }

        else -> ViewType.Footer.value
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is Holder) {
            // The suggested height is in dp and is converted to pixels before binding. Footer rows
            // keep the height from their own layout.
            holder.itemView.layoutParams.height =
                DisplayUtils.dpToPx(FrontpageFragment.getSuggestedSize(context as FragmentActivity, dataList[position]).height)
            holder.bind(dataList[position], context)
        } else if(holder is FooterHolder) {
            holder.bind(context)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : RecyclerView.ViewHolder {
        return when {
            viewType == ViewType.Event.value -> {
                // The event layout is chosen from dataList[0], not from the row being created. A
                // suggested height other than -1 selects the horizontal card, and -1 selects the
                // vertical one.
                if((context as FragmentActivity).let { FrontpageFragment.getSuggestedSize(it, dataList[0]) }.height != -1) {
                    Holder(LayoutInflater.from(context).inflate(
                        R.layout.event_card_horizontal,
                        parent,
                        false
                    ))
                } else {
                    Holder(LayoutInflater.from(context).inflate(
                        R.layout.event_card_vertical,
                        parent,
                        false
                    ))
                }
            }

            viewType == ViewType.Footer.value -> {
                FooterHolder(LayoutInflater.from(context).inflate(R.layout.frontpage_footer,parent, false))
            }

            else -> {
                // Season rows and any unrecognised view type fall through to the season card
                // layout.
                Holder(LayoutInflater.from(context).inflate(R.layout.season_card,parent, false))
            }
        }
    }

    inner class FooterHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("SetTextI18n")
        fun bind(context: Context) {
            // Each label reads its text from I18N at bind time, so the footer picks up the current
            // language whenever it is rebound.
            val termsText = itemView.findViewById<TextView>(R.id.termsText)
            termsText.text = I18N.strings["terms"]
            termsText.setOnClickListener {
                openTerms(context, it)
            }

            val privacyText = itemView.findViewById<TextView>(R.id.privacyText)
            privacyText.text = I18N.strings["privacy"]
            privacyText.setOnClickListener {
                openPrivacy(context, it)
            }

            val aboutText = itemView.findViewById<TextView>(R.id.aboutText)
            // The label is the translated word followed by a fixed version suffix in parentheses;
            // that concatenation is why the SetTextI18n lint check is suppressed.
            aboutText.text = "${I18N.strings["about"]} (1.0.97)"
            aboutText.setOnClickListener {
                context.startActivity(Intent(context, AboutActivity::class.java))
            }
        }

        /**
         * Every tap builds a fresh WebViewFragment that replaces the adapter's webView. The Korean
         * privacy page is picked only when the language code is exactly "ko", and any other
         * language gets the English page.
         */
        fun openPrivacy(context: Context, it: View) {
            this@SeasonListAdapter.webView = WebViewFragment()
            val fm = (context as AppCompatActivity).supportFragmentManager
            this@SeasonListAdapter.webView.targetUrl =
                "file:///android_asset/privacy_${
                    if(I18N.languageCode == "ko") "ko" else "en"
                }.html"
            this@SeasonListAdapter.webView.show(fm, this@SeasonListAdapter.webView.tag)
        }

        /**
         * Works the same way as openPrivacy but loads the bundled terms-of-service page instead.
         */
        fun openTerms(context: Context, it: View) {
            this@SeasonListAdapter.webView = WebViewFragment()
            val fm = (context as AppCompatActivity).supportFragmentManager
            this@SeasonListAdapter.webView.targetUrl = "file:///android_asset/tos_${if(I18N.languageCode == "ko") "ko" else "en"}.html"
            this@SeasonListAdapter.webView.show(fm, this@SeasonListAdapter.webView.tag)
        }
    }

    /**
     * A single holder class serves both event and season cards; bind branches on data.type, and
     * nothing is bound for any other type.
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("ClickableViewAccessibility")
        fun bind(data: FrontpageViewData, context: Context) {
            if(data.type == FrontpageViewType.Event) {
                // With no event for the current language the bind stops here, so a recycled view
                // keeps whatever content it showed before.
                val event = Events.instance.getEvent(I18N.languageCode) ?: return

                val eventCard = itemView.findViewById<CardView>(R.id.eventCard)
                eventCard?.let {
                    // Option values are applied only when they have the expected runtime type: Int
                    // for colours and Boolean for hiding the date. A missing value or a value of
                    // another type leaves the view unchanged.
                    val bg = event.options[Event.Option.Background]
                    if (bg is Int) {
                        eventCard.setCardBackgroundColor(bg)
                    }
                }

                val imageView = itemView.findViewById<ImageView>(R.id.eventImage)
                imageView?.run {
                    GlideApp.with(context)
                        .load(event.imageUrl)
                        .centerCrop()
                        .into(this)
                }

                // The until_date string is used as a format pattern with the formatted end date as
                // its single argument.
                val dateTextView = itemView.findViewById<TextView>(R.id.eventDateUntil)?.apply {
                    try {
                        var formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)
                        val zone = ZoneId.systemDefault()
                        // copy the formatter with the new zone only when it differs
                        if (formatter.zone != zone) {
                            formatter = formatter.withZone(zone)
                        }
                        this.text = String.format(
                            I18N.strings["until_date"],
                            event.endDate.format(formatter)
                        )
                    } catch (e: Exception) {
                        // Any failure while building or applying the zoned formatter falls back to
                        // the fixed ISO_LOCAL_DATE format, so the date line is always filled in.
                        this.text = String.format(I18N.strings["until_date"], event.endDate.format(DateTimeFormatter.ISO_LOCAL_DATE))
                    }
                }
                val hideDate = event.options[Event.Option.HideDate]
                if (hideDate is Boolean) {
                    // When no Boolean option is present, visibility is not reset, so a recycled
                    // row keeps the visibility set by its previous bind.
                    dateTextView?.visibility = if (hideDate) View.GONE else View.VISIBLE
                }

                val dateColor = event.options[Event.Option.DateColor]
                if(dateColor is Int) {
                    dateTextView?.setTextColor(dateColor)
                }

                val titleTextView = itemView.findViewById<TextView>(R.id.eventTitle)?.apply {
                    text = event.title
                }
                val titleColor = event.options[Event.Option.TitleColor]
                if(titleColor is Int) {
                    titleTextView?.setTextColor(titleColor)
                }

                val descTextView = itemView.findViewById<TextView>(R.id.eventDesc)?.apply {
                    text = event.desc
                }
                val descColor = event.options[Event.Option.TextColor]
                if(descColor is Int) {
                    descTextView?.setTextColor(descColor)
                }

                itemView.setOnClickListener(object: OnSingleClickListener() {
                    override fun onSingleClick(v: View) {
                        // A null targetUrl makes the card tappable without doing anything;
                        // otherwise the URL goes to whichever app handles ACTION_VIEW.
                        if(event.targetUrl != null) {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(event.targetUrl)))
                        }
                    }
                })

                // The touch handler returns false, so the click listener above still receives the
                // tap.
                itemView.setOnTouchListener(::onEventTouch)
            } else if(data.type == FrontpageViewType.Season) {
                val seasonTitle = itemView.findViewById<TextView>(R.id.seasonTitle)
                val seasonImage = itemView.findViewById<ImageView>(R.id.seasonImage)
                val seasonInfo = itemView.findViewById<TextView>(R.id.seasonInfo)
                val seasonCard = itemView.findViewById<CardView>(R.id.seasonCard)
                val newTag = itemView.findViewById<TextView>(R.id.newTag)

                // If the key is unknown to Seasons, nothing in the row is rebound or given
                // listeners.
                Seasons.instance.get(data.key)?.let { season ->
                    GlideApp.with(context)
                        .load(season.getImageId(context))
                        .thumbnail(0.1f)
                        .into(seasonImage)

                    // Cancels a highlight animation that a recycled view may still be running from
                    // an earlier row.
                    seasonCard.clearAnimation()

                    seasonTitle?.text = season.title
                    try {
                        // The code treats a lookup result equal to the key itself as meaning no
                        // format is defined, and then uses "MMM yyyy".
                        val dateFormatText = I18N.strings["date_format"]
                        // fall back to a default pattern when no date format is defined
                        val builder = DateTimeFormatterBuilder()
                        builder.appendPattern(if (dateFormatText == "date_format") "MMM yyyy" else dateFormatText)
                        val dateFormat = builder.toFormatter()
                        val date = season.releaseDate.format(dateFormat)
                        seasonInfo?.text = String.format(
                            I18N.strings["season_info"],
                            season.episodes,
                            Videos.getDownloadedBySeason(season.key).size,
                            date
                        )
                    } catch (e: IllegalArgumentException) {
                        val date = season.releaseDate.format(DateTimeFormatter.ISO_LOCAL_DATE)
                        seasonInfo?.text = String.format(
                            I18N.strings["season_info"],
                            season.episodes,
                            Videos.getDownloadedBySeason(season.key).size,
                            date
                        )
                    }

                    newTag.text = I18N.strings["tag_new"]
                    // The tag shows only when pinned is greater than 0; zero or a negative value
                    // hides it.
                    newTag.visibility = if (season.pinned > 0) View.VISIBLE else View.GONE

                    itemView.setOnClickListener(object: OnSingleClickListener() {
                        override fun onSingleClick(v: View) {
                            SeasonDetails.open(context, season.key)
                        }
                    })

                    itemView.setOnTouchListener(::onSeasonTouch)
                }
            }
        }

        /**
         * The flag is shared by both touch handlers of this holder. It keeps a repeated DOWN from
         * replaying the highlight and stops an unhighlight from playing when the card was never
         * highlighted.
         */
        private var isPressed = false
        /**
         * DOWN highlights the event card, and UP, MOVE or CANCEL reverse it once. Because any MOVE
         * clears isPressed, the UP that ends a moved touch plays no second animation.
         */
        fun onEventTouch(v: View, event: MotionEvent): Boolean {
            when(event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if(!isPressed) {
                        val card = v.findViewById<CardView>(R.id.eventCard)
                        card?.startAnimation(PoliApp.instance.highlightAnim)
                        isPressed = true
                    }
                }

                MotionEvent.ACTION_UP -> {
                    if(isPressed) {
                        val card = v.findViewById<CardView>(R.id.eventCard)
                        card?.startAnimation(PoliApp.instance.unhighlightAnim)
                        isPressed = false
                    }
                }

                MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_CANCEL -> {
                    if(isPressed) {
                        val card = v.findViewById<CardView>(R.id.eventCard)
                        card?.startAnimation(PoliApp.instance.unhighlightAnim)
                        isPressed = false
                    }
                }

                else -> {}
            }
            // Returning false leaves the event unconsumed, so the view's own click handling still
            // runs.
            return false
        }

        /**
         * Mirrors onEventTouch but animates the season card instead, sharing the same isPressed
         * flag.
         */
        fun onSeasonTouch(v: View, event: MotionEvent): Boolean {
            when(event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if(!isPressed) {
                        val card = v.findViewById<CardView>(R.id.seasonCard)
                        card?.startAnimation(PoliApp.instance.highlightAnim)
                        isPressed = true
                    }
                }

                MotionEvent.ACTION_UP -> {
                    if(isPressed) {
                        val card = v.findViewById<CardView>(R.id.seasonCard)
                        card?.startAnimation(PoliApp.instance.unhighlightAnim)
                        isPressed = false
                    }
                }

                MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_CANCEL -> {
                    if(isPressed) {
                        val card = v.findViewById<CardView>(R.id.seasonCard)
                        card?.startAnimation(PoliApp.instance.unhighlightAnim)
                        isPressed = false
                    }
                }

                else -> {}
            }
            return false
        }
    }
}
