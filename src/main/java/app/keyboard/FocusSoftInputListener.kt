package app.keyboard

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

class FocusSoftInputListener(private val context: Context, private val owner: KeyboardDialog): View.OnFocusChangeListener {

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // Losing focus leaves the keyboard as it is.
        if (hasFocus) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Shows the keyboard for owner.inputField, not v; SHOW_IMPLICIT lets the system
            // decline.
            imm.showSoftInput(owner.inputField, InputMethodManager.SHOW_IMPLICIT)
        }
    }
}
