/*
 * A deferred step that runs when its owner calls execute.
 */
package unnamed

interface PendingAction {
    fun execute()
}
