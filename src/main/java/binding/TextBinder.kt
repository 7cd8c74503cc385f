package binding

import android.widget.TextView
import com.pelmerel.roilab.assets.I18N

/**
 * Sets a view's text from the string table; a key missing from the table shows the key itself.
 */
object TextBinder {
    @JvmStatic
    fun bindText(i18n: I18N.Companion, key: String, view: TextView) {
        view.text = i18n.strings[key]
    }
}
