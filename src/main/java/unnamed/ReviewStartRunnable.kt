/*
 * Requests the review flow from Play and attaches callback to receive the answer. An exception
 * thrown while requesting fails source directly.
 */
package unnamed

import com.google.android.gms.tasks.TaskCompletionSource

class ReviewStartRunnable(
    val client: ReviewServiceClient,
    val source: TaskCompletionSource<Any?>,
    result: TaskCompletionSource<Any?>,
    val callback: ReviewCallback
) : Runnable {
    override fun run() {
        try {
            client.play.requestReviewFlow().addOnCompleteListener(callback)
        } catch (e: Exception) {
            source.trySetException(e)
        }
    }
}
