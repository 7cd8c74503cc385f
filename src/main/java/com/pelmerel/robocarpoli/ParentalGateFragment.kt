/*
 * Shows a bottom-sheet dialog that asks a small multiplication question before the user can buy a
 * shop product. The product key comes from an intent extra on the host activity or from saved
 * state. updateText fills the title, season list and price from Shop, I18N and Purchased, and runs
 * again whenever NotificationCenter reports strings, seasons, videos or downloads changing between
 * onStart and onStop. makeQuestion draws the operands and installs the answer listener, which
 * enables the purchase button only on a correct answer; that button dismisses the sheet and starts
 * billing.
 */
package com.pelmerel.robocarpoli

import binding.TextBinder
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.viewmodel.CreationExtras
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback
import com.pelmerel.roilab.assets.I18N
import com.pelmerel.roilab.assets.NotificationCenter
import com.pelmerel.roilab.assets.Purchased
import com.pelmerel.roilab.assets.Shop
import com.pelmerel.roilab.assets.ShopProduct
import kotlin.random.Random

/**
 * Builds its content in setupDialog rather than through the returned view, and overrides the
 * parent's adjustPeekHeight so the scroll area follows the peek height.
 */
class ParentalGateFragment : RoundedBottomSheetDialogFragment() {

    private lateinit var behavior: BottomSheetBehavior<View>

    private lateinit var contentView: View
    private lateinit var titleBar: LinearLayout
    private lateinit var closeButton: ImageView
    private lateinit var nestedScrollView: NestedScrollView

    private lateinit var parentNotice: TextView
    private lateinit var parentDesc: TextView

    private lateinit var pgQuiz: TextView
    private lateinit var pgAnswer: EditText

    private lateinit var productTitle: TextView
    private lateinit var seasonDesc: TextView
    private lateinit var seasonList: TextView
    private lateinit var warningText: TextView
    private lateinit var purchaseButton: AppCompatButton

    /**
     * Stays null until onCreate, onCreateView or onViewStateRestored supplies a key; while null,
     * updateText leaves the product views untouched.
     */
    var productKey: String? = null
    /**
     * op1 and op2 hold the current question; makeQuestion overwrites both before the answer
     * listener can compare against their product.
     */
    private var op1: Int = 5
    private var op2: Int = 5

    /**
     * One shared instance, so the handler that onStop removes is the same object that onStart
     * added; the notification name and payload are ignored.
     */
    private val updateHandler = object : NotificationCenter.Runnable {
        override fun run(name: NotificationCenter.Name, o: Any?) {
            updateText()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            this.productKey = savedInstanceState.getString("productKey")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // When present, the intent extra replaces any restored key. It is then removed, so a later
        // recreation of the fragment reads the key from saved state instead of reapplying the
        // extra.
        requireActivity().intent.getStringExtra("productKey")?.also {
            this.productKey = it
            requireActivity().intent.removeExtra("productKey")
        }
        return view
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)

        // The layout is inflated with no parent and set straight onto the dialog, so all the view
        // lookups below must follow setContentView.
        contentView = View.inflate(context, R.layout.fragment_parentalgate, null)
        dialog.setContentView(contentView)

        titleBar = contentView.findViewById(R.id.titleBar)
        closeButton = contentView.findViewById(R.id.closeButton)
        nestedScrollView = contentView.findViewById(R.id.nestedScrollView)
        parentNotice = contentView.findViewById(R.id.parentNotice)
        parentDesc = contentView.findViewById(R.id.parentDesc)
        pgQuiz = contentView.findViewById(R.id.pgQuiz)
        pgAnswer = contentView.findViewById(R.id.pgAnswer)
        productTitle = contentView.findViewById(R.id.productTitle)
        seasonDesc = contentView.findViewById(R.id.seasonDesc)
        seasonList = contentView.findViewById(R.id.seasonList)
        warningText = contentView.findViewById(R.id.warningText)
        purchaseButton = contentView.findViewById(R.id.purchaseButton)

        // Tapping the title bar scrolls the content back to the top
        titleBar.setOnClickListener { _ ->
            nestedScrollView.smoothScrollBy(0 - nestedScrollView.scrollX, 0 - nestedScrollView.scrollY)
        }
        // behavior is only assigned further down, but it is read only when the button is tapped,
        // which happens after setupDialog has finished.
        closeButton.setOnClickListener { _ -> behavior.state = BottomSheetBehavior.STATE_HIDDEN }

        // The inflated view's parent is the sheet container the dialog wrapped it in.
        // BottomSheetBehavior is attached to that container, so this must come after
        // setContentView.
        behavior = BottomSheetBehavior.from(contentView.parent as View)
        behavior.addBottomSheetCallback(object : BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Both a downward swipe and the close button end in STATE_HIDDEN, so this is the
                // single place where the fragment dismisses itself.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    dismiss()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit
        })
        // The overridden adjustPeekHeight reads nestedScrollView, so the lookups above must come
        // first or the lateinit access would throw.
        adjustPeekHeight(requireContext(), behavior)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED

