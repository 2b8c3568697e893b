/*
 * Wraps a pending action so it can be posted, and runs the action only while the Home fragment
 * still has a view.
 */
package unnamed

/** Runs on the UI thread after the premium or ads state changed: refreshes the action (Home's list). */
class PremiumStateUpdate(val home: HomeFragment, val premium: Boolean, val action: PendingAction) : Runnable {
    override fun run() {
        // A fragment whose view is gone has no list to refresh, so the action is skipped.
        if (home.view != null) action.execute()
    }
}
