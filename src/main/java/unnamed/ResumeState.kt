/*
 * An immutable record of a continuation's resume result, with an optional cancel handler,
 * cancellation callback, idempotent token and cancel cause. toString labels it
 * CompletedContinuation.
 */
package unnamed

data class ResumeState(
    val result: Any?,
    val cancelHandler: CancelHandler? = null,
    val onCancellation: ((Throwable) -> Unit)? = null,
    val idempotentResume: Any? = null,
    val cancelCause: Throwable? = null
) {
    override fun toString(): String {
        return "CompletedContinuation(result=$result, cancelHandler=$cancelHandler, onCancellation=$onCancellation" +
            ", idempotentResume=$idempotentResume, cancelCause=$cancelCause)"
    }
}