        updateText()
        makeQuestion()
    }

    override fun adjustPeekHeight(context: Context, behavior: BottomSheetBehavior<View>) {
        super.adjustPeekHeight(context, behavior)
        // Keeps the scroll area at least as tall as the collapsed sheet, so the sheet does not
        // shrink below its peek height.
        nestedScrollView.minimumHeight = behavior.peekHeight
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            productKey = savedInstanceState.getString("productKey")
        }
    }

    override fun getDefaultViewModelCreationExtras(): CreationExtras =
        CreationExtras.Empty

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The peek height depends on the configuration, so a rotation recomputes it and the scroll
        // area's minimum height.
        adjustPeekHeight(requireContext(), behavior)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("productKey", productKey)
    }

    override fun onStart() {
        super.onStart()
        // Each registration is paired with a removal in onStop, so updateText only runs while the
        // fragment is started.
        NotificationCenter.instance.add(NotificationCenter.Name.StringsUpdated, updateHandler)
        NotificationCenter.instance.add(NotificationCenter.Name.SeasonsUpdated, updateHandler)
        NotificationCenter.instance.add(NotificationCenter.Name.VideosUpdated, updateHandler)
        NotificationCenter.instance.add(NotificationCenter.Name.DownloadsUpdated, updateHandler)
    }

    override fun onStop() {
        super.onStop()
        NotificationCenter.instance.remove(NotificationCenter.Name.StringsUpdated, updateHandler)
        NotificationCenter.instance.remove(NotificationCenter.Name.SeasonsUpdated, updateHandler)
        NotificationCenter.instance.remove(NotificationCenter.Name.VideosUpdated, updateHandler)
        NotificationCenter.instance.remove(NotificationCenter.Name.DownloadsUpdated, updateHandler)
    }

    @SuppressLint("SetTextI18n")
    fun updateText() {
        TextBinder.bindText(I18N, "parent_notice", parentNotice)
        TextBinder.bindText(I18N, "parent_desc", parentDesc)
        TextBinder.bindText(I18N, "seasons_contained", seasonDesc)
        TextBinder.bindText(I18N, "duplicated_seasons_warning", warningText)

        // If the key is null or Shop has no product for it, the title, season list and button keep
        // their previous text and click handler.
        productKey?.let { key ->
            Shop.instance.get(key)?.let { product ->
                productTitle.text = product.title

                // Set when any listed season already passes Purchased.checkPass, which decides
                // whether the duplicate warning is shown.
                var duplicatedSeasons = false
                // Each season becomes one bullet line. For example, season key "s1" looks up
                // "s1_title", and if that season is already owned, the line ends with the
                // translated "purchased" mark.
                seasonList.text = product.seasons.map {  seasonKey ->
                    val title = I18N.strings["${seasonKey}_title"]
                    if (Purchased.checkPass(seasonKey)) {
                        duplicatedSeasons = true
                        "• $title - ${I18N.strings["purchased"]} ✓"
                    } else {
                        "• $title"
                    }
                }.joinToString("\n")

                if (duplicatedSeasons) {
                    warningText.visibility = View.VISIBLE
                } else {
                    warningText.visibility = View.GONE
                }

                // The price comes from the one-time offer of the product's billing data, joined to
                // the translated "purchase" label.
                purchaseButton.text = "${I18N.strings["purchase"]}- ${product.productData?.oneTimePurchaseOfferDetails?.formattedPrice}"
                purchaseButton.setOnClickListener { purchaseProduct(product, it) }
            }
        }
        purchaseButton.isEnabled = false
    }

    fun purchaseProduct(product: ShopProduct, view: View) {
        // The sheet closes first, and then BillingManager receives the host activity and the
        // product's key.
        dismiss()
        BillingManager.instance.purchase(requireActivity(), product.productKey)
    }

    @SuppressLint("SetTextI18n")
    private fun makeQuestion() {
        // op1 is drawn from 0..2 and op2 from 0..3, so the correct answer is always between 0 and
        // 6.
        op1 = Random.nextInt(3)
        op2 = Random.nextInt(4)
        pgQuiz.text = "$op1 x $op2 ="
        // Clears the previous answer so a new question never shows a stale number.
        pgAnswer.text = null
        pgAnswer.hint =  "??"
        // Setting the listener again on each call replaces the previous one rather than stacking
        // handlers.
        pgAnswer.setOnEditorActionListener { view, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                // Example: op1 2 and op2 3 give 6. Typing "6" enables the button, while "5", an
                // empty field or "abc" (which fails to parse and becomes null) draws a new
                // question.
                val correct = op1 * op2
                val actual =
                    try {
                        Integer.parseInt(view.text.toString())
                    } catch (e: Exception) {
                        null
                    }
                if (actual != null && correct == actual) {
                    Log.d(TAG, "Correct")
                    purchaseButton.isEnabled = true
                } else {
                    Log.d(TAG, "Incorrect")
                    // A wrong answer draws fresh operands, so the same question cannot simply be
                    // retried.
                    makeQuestion()
                    purchaseButton.isEnabled = false
                }
                pgAnswer.clearFocus()
                hideKeyboard(requireActivity(), view)
                // Returning true consumes the action, so the keyboard's default handling of Done
                // or Enter does not run.
                return@setOnEditorActionListener true
            }
            false
        }
    }

    private fun hideKeyboard(activity: Activity, view: View) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the view's application window token with no flags to close the soft keyboard after
        // an answer is submitted.
        imm.hideSoftInputFromWindow(view.applicationWindowToken, 0)
    }

    companion object {
        private const val TAG = "ParentalGateFragment"

        // The answer field's editor action listener of makeQuestion.
        @JvmStatic
        fun onAnswerSubmitted(fragment: ParentalGateFragment, textView: TextView, actionId: Int, event: KeyEvent?): Boolean {
            // Repeats the makeQuestion listener logic for a given fragment. with gives it access
            // to the fragment's private op1, op2, views and makeQuestion.
            with(fragment) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                    val actual = try {
                        Integer.parseInt(textView.text.toString())
                    } catch (e: Exception) {
                        null
                    }
                    if (actual != null && op1 * op2 == actual) {
                        Log.d(TAG, "Correct")
                        purchaseButton.isEnabled = true
                    } else {
                        Log.d(TAG, "Incorrect")
                        makeQuestion()
                        purchaseButton.isEnabled = false
                    }
                    pgAnswer.clearFocus()
                    hideKeyboard(requireActivity(), textView)
                    return true
                }
            }
            return false
        }

        // The title bar's click listener of setupDialog.
        @JvmStatic
        fun scrollToTop(fragment: ParentalGateFragment, view: View) = with(fragment.nestedScrollView) {
            // Scrolls by the negated current offsets; for example, scrollY 400 gives
            // smoothScrollBy(0, -400), which lands at the top.
            smoothScrollBy(0 - scrollX, 0 - scrollY)
        }

        // The close button's click listener of setupDialog.
        @JvmStatic
        fun hideSheet(fragment: ParentalGateFragment, view: View) {
            // Goes through the same hidden state as the close button, so the sheet callback
            // performs the dismiss.
            fragment.behavior.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }
}
