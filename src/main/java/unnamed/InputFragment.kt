/*
 * Contract for fragments that expose a text input and react when it is cleared.
 */
package unnamed

import android.widget.EditText

interface InputFragment {
    val inputEditText: EditText?

    fun onInputCleared()
}
