/*
 * Hosts the main screen: a ViewPager of tab pages kept in step with a bottom navigation bar, with
 * launch and new intents routed to a tab by action or by URI host. Play in-app updates run
 * alongside it: startUpdate queries, requestUpdate launches the flow with request code 2030, and
 * onActivityResult, onResume and the install listener react to the outcome. It also gates in-app
 * review requests on stored timestamps and playback counts, and shows the closure notice from
 * ClosureRepository through a listener and a one-second poll. It keeps a Firebase Messaging topic
 * tied to the current language. Lifecycle pairs keep subscriptions balanced: onStart/onStop for
 * NotificationCenter, onResume/onPause for closure checks, and onCreate/onDestroy for the locale
 * receiver.
 */
package com.pelmerel.robocarpoli

import android.app.AlertDialog
import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.messaging.FirebaseMessaging
import com.pelmerel.robocarpoli.closure.ClosureDialog
import com.pelmerel.robocarpoli.closure.ClosureReminders
import com.pelmerel.robocarpoli.closure.ClosureRepository
import com.pelmerel.roilab.assets.AppError
import com.pelmerel.roilab.assets.I18N
import com.pelmerel.roilab.assets.LocaleChangedReceiver
import com.pelmerel.roilab.assets.LogHelper
import com.pelmerel.roilab.assets.NotificationCenter
import com.pelmerel.roilab.assets.PlayList
import com.pelmerel.roilab.assets.PreferenceKey
import com.pelmerel.roilab.assets.Videos

import org.jetbrains.anko.alert
import org.jetbrains.anko.noButton
import org.jetbrains.anko.yesButton

