/*
 * Stores a successful result as the helper's reviewInfo for a later review launch. On failure it
 * only logs, and reviewInfo keeps its previous value.
 */
package unnamed

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo

/** Kind 3: keeps the requested review info on the helper, or logs why there is none. */
class ReviewCompleteListener(val helper: ReviewHelper, val kind: Int) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        if (task.isSuccessful) {
            // The nullable cast lets a null result clear reviewInfo.
            helper.reviewInfo = task.result as ReviewInfo?
        } else {
            DebugLog.log("requestReviewFlow failed: ${task.exception?.message}")
        }
    }
}
