/*
 * Refreshes the Home fragment's list through HomeFragmentAction on every LiveData change.
 */
package unnamed

import androidx.lifecycle.Observer

class ResumeObserver(val fragment: HomeFragment, val kind: Int) : Observer<Any> {
    override fun onChanged(value: Any) {
        HomeFragmentAction.refreshList(fragment)
    }
}
