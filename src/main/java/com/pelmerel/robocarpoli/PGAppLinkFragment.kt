/*
 * Shows a bottom sheet that promotes another app and puts its store link behind a small
 * multiplication quiz. setupDialog inflates the layout, binds the views and the sheet behavior,
 * then fills in localized text and asks the first question, so it must run before any other member
 * touches the lateinit views. Submitting in the answer field checks the typed number against op1
 * times op2, enabling the confirm button on a match and asking a new question otherwise. While
 * started, the sheet listens for three NotificationCenter events and rebinds its text on each one.
 */
package com.pelmerel.robocarpoli

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.viewmodel.CreationExtras
import binding.TextBinder
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.pelmerel.roilab.assets.I18N
import com.pelmerel.roilab.assets.NotificationCenter
import kotlin.random.Random

class PGAppLinkFragment: RoundedBottomSheetDialogFragment() {
    companion object {
        private const val TAG = "PGAppLinkFragment"

        // The answer field's editor action listener of makeQuestion.
        @JvmStatic
        fun checkAnswerSubmit(fragment: PGAppLinkFragment, textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
            // A search or done action, or a hardware Enter key-down, counts as a submit; anything
            // else returns false so the system handles it.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || keyEvent != null && keyEvent.action == KeyEvent.ACTION_DOWN && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                with(fragment) {
                    // Empty or non-numeric text makes parseInt throw, which counts as wrong; with
                    // op1 = 2, op2 = 3 and text "6" the answer is correct.
                    val correct = try {
                        op1 * op2 == Integer.parseInt(textView.text.toString())
                    } catch (e: Exception) {
                        false
                    }
                    if (correct) {
                        Log.d(TAG, "Correct")
                        confirmButton.isEnabled = true
                    } else {
                        Log.d(TAG, "Incorrect")
                        // A wrong answer draws a new question, which also clears the field, so
                        // each attempt faces fresh numbers.
                        makeQuestion()
                        confirmButton.isEnabled = false
                    }
                    // Focus is cleared and the keyboard hidden on both outcomes.
                    pgAnswer.clearFocus()
                    hideKeyboard(requireActivity(), textView)
                }
                return true
            }
            return false
        }
    }

    private lateinit var titleBar: LinearLayout
    private lateinit var closeButton: ImageView

    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var contentView: View
    private lateinit var behavior: BottomSheetBehavior<View>

    private lateinit var parentNotice: TextView
    private lateinit var parentDesc: TextView
    private lateinit var pgQuiz: TextView
    private lateinit var pgAnswer: EditText
    private lateinit var appTitle: TextView
    private lateinit var appDesc: TextView
    private lateinit var confirmButton: AppCompatButton

    /**
     * Gives view model factories no creation extras.
     */
    override fun getDefaultViewModelCreationExtras(): CreationExtras =
        CreationExtras.Empty

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Recomputes the peek height after a configuration change; relies on behavior having been
        // assigned in setupDialog.
        adjustPeekHeight(requireContext(), behavior)
    }

    private val updateHandler = object : NotificationCenter.Runnable {
        // The event name and data are ignored; every subscribed event triggers the same full text
        // rebind.
        override fun run(name: NotificationCenter.Name, data: Any?) {
            updateText()
        }
    }

    override fun onStart() {
        super.onStart()
        // Each registration here is undone in onStop with the same handler instance, so updates
        // only arrive while the sheet is started.
        NotificationCenter.instance.add(NotificationCenter.Name.StringsUpdated, updateHandler)
        NotificationCenter.instance.add(NotificationCenter.Name.SeasonsUpdated, updateHandler)
        NotificationCenter.instance.add(NotificationCenter.Name.VideosUpdated, updateHandler)
    }

    override fun onStop() {
        super.onStop()
        NotificationCenter.instance.remove(NotificationCenter.Name.StringsUpdated, updateHandler)
        NotificationCenter.instance.remove(NotificationCenter.Name.SeasonsUpdated, updateHandler)
        NotificationCenter.instance.remove(NotificationCenter.Name.VideosUpdated, updateHandler)
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        contentView = View.inflate(context, R.layout.fragment_app_link, null)
        dialog.setContentView(contentView)

        titleBar = contentView.findViewById(R.id.titleBar)
        closeButton = contentView.findViewById(R.id.closeButton)
        nestedScrollView = contentView.findViewById(R.id.nestedScrollView)

        parentNotice = contentView.findViewById(R.id.parentNotice)
        parentDesc = contentView.findViewById(R.id.parentDesc)
        pgQuiz = contentView.findViewById(R.id.pgQuiz)
        pgAnswer = contentView.findViewById(R.id.pgAnswer)
        appTitle = contentView.findViewById(R.id.appTitle)
        appDesc = contentView.findViewById(R.id.appDesc)
        confirmButton = contentView.findViewById(R.id.confirmButton)

        titleBar.setOnClickListener(::scrollToTop)
        closeButton.setOnClickListener(::hideSheet)

        // The behavior belongs to the sheet container that holds the content view, which is the
        // view's parent only after setContentView above.
        behavior = BottomSheetBehavior.from(contentView.parent as View)
        behavior.addBottomSheetCallback(
            object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        // Hiding, whether by swipe or through hideSheet, ends in dismiss.
                        dismiss()
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {

                }
            }
        )
        // Must come after nestedScrollView is bound, because the override below writes its minimum
        // height.
        adjustPeekHeight(requireContext(), behavior)
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED)

        // Text is bound before the first question so the confirm button starts disabled.
        updateText()
        makeQuestion()
    }

    override fun adjustPeekHeight(context: Context, behavior: BottomSheetBehavior<View>) {
        super.adjustPeekHeight(context, behavior)
        // Keeps the scroll area at least as tall as the peek height.
        nestedScrollView.minimumHeight = behavior.peekHeight
    }

    @SuppressLint("SetTextI18n")
    fun updateText() {
        TextBinder.bindText(I18N, "parent_notice", parentNotice)
        TextBinder.bindText(I18N, "parent_notice2", parentDesc)
        TextBinder.bindText(I18N, "promo_title", appTitle)
        TextBinder.bindText(I18N, "promo_desc_long", appDesc)
    
        // Because this also runs on every subscribed notification, each such update disables the
        // button again until the next correct answer.
        confirmButton.setOnClickListener(::openStore)
        confirmButton.isEnabled = false
    }

    private var op1 = 5
    private var op2 = 5

    // Parental gate: the store button is only enabled after the multiplication is answered correctly.
    @SuppressLint("SetTextI18n")
    private fun makeQuestion(): Unit {
        // op1 ranges from 0 to 2 and op2 from 0 to 3, so answers range from 0 to 6; for example 2
        // and 3 show "2 x 3 =" and expect 6.
        op1 = Random.nextInt(3)
        op2 = Random.nextInt(4)
        pgQuiz.text = "$op1 x $op2 ="
        pgAnswer.text = null
        pgAnswer.hint = "??"

        // Each call installs a new listener in place of the previous one; it reads op1 and op2 at
        // submit time.
        pgAnswer.setOnEditorActionListener { _textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || keyEvent != null && keyEvent.action == KeyEvent.ACTION_DOWN && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                var correct = false
                try {
                    val ans = Integer.parseInt(_textView.text.toString())
                    correct = op1 * op2 == ans
                } catch (e: Exception) {
                    // Input that is not a number counts as a wrong answer.
                } finally {
                    // The decision sits in finally so that a parse failure still reaches the
                    // wrong-answer path, with correct left false.
                    if (correct) {
                        Log.d(TAG, "Correct")
                        confirmButton.isEnabled = true
                    } else {
                        Log.d(TAG, "Incorrect")
                        makeQuestion()
                        confirmButton.isEnabled = false
                    }
                }

                pgAnswer.clearFocus()
                hideKeyboard(requireActivity(), _textView)
                true
            } else {
                false
            }
        }
    }

    private fun hideKeyboard(activity: Activity, view: View) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag 0 hides the keyboard without conditions; the window token comes from the answer
        // view.
        imm.hideSoftInputFromWindow(view.applicationWindowToken, 0)
    }

    fun scrollToTop(view: View) {
        // Scrolling by the negated current offsets ends at the top with animation; for example
        // scrollY 300 scrolls by -300.
        nestedScrollView.smoothScrollBy(
            0 - nestedScrollView.scrollX,
            0 - nestedScrollView.scrollY,
        )
    }

    fun hideSheet(view: View) {
        // The sheet callback turns the hidden state into dismiss.
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN)
    }

    fun openStore(view: View) {
        // Dismisses first, then tries the market: scheme; if no activity handles it, the same
        // listing opens as a web URL.
        dismiss()
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.example.promoapp")
                )
            )
        } catch (_e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.example.promoapp")
                )
            )
        }
    }
}
