/*
 * The completion listener that ReviewStartRunnable attaches to the review-info request. It logs
 * the package name, then completes result with the ReviewInfo on success or fails source with the
 * error.
 */
package unnamed

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.play.core.review.ReviewInfo

/** Passes the library's review-info result on to [result]; failures go to [source]. */
class ReviewCallback(
    val manager: ReviewManager,
    val source: TaskCompletionSource<Any?>,
    val result: TaskCompletionSource<Any?>
) : OnCompleteListener<ReviewInfo> {
    override fun onComplete(task: Task<ReviewInfo>) {
        ReviewManager.logger.info("onGetLaunchReviewFlowInfo (%s)", manager.packageName)
        // The trySet calls ignore a source that is already completed, so a late or repeated call
        // does not throw.
        if (task.isSuccessful) result.trySetResult(task.result) else source.trySetException(task.exception ?: Exception("review"))
    }
}
