/*
 * Shows a web page in a rounded bottom sheet: setupDialog inflates the layout, wires the close
 * button and sheet behavior, loads targetUrl and sizes the peek height. Closing always goes
 * through the behavior, since the close button hides the sheet and the hidden state dismisses the
 * dialog. The scroll view's minimum height follows the peek height, recomputed on each
 * configuration change.
 */
package com.pelmerel.robocarpoli

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.viewmodel.CreationExtras
import com.google.android.material.bottomsheet.BottomSheetBehavior

class WebViewFragment : RoundedBottomSheetDialogFragment() {
    private lateinit var contentView: View
    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var webView: WebView
    private lateinit var titleBar: LinearLayout
	private lateinit var closeButton: ImageView

    private lateinit var behavior: BottomSheetBehavior<View>
	/**
	 * Read only in setupDialog, so it must be set before the dialog is built; later changes load
	 * nothing.
	 */
	var targetUrl: String? = null

	override fun getDefaultViewModelCreationExtras(): CreationExtras =
		CreationExtras.Empty

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)

		// behavior is lateinit and set in setupDialog, so this relies on the dialog having been
		// set up first.
		adjustPeekHeight(requireContext(), behavior)
	}

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)

        // contentView를 설정한다.
        contentView = View.inflate(context, R.layout.fragment_webview, null)
		dialog.setContentView(contentView)

        // 하위 뷰를 가져온다.
        nestedScrollView = contentView.findViewById(R.id.detailsNestedScrollView)
        webView = contentView.findViewById(R.id.webView)
        titleBar = contentView.findViewById(R.id.titleBar)
        closeButton = contentView.findViewById(R.id.closeButton)
        closeButton.setOnClickListener { onCloseButtonClick(this, it) }

        // The content view's parent is the sheet container once setContentView has run, which is
        // why this comes after it.
        behavior = BottomSheetBehavior.from(contentView.parent as View)
        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    // Turns a swipe-down or close-button hide into a real dismissal of the dialog
                    // fragment.
                    dismiss()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })

		targetUrl?.let { webView.loadUrl(it) }
		adjustPeekHeight(requireContext(), behavior)
    }

	override fun adjustPeekHeight(context: Context, behavior: BottomSheetBehavior<View>) {
		super.adjustPeekHeight(context, behavior)
		// Keeps the scroll area at least as tall as the collapsed sheet, so short pages still fill
		// the peek area.
		nestedScrollView.minimumHeight = behavior.peekHeight
	}

	companion object {
		private const val TAG = "WebViewFragment"
		private fun onCloseButtonClick(fragment: WebViewFragment, v: View) {
			fragment.behavior.state = BottomSheetBehavior.STATE_HIDDEN
		}
	}
}
