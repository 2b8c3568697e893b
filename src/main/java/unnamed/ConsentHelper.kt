/*
 * Logs the result; canRequestAds throws if ConsentHolder.consentInformation has not been assigned
 * yet.
 */
package unnamed

/** Kind 1: receives whether the consent step on MainActivity ended without error. */
class ConsentHelper(val kind: Int) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        DebugLog.log("UMPUtils consent finished ok=$ok canRequestAds=${ConsentHolder.canRequestAds()}")
    }
}
