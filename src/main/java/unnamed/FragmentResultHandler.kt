/*
 * Pastes into HomeFragment, passing true, only when the launched activity returns RESULT_OK; other
 * results do nothing.
 */
package unnamed

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

class FragmentResultHandler(val fragment: HomeFragment, val kind: Int) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            fragment.pasteFromClipboard(true)
        }
    }
}
