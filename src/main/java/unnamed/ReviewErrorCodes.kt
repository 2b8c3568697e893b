/*
 * Maps Play review error codes to a readable message and to the code's name for building error
 * text. A code that is not listed gives null from both maps.
 */
package unnamed

import com.google.android.play.core.review.model.ReviewErrorCode

object ReviewErrorCodes {
    val messages = mapOf(
        ReviewErrorCode.PLAY_STORE_NOT_FOUND to "The Play Store app is either not installed or not the official version.",
        ReviewErrorCode.INVALID_REQUEST to "The request is invalid.",
        ReviewErrorCode.INTERNAL_ERROR to "Internal error."
    )
    val anchors = mapOf(
        ReviewErrorCode.PLAY_STORE_NOT_FOUND to "PLAY_STORE_NOT_FOUND",
        ReviewErrorCode.INVALID_REQUEST to "INVALID_REQUEST",
        ReviewErrorCode.INTERNAL_ERROR to "INTERNAL_ERROR"
    )
}
