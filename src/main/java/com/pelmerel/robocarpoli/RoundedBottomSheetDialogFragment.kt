package com.pelmerel.robocarpoli

import android.content.Context
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Base of the app's bottom sheets. The rounded corners come from the theme's
 * bottomSheetDialogTheme.
 */
open class RoundedBottomSheetDialogFragment : BottomSheetDialogFragment() {
    /**
     * Peeks the sheet at the height of the current screen; subclasses call it again when the
     * configuration changes.
     */
    open fun adjustPeekHeight(context: Context, behavior: BottomSheetBehavior<View>) {
        behavior.peekHeight = context.resources.displayMetrics.heightPixels
    }
}
