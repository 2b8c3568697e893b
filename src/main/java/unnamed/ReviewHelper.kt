/*
 * Bundles the review manager with the review info requested in advance, which
 * ReviewCompleteListener fills once Play answers.
 */
package unnamed

import android.content.Context
import com.google.android.play.core.review.ReviewInfo

/** Holds the review manager and the review info fetched in advance; [conditions] are the counts that allow asking. */
class ReviewHelper(context: Context, val conditions: Map<String, Int>) {
    var reviewInfo: ReviewInfo? = null
    val reviewManager: ReviewFlowWrapper? = ReviewFlowWrapper(ReviewManager(context))
}
