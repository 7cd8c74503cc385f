/*
 * Presents the terms and privacy introduction as a bottom sheet that the user confirms.
 * setupDialog inflates the layout and then wires up the sheet behavior, the two link labels and
 * the confirm button. setContentView must run first because the behavior is taken from the
 * content's parent. Each label opens a WebViewFragment on a bundled HTML page chosen by
 * I18N.languageCode. Confirming records agreement in the default shared preferences and then
 * dismisses the sheet.
 */
package com.pelmerel.robocarpoli

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.edit
import androidx.core.widget.NestedScrollView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.pelmerel.roilab.assets.I18N
import com.pelmerel.roilab.assets.PreferenceKey

class IntroductionFragment : RoundedBottomSheetDialogFragment() {

    private lateinit var contentView: View
    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var labelTerms: TextView
    private lateinit var labelPrivacy: TextView
    private lateinit var confirmButton: AppCompatButton

    private lateinit var behavior: BottomSheetBehavior<View>

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)

        contentView = View.inflate(context, R.layout.fragment_introduction, null)
        dialog.setContentView(contentView)

        nestedScrollView = contentView.findViewById(R.id.nestedScrollView)
        labelTerms = contentView.findViewById(R.id.labelTerms)
        labelPrivacy = contentView.findViewById(R.id.labelPrivacy)
        confirmButton = contentView.findViewById(R.id.confirmButton)

        // The parent exists only after setContentView; the cast fails if that parent is not a
        // View.
        behavior = BottomSheetBehavior.from(contentView.parent as View)
        with (behavior) {
            addBottomSheetCallback(object :
                BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(bottomSheet: View, slideOffset: Float) { }

                // Swiping the sheet fully away dismisses the fragment instead of leaving a hidden
                // sheet.
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        dismiss()
                    }
                }
            })
            // Starts fully expanded instead of at the peek height.
            state = BottomSheetBehavior.STATE_EXPANDED
        }

        labelTerms.setOnClickListener(this::onTermsClick)
        labelPrivacy.setOnClickListener(this::onPrivacyClick)
        confirmButton.setOnClickListener(this::onConfirmClick)

        adjustPeekHeight(requireContext(), behavior)
    }

    override fun adjustPeekHeight(context: Context, behavior: BottomSheetBehavior<View>) {
        super.adjustPeekHeight(context, behavior)
        // Keeps the scroll area at least as tall as the peek height computed by the superclass
        // call above, so it must follow that call.
        nestedScrollView.minimumHeight = behavior.peekHeight
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Recomputes on each configuration change, such as a rotation, so the peek and scroll
        // heights follow the new screen.
        adjustPeekHeight(requireContext(), behavior)
    }

    fun onTermsClick(view: View) {
        openTermsDialog()
    }

    private fun openTermsDialog() {
        // Example: languageCode "ko" opens tos_ko.html, and any other code falls back to
        // tos_en.html.
        val target = when (I18N.languageCode) {
            "ko" -> "file:///android_asset/tos_ko.html"
            else -> "file:///android_asset/tos_en.html"
        }
        val webViewFragment = WebViewFragment().apply {
            targetUrl = target
        }
        webViewFragment.show(requireActivity().supportFragmentManager, webViewFragment.tag)
    }

    fun onPrivacyClick(view: View) {
        openPrivacyDialog()
    }

    private fun openPrivacyDialog() {
        val target = when (I18N.languageCode) {
            "ko" -> "file:///android_asset/privacy_ko.html"
            else -> "file:///android_asset/privacy_en.html"
        }
        val webViewFragment = WebViewFragment().apply {
            targetUrl = target
        }
        webViewFragment.show(requireActivity().supportFragmentManager, webViewFragment.tag)
    }

    fun onConfirmClick(view: View) {
        confirmTermsAgreement()
    }

    private fun confirmTermsAgreement() {
        // The androidx edit extension applies the change asynchronously by default, so dismiss
        // closes the sheet without waiting for the write.
        PreferenceManager.getDefaultSharedPreferences(activity).let {
            it.edit {
                putBoolean(PreferenceKey.TermsAgreed.rawValue, true)
            }
        }
        dismiss()
    }
}
