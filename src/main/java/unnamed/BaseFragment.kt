/*
 * Base for fragments that must expose the ViewGroup holding their content.
 */
package unnamed

import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {
    abstract fun getContainerView(): ViewGroup
}
