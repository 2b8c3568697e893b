/*
 * Lets a one-method lambda act as a LiveData Observer: onChanged forwards each value to accept.
 */
package unnamed

import androidx.lifecycle.Observer

fun interface ActivityListener : Observer<Any?> {
    fun accept(value: Any?)

    override fun onChanged(value: Any?) = accept(value)
}
