/*
 * A failed state that carries an optional cause. Two instances are equal when their causes are
 * equal, and a null cause hashes to 0.
 */
package unnamed

class ClosedState(
    val cause: Throwable?
) : FailedState() {
    override fun equals(other: Any?): Boolean {
        if (other !is ClosedState) return false
        if (cause != other.cause) return false
        return true
    }

    override fun hashCode(): Int {
        return cause?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "Closed($cause)"
    }
}
