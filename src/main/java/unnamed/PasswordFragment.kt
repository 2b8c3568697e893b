/*
 * A contract for screens that have a password field and a visibility toggle to refresh.
 */
package unnamed

import android.widget.EditText

interface PasswordFragment {
    val passwordEditText: EditText?

    fun updatePasswordToggle()
}
