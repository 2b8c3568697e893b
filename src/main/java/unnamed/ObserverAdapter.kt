/*
 * Passes every LiveData value on to action without its type; kind is only stored.
 */
package unnamed

import androidx.lifecycle.Observer

class ObserverAdapter<T>(val kind: Int, val action: (Any?) -> Unit) : Observer<T> {
    override fun onChanged(value: T) {
        action(value)
    }
}