import java.util.Date

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Preference key that stores the last messaging topic subscribed to, so onLocaleChanged
         * can unsubscribe from it when the language changes.
         */
        private const val FB_SUBSCRIBED_TOPIC_KEY = "Subscribed Topic"
        /**
         * Intent action that handleIntent maps straight to the shop tab.
         */
        const val PURCHASE_ACTION = "com.pelmerel.robocarpoliworld.SHOP"
        private const val TAG = "MainActivity"

        // The closure listener's body, for the shared Java provider; returns Unit for its caller.
        @JvmStatic
        fun onClosureChanged(activity: MainActivity): Any = activity.showClosureWhenReady()

        // The review request's completion listener in requestReview.
        @JvmStatic
        fun onReviewRequestComplete(activity: MainActivity, task: Task<ReviewInfo>) {
            // A failed review-info task is dropped silently, so no review flow starts and no
            // timestamp is stored.
            if (task.isSuccessful) {
                activity.showReview(task.result)
            }
        }

        // The update check listener of onResume; returns Unit for its Function1 caller, as do those below.
        @JvmStatic
        fun onUpdateStateChanged(activity: MainActivity, appUpdateInfo: AppUpdateInfo): Any {
            with(activity) {
                // Resumes an update the app already started, using the type remembered in
                // appUpdateState; NOT_STARTED and FLEXIBLE both resume as flexible.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    requestUpdate(
                        appUpdateInfo,
                        if (appUpdateState == UpdateState.IMMEDIATE) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE
                    )
                }
                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    popupForCompleteUpdate()
                }
            }
            return Unit
        }

        // The update check listener of startUpdate: it requests the update.
        @JvmStatic
        fun onUpdateInfoAvailable(forceUpdate: Boolean, activity: MainActivity, appUpdateInfo: AppUpdateInfo): Any {
            // forceUpdate true asks for a FLEXIBLE flow and false for an IMMEDIATE one, each only
            // if Play allows that type. If the wanted type is not allowed, or no update is
            // available, nothing happens.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                if (forceUpdate && appUpdateInfo.isUpdateTypeAllowed(AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE))) {
                    activity.requestUpdate(appUpdateInfo, AppUpdateType.FLEXIBLE)
                } else if (!forceUpdate && appUpdateInfo.isUpdateTypeAllowed(AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE))) {
                    activity.requestUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE)
                }
            }
            return Unit
        }

        // The yes button of the exit dialog in onBackPressed.
        @JvmStatic
        fun onBackPressedConfirmed(activity: MainActivity, dialog: DialogInterface): Any = activity.confirmBackPressed()

        // The yes button of the failed-update dialog in handleOnInAppUpdateFailed.
        @JvmStatic
        fun openStore(activity: MainActivity, dialog: DialogInterface): Any {
            with(activity) {
                try {
                    // The market: URI opens the store app; the https fallback covers devices where
                    // no activity handles it.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                } catch (e: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
                }
            }
            return Unit
        }

        // The no button of the same dialog.
        @JvmStatic
        fun onUpdateDismissed(activity: MainActivity, dialog: DialogInterface): Any = activity.finishAffinity()
    }

    /**
     * Re-reads the default SharedPreferences on each access instead of caching the instance.
     */
    private val storage: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(applicationContext)
    private var localeChangedReceiver: BroadcastReceiver? = null
    private lateinit var viewPager: ViewPager
    private lateinit var bottomNavigation: BottomNavigationView
    private var pagerAdapter: PagerAdapter? = null
    /**
     * Notifications whose payload is not an AppError are ignored.
     */
    private val errorHandler = object : NotificationCenter.Runnable {
        override fun run(name: NotificationCenter.Name, obj: Any?) {
            (obj as? AppError)?.let { e ->
                onErrorOccurred(e)
            }
        }
    }

    /**
     * Any versions-updated notification starts a flexible update check, through startUpdate(true).
     */
    private val versionsUpdatedHandler = object : NotificationCenter.Runnable {
        override fun run(name: NotificationCenter.Name, obj: Any?) {
            startUpdate(true)
        }
    }
    
    /**
     * Remembers which flow requestUpdate last launched, so that onActivityResult and onResume know
     * how to react.
     */
    enum class UpdateState(val value: Int) {
        NOT_STARTED(0),
        IMMEDIATE(1),
        FLEXIBLE(2)
    }

    private var appUpdateState = UpdateState.NOT_STARTED
    private var reviewManager: ReviewManager? = null
    private var appUpdateManager: AppUpdateManager? = null
    /**
     * requestReview only proceeds while this is false.
     */
    private var reviewRequested = false
    /**
     * Registered on each manager that startUpdate creates; once a flexible download finishes, it
     * offers the restart snackbar.
     */
    val installStateUpdatedListener = InstallStateUpdatedListener { state ->
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            popupForCompleteUpdate()
        }
    }
    /**
     * Stores the updatedAt of the last closure notice shown. -1 means none has been recorded, so
     * any visible notice with a different updatedAt is shown.
     */
    private var displayedNoticeRevision = -1L

    private fun checkReview(): Boolean {
        val now = Date().time
        val lastReviewRequestedInMillis = storage.getLong(PreferenceKey.ReviewRequested.rawValue, 0L)
        // Integer division truncates to whole days. If no request was ever stored, the stored
        // value is 0, so the day count is very large and passes the check.
        val daysSinceLastReviewRequested = (now - lastReviewRequestedInMillis) / 1000 / 60 / 60 / 24
        val playbackCount = storage.getLong(PreferenceKey.PlaybackCount.rawValue, 0L)
        // Both conditions must hold. For example, 31 days and 3 playbacks returns true, but
        // exactly 30 days returns false whatever the count.
        val result = daysSinceLastReviewRequested > 30 && playbackCount >= 3
        return result
    }

    private fun showError(message: String) {
        val snackBar = getSnackBar(message)
        snackBar
            .setAction(I18N.strings.get("close")) {
                snackBar.dismiss()
            }
            .show()
    }

    /**
     * Shown when an IMMEDIATE update flow ends without RESULT_OK. Yes opens the store listing and
     * no closes every activity in the task, so the app cannot keep running on the old version
     * through this dialog.
     */
    private fun handleOnInAppUpdateFailed() {
        val str: CharSequence = I18N.strings.get("update_required")

        val dialog = alert(str) {
            yesButton {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                } catch (e: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
                }
            }
            noButton {
                finishAffinity()
            }
        }.show() as AlertDialog
        // getButton is read after show(), because the dialog's buttons exist only once it is
        // shown.
        val positiveButton: TextView? = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        if (positiveButton != null) {
            val textColor = -1 // white
            positiveButton.setTextColor(textColor)
        }
    }

    private fun getSnackBar(text: String): Snackbar {
        // LENGTH_INDEFINITE keeps the bar visible until its action runs or it is dismissed; it is
        // attached to the activity's root content view.
        val snackBar = Snackbar.make(findViewById<View>(android.R.id.content), text, Snackbar.LENGTH_INDEFINITE)

        snackBar.setTextColor(resources.getColor(android.R.color.holo_orange_light, null))
        snackBar.setActionTextColor(resources.getColor(android.R.color.white, null))

        return snackBar
    }

    /**
     * Picks the tab for an intent. Search and purchase actions switch tabs and return at once.
     * Otherwise the data URI's host picks the tab, and extras for the target page are added to
     * this same intent.
     */
    private fun handleIntent(intent: Intent) {
        // The closure-notice action first resets the shown revision, so showClosureWhenReady
        // displays the notice again. The action is then rewritten to MAIN so that routing falls
        // through to the URI checks.
        if (intent.action == "video.open.closure") {
            // Let the closure notice be shown again
            displayedNoticeRevision = -1L
            intent.action = Intent.ACTION_MAIN
        }
        var index = 0
        val viewPager = viewPager
        when (intent.action) {
            Intent.ACTION_SEARCH -> {
                index = BottomNavigation.items.indexOf(R.id.action_search)
                    viewPager.currentItem = index
                    return
            }
            PURCHASE_ACTION -> {
                index = BottomNavigation.items.indexOf(R.id.action_shop)
                    viewPager.currentItem = index
                    return
            }
        }
        val data = intent.data
        val scheme = data?.host
        // Routing uses the URI host and its last path segment. For example, a URI with host "shop"
        // and last segment "x" puts product = "x" and selects the shop tab. A missing URI, a
        // missing host or an unknown host all select home.
        index = when {
            data == null -> {
                BottomNavigation.items.indexOf(R.id.action_home)
            }
            scheme == null -> {
                BottomNavigation.items.indexOf(R.id.action_home)
            }
            scheme == "search" -> {
                intent.putExtra(SearchManager.QUERY, data.lastPathSegment)
                BottomNavigation.items.indexOf(R.id.action_search)
            }
            scheme == "season" -> {
                intent.putExtra("seasonKey", data.lastPathSegment)
                BottomNavigation.items.indexOf(R.id.action_home)
            }
            scheme == "shop" -> {
                intent.putExtra("product", data.lastPathSegment)
                BottomNavigation.items.indexOf(R.id.action_shop)
            }
            // The last segment is looked up as a video uid. When it resolves, its season and id
            // are added as extras. The home tab is selected whether or not it resolves.
            scheme == "video" -> {
                val uid = data.lastPathSegment
                if (uid != null) {
                    val video = Videos.instance[uid]
                    if (video != null) {
                        intent.putExtra("seasonKey", video.seasonKey)
                        intent.putExtra("videoKey", video.id)
                    }
                }
                BottomNavigation.items.indexOf(R.id.action_home)
            }
            scheme == "downloads" -> {
                BottomNavigation.items.indexOf(R.id.action_downloads)
            }
            else -> {
                BottomNavigation.items.indexOf(R.id.action_home)
            }
        }
            viewPager.currentItem = index
    }

    fun onErrorOccurred(error: AppError) {
        // UpdateRequired starts an IMMEDIATE update check, through startUpdate(false). Types
        // without a case show the error's own message, and nothing is shown if that message is
        // null.
        when (error.type) {
            AppError.Type.NetworkNotAvailable ->
                showError(I18N.strings.get("error_network_not_available"))
            AppError.Type.UpdateRequired ->
                startUpdate(false)
            AppError.Type.NotFound ->
                Toast.makeText(this, I18N.strings.get("error_not_found"), Toast.LENGTH_SHORT).show()
            AppError.Type.BadParameter ->
                Toast.makeText(this, I18N.strings.get("error_bad_parameter"), Toast.LENGTH_SHORT).show()
            else ->
                error.message?.let { showError(it) }
        }
    }

    /**
     * Called from the repository listener and from the one-second poll, so the checks below decide
     * whether a call does anything. The dialog is shown only for a new revision. It is skipped
     * after state is saved, since fragment transactions are not allowed then, and while another
     * DialogFragment is attached.
     */
    private fun showClosureWhenReady() {
        ClosureRepository.getVisible()?.let { notice ->
            if (notice.updatedAt != displayedNoticeRevision) {
                if (!supportFragmentManager.isStateSaved &&
                    supportFragmentManager.fragments.none { it is DialogFragment && it.isAdded }) {
                    notice.updatedAt.let { updatedAt ->
                        if (ClosureDialog.show(this)) {
                            // The revision is recorded only when ClosureDialog.show reports
                            // success, so a failed attempt is retried on the next poll.
                            displayedNoticeRevision = updatedAt
                        }
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 2030 is the request code that requestUpdate passes to startUpdateFlowForResult.
        if ( requestCode == 2030 ) {
            LogHelper.activityResult(TAG, requestCode, resultCode, data)
            // Any non-OK result of an IMMEDIATE flow, cancellation included, opens the blocking
            // failure dialog.
            if (appUpdateState == UpdateState.IMMEDIATE  &&  resultCode != RESULT_OK)
                handleOnInAppUpdateFailed()
            // RESULT_FIRST_USER restarts the check with the same flow type: FLEXIBLE maps to
            // startUpdate(true), and IMMEDIATE maps to startUpdate(false). An IMMEDIATE flow
            // ending this way shows the failure dialog as well as restarting.
            if (resultCode == RESULT_FIRST_USER) {
                startUpdate(appUpdateState != UpdateState.IMMEDIATE)
            }
        }
    }

    /**
     * Each call builds a fresh AppUpdateManager, which onResume then reuses. The result arrives
     * asynchronously in onUpdateInfoAvailable.
     */
    private fun startUpdate(forceUpdate: Boolean) {
        // The manager being replaced stops listening first.
        appUpdateManager?.unregisterListener(installStateUpdatedListener)
        appUpdateManager = AppUpdateManagerFactory.create(this)
        if (appUpdateManager != null) {
            appUpdateManager!!.registerListener(installStateUpdatedListener)
        }

        if (appUpdateManager != null) {
            val appUpdateInfoTask = appUpdateManager!!.appUpdateInfo
            appUpdateInfoTask.addOnSuccessListener { appUpdateInfo -> onUpdateInfoAvailable(forceUpdate, this, appUpdateInfo) }
        }
    }


    private fun requestUpdate(appUpdateInfo: AppUpdateInfo, updateType: Int) {
        // Start an update.
        try {
            // AppUpdateType.FLEXIBLE is 0, so any other value is recorded as IMMEDIATE. The state
            // is set before the null check, so it changes even if no flow is launched.
            appUpdateState = if (updateType == 0) UpdateState.FLEXIBLE else UpdateState.IMMEDIATE

            if (appUpdateManager == null) {
                return
            }
            val appUpdateOptions = AppUpdateOptions.defaultOptions(updateType)
            appUpdateManager!!.startUpdateFlowForResult(
                appUpdateInfo,
                this,
                appUpdateOptions,
                2030
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Displays the snackbar notification and call to action.  */
    private fun popupForCompleteUpdate() {
        val snackBar = getSnackBar(I18N.strings.get("restart_app_confirm"))
        snackBar.setAction(I18N.strings.get("confirm")) {
            if (appUpdateManager != null) {
                appUpdateManager!!.completeUpdate()
            }
        }
        snackBar.show()
    }

    fun requestReview() {
        if (checkReview() && !reviewRequested) {
            // The manager is kept in a field, because showReview needs the same instance to launch
            // the flow once the review info arrives.
            reviewManager = ReviewManagerFactory.create(applicationContext)
            val reviewInfoTask = reviewManager!!.requestReviewFlow()
            reviewInfoTask.addOnCompleteListener { task -> onReviewRequestComplete(this, task) }
        }
    }

    private fun showReview(reviewInfo: ReviewInfo) {
        reviewManager?.let {
            // The request time is saved as soon as the flow is launched, without waiting for
            // completion. This restarts checkReview's 30-day wait whether or not a review dialog
            // actually appears.
            val reviewFlowTask = it.launchReviewFlow(this, reviewInfo)
            val e = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
            e.putLong(PreferenceKey.ReviewRequested.rawValue, Date().time)
            e.apply()
            reviewFlowTask.addOnCompleteListener {
                Log.d(TAG, "Review Done")
            }
        }
    }

    override fun onCreate( savedInstanceState: Bundle? ) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "TEST onCreate")
        val intent = intent
        LogHelper.intent(TAG, intent)

        // The play list is restored from the saved bundle before the layout and pages are built.
        PlayList.restoreFromBundle(savedInstanceState)

        setContentView(R.layout.activity_main)
        SystemBarInsetsKt.applySystemBarInsets(this)

        viewPager = findViewById(R.id.viewPager)
        bottomNavigation = findViewById(R.id.bottomNavigation)

        pagerAdapter = PagerAdapter(supportFragmentManager)
        viewPager.adapter = pagerAdapter

        val handler = object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // Keeps the bottom bar in step with swipes: a page position is mapped to its menu
                // item id through the same list that the tap listener below reads in reverse.
                bottomNavigation.selectedItemId = BottomNavigation.items[position]
            }
            override fun onPageScrollStateChanged(state: Int) {}
        }

        viewPager.addOnPageChangeListener(handler)
        // Keeps up to three pages on each side of the current one alive rather than destroying
        // them.
        viewPager.offscreenPageLimit = 3

        bottomNavigation.setOnNavigationItemSelectedListener { item ->
            viewPager.currentItem = BottomNavigation.items.indexOf(item.itemId)
            true
        }

        // Registered once per activity instance and unregistered in onDestroy.
        if (localeChangedReceiver == null) {
            localeChangedReceiver = LocaleChangedReceiver(this)

            val filter = IntentFilter(Intent.ACTION_LOCALE_CHANGED)
            // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
            // from other apps cannot reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(localeChangedReceiver, filter, RECEIVER_NOT_EXPORTED)
                Log.d(TAG,"TEST registerReceiver")
            } else {
                registerReceiver(localeChangedReceiver, filter)
            }
        }
        // Syncs the messaging topic with the current language at start, and only then routes the
        // launch intent to a tab.
        onLocaleChanged()
        handleIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        localeChangedReceiver?.let {
            unregisterReceiver(it)
        }

        // The install listener is detached, so it no longer calls back into a destroyed activity.
        if (appUpdateManager != null) {
            appUpdateManager!!.unregisterListener(installStateUpdatedListener)
        }
    }

    private val closureChanged: () -> Unit = {
        showClosureWhenReady()
    }
    /**
     * Posts on the main thread, so each poll runs on the UI thread like the dialog code it calls.
     */
    private val closureHandler = Handler(Looper.getMainLooper())
    private val closureCheck = object : Runnable {
        override fun run() {
            showClosureWhenReady()

            // Reposts itself every 1000 ms until onPause removes it, giving a one-second poll
            // while the activity is resumed.
            closureHandler.postDelayed(this,1000)
        }
    }

    override fun onPause() {
        // Both closure triggers are stopped before pausing, which mirrors onResume.
        closureHandler.removeCallbacks(closureCheck)
        ClosureRepository.removeListener(closureChanged)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        ClosureRepository.addListener(closureChanged)
        // refresh and the listener together let a changed notice reach showClosureWhenReady
        // without waiting for the next poll.
        ClosureRepository.refresh()
        ClosureReminders.reschedule(this)
        closureHandler.post(closureCheck)
        BillingManager.instance.loadPurchased()
        // Only a manager already created by startUpdate is reused here; before the first update
        // check this block is skipped.
        if (appUpdateManager != null) {
            val appUpdateInfoTask = appUpdateManager!!.appUpdateInfo
            if (appUpdateInfoTask != null) {
                appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        requestUpdate(
                            appUpdateInfo,
                            if (appUpdateState == UpdateState.IMMEDIATE) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE
                        )
                    }
                    // Covers a flexible download that finished while the activity was not resumed.
                    if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                        popupForCompleteUpdate()
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Paired with restoreFromBundle in onCreate.
        PlayList.saveToBundle(outState)
    }

    override fun onStart() {
        super.onStart()
        // The two NotificationCenter handlers are added here and removed in onStop, so errors and
        // version updates are handled only while the activity is started.
        PoliApp.instance.resumeDownloadService()
        NotificationCenter.instance.add(NotificationCenter.Name.Error, errorHandler)
        NotificationCenter.instance.add(NotificationCenter.Name.VersionsUpdated, versionsUpdatedHandler)
    }

    override fun onStop() {
        super.onStop()
        NotificationCenter.instance.remove(NotificationCenter.Name.VersionsUpdated, versionsUpdatedHandler)
        NotificationCenter.instance.remove(NotificationCenter.Name.Error, errorHandler)
    }

    override fun onSearchRequested(): Boolean {
        // Switches to the search tab before the platform search is started.
        viewPager.currentItem = BottomNavigation.items.indexOf(R.id.action_search)
        return super.onSearchRequested()
    }

    override fun onNewIntent( intent: Intent? ) {
        super.onNewIntent(intent)
        if (intent == null) {
            return
        }
        handleIntent(intent)
    }

    override fun onBackPressed() {
        val str: CharSequence = I18N.strings.get("exit_confirm")

        // Back does not leave directly: yes runs the normal back behaviour, and no just closes the
        // dialog.
        val dialog = alert(str) {
            yesButton {
                super.onBackPressed()
            }
            noButton { }
        }.show() as AlertDialog
        val positiveButton: TextView? = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        if (positiveButton != null) {
            val textColor = -1 // white
            positiveButton.setTextColor(textColor)
        }
    }

    // The normal back navigation, for onBackPressedConfirmed.
    fun confirmBackPressed() = super.onBackPressed()

    fun onLocaleChanged() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val previousTopic = sharedPreferences.getString(FB_SUBSCRIBED_TOPIC_KEY, null)
        // Topic of current locale
        val topic = "event-" + I18N.languageCode
        // The old topic is dropped only when one is stored and it differs from the new one. For
        // example, a stored "event-en" with a new language code "fr" unsubscribes "event-en" and
        // then subscribes "event-fr".
        if (previousTopic != null) {
            if (previousTopic != topic) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(previousTopic)
                    .addOnCompleteListener {
                        Log.d(TAG, "$previousTopic unsubscribed.")
                    }
            }
        }
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
            .addOnCompleteListener {
                Log.d(TAG, "$topic subscribed.")
                val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
                editor.putString(FB_SUBSCRIBED_TOPIC_KEY, topic)
                editor.apply()
            }

    }
}
