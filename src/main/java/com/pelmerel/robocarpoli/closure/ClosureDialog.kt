/*
 * Shows a bottom sheet describing the closure notice that ClosureRepository currently reports as
 * visible, with its dates, an FAQ link, a contact email and a reminder toggle. Each render clears
 * the content and rebuilds it. Render runs on setup, after a permission result, after a reminder
 * change, and on repository changes while the sheet is started. Each action button first asks a
 * small arithmetic question.
 */
package com.pelmerel.robocarpoli.closure

import kotlin.random.Random

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.net.toUri

import com.pelmerel.robocarpoli.R
import com.pelmerel.robocarpoli.RoundedBottomSheetDialogFragment

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

class ClosureDialog : RoundedBottomSheetDialogFragment() {
    private lateinit var content: LinearLayout
    /**
     * The opt-in flag is set to the grant outcome, so a denial records the user as opted out.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        ClosureRepository.setOptedIn(granted)
        render()
    }

    // Closes the sheet once no notice is visible any more, otherwise redraws it.
    private val changed: () -> Unit = { if (ClosureRepository.getVisible() == null) dismissAllowingStateLoss() else render() }

    companion object {
        const val TAG = "VideoClosureNotice"
        /**
         * Returns false without showing when the activity is finishing, its state is already
         * saved, or a fragment with this tag exists, so only one sheet with this tag is shown at a
         * time.
         */
        fun show(activity: AppCompatActivity): Boolean {
            val manager = activity.supportFragmentManager
            if (activity.isFinishing || manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return false
            ClosureDialog().show(manager, TAG)
            return true
        }
    }

    override fun onStart() {
        super.onStart()
        ClosureRepository.addListener(changed)
    }

    override fun onStop() {
        // The listener is removed before super.onStop, so repository changes stop reaching a
        // stopped sheet.
        ClosureRepository.removeListener(changed)
        super.onStop()
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        val view = View.inflate(context, R.layout.fragment_closure, null)
        dialog.setContentView(view)
        content = view.findViewById(R.id.closureContent)
        view.findViewById<View>(R.id.closeButton).setOnClickListener { dismiss() }
        render()
    }

    private fun render() {
        // The permission callback or listener can call this before setupDialog has assigned
        // content, so those calls are skipped.
        if (!this::content.isInitialized) return
        content.removeAllViews()
        val notice = ClosureRepository.getVisible()
        label(notice?.title ?: getString(R.string.closure_title), 22f)
        if (notice == null) {
            label(getString(R.string.closure_not_active))
            return
        }
        label(notice.body)
        label(getString(R.string.closure_dates, date(notice.salesEndAt), date(notice.distributionEndAt), date(notice.serviceEndAt)))
        button(getString(R.string.closure_faq)) { gate { open(Intent(Intent.ACTION_VIEW, notice.faqUrl.toUri())) } }
        button(getString(R.string.closure_contact)) { gate { open(Intent(Intent.ACTION_SENDTO, "mailto:${notice.supportEmail}".toUri())) } }
        button(getString(if (ClosureRepository.getOptedIn()) R.string.closure_reminders_off else R.string.closure_reminders_on)) { reminders() }
    }

    /**
     * Turning reminders off is immediate. Turning them on with Android 13 or later and
     * POST_NOTIFICATIONS not granted launches the request, and the permission callback sets the
     * flag. Otherwise the flag is set to true.
     */
    private fun reminders() = gate {
        if (ClosureRepository.getOptedIn()) ClosureRepository.setOptedIn(false)
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        else ClosureRepository.setOptedIn(true)
        // While the permission request is pending, this redraw still shows the old state, until
        // the callback renders again.
        render()
    }

    // Parent gate: the action only runs after the product of two random numbers is entered.
    private fun gate(action: () -> Unit) {
        // The answer is always between 0 and 6; for example, 2 and 3 expect 6.
        val first = Random.nextInt(3)
        val second = Random.nextInt(4)
        val input = EditText(requireContext()).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = "$first × $second = ?"
        }
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.closure_parent)
            .setView(input)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.setOnShowListener {
            // The positive button's click handler is replaced after the dialog is shown, so a
            // wrong answer keeps the dialog open instead of the default dismissal. Non-numeric
            // input parses to null and never matches.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (input.text.toString().toIntOrNull() != first * second) input.error = getString(R.string.closure_parent_retry)
                else {
                    dialog.dismiss()
                    action()
                }
            }
        }
        dialog.show()
    }

    private fun open(intent: Intent) {
        // startActivity throws when no app handles the intent, for example with no email client,
        // so the failure becomes a toast.
        runCatching { startActivity(intent) }.onFailure {
            Toast.makeText(context, R.string.closure_no_handler, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The value is epoch seconds, formatted in the device's locale and time zone with the zone
     * name appended.
     */
    private fun date(epoch: Long) = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z", Locale.getDefault())
        .withZone(ZoneId.systemDefault()).format(Instant.ofEpochSecond(epoch))

    private fun label(text: String, size: Float = 16f) {
        // Padding is in raw pixels, not dp.
        TextView(requireContext()).apply { this.text = text; textSize = size; setPadding(0, 12, 0, 12); setTextIsSelectable(true) }
            .also(content::addView)
    }

    private fun button(text: String, action: () -> Unit) {
        AppCompatButton(requireContext(), null).apply { this.text = text; setOnClickListener { action() } }.also(content::addView)
    }
}
