/*
 * Marker result whose string form is Failed; subclasses may extend it.
 */
package unnamed

/** A channel result that holds no value. */
open class FailedState {
    override fun toString(): String = "Failed"
}
