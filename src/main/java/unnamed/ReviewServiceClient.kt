/*
 * Pairs the library's ReviewManager with a main-looper Handler on which review work can be posted.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import com.google.android.play.core.review.ReviewManager

class ReviewServiceClient(val play: ReviewManager) {
    private val handler = Handler(Looper.getMainLooper())

    fun handler(): Handler = handler
}
