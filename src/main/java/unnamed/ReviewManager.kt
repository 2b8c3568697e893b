/*
 * Creates the Play review client only when the Play Store package is installed, so callers must
 * handle a null serviceClient. Its logger is shared by the review callbacks.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageManager
import com.google.android.play.core.review.ReviewManagerFactory

/** Requests review info from the served Play review library; without the Play Store there is no client. */
class ReviewManager(context: Context) {
    val packageName: String = context.packageName
    val serviceClient: ReviewServiceClient? = try {
        // Used only for its exception. getPackageInfo throws NameNotFoundException when the
        // package is absent, and the returned info is discarded.
        context.packageManager.getPackageInfo("com.android.vending", 0)
        ReviewServiceClient(ReviewManagerFactory.create(context))
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    companion object {
        val logger = PlayCoreLogger("ReviewService")
    }
}
