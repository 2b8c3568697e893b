/*
 * Result callback for an activity launched from HomeFragment. On RESULT_OK it asks
 * HomeFragmentAction to refresh that fragment's list. Any other result code, including a cancel,
 * does nothing.
 */
package unnamed

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

class ActivityResultHandler(val kind: Int, val queue: DownloadQueue, val fragment: HomeFragment) :
    ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            HomeFragmentAction.refreshList(fragment)
        }
    }
}
