/*
 * Handles the result of a consent form once it is dismissed, and reports to the caller through a
 * Boolean callback. A form error is logged and reported as false. Otherwise the listener refreshes
 * the shared consent state in ConsentHolder and records canRequestAds when it is allowed. It then
 * logs a summary of the stored TC data and records the user's consent choice as an event and a
 * property before reporting true.
 */
package unnamed

import android.content.SharedPreferences

import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError

class ConsentFormDismissListener(
    private val callback: (Boolean) -> Unit
) : ConsentForm.OnConsentFormDismissedListener {

    override fun onConsentFormDismissed(formError: FormError?) {
        // On a form error the callback gets false, and the consent state, stored flag and
        // analytics are all left untouched.
        if (formError != null) {
            DebugLog.log(
                String.format(
                    "%s: %s",
                    formError.errorCode,
                    formError.message
                )
            )
            callback.invoke(false)
            return
        }
        // The consent state is refreshed before canRequestAds is read, so the check sees the state
        // after the user's choice.
        ConsentHolder.refreshConsentState()
        val consentInfo: ConsentInformation = ConsentHolder.consentInformation
        if (consentInfo.canRequestAds()) {
            // The flag is only ever written as true here and is never cleared on this path.
            ConsentHolder.preferences?.edit()?.putBoolean("canRequestAds", true)?.apply()
            DebugLog.log("UMPUtils show consent form canRequestAds${ConsentHolder.statusText()}")
            ConsentHolder.notifyCanRequestAds()
        }

        // Get TC data
        val hasApplyGDPR = ConsentHolder.consentSettings?.let {
            (it.target as SharedPreferences).getInt(
                "IABTCF_gdprApplies", 0
            ) == 1
        }
        val hasConsentUser = ConsentHolder.consentSettings?.hasConsent()

        // This is null when there are no consent settings. Otherwise it needs purposes 1, 3 and 4
        // plus vendor consent, and then consent or legitimate interest for purposes 2, 7, 9 and
        // 10.
        val adsAllowed = ConsentHolder.consentSettings?.let { sdk ->
            val can = sdk.readConsentData()
                .let { canReq ->
                    val vendorConsent = canReq.vendorConsent
                    val enabledBy = canReq.purposeConsents
                    val hasGoogle = vendorConsent
                    val purposes = intArrayOf(1, 3, 4).all { p ->
                        ConsentSettings.hasPurposeConsent(p, enabledBy)
                    }
                    val essentialsGranted = purposes && hasGoogle
                    val vendors = intArrayOf(2, 7, 9, 10)
                    essentialsGranted && ConsentSettings.hasConsentOrInterest(
                        vendors, enabledBy, canReq.purposeInterests, vendorConsent, canReq.vendorInterest
                    )
                }
            can
        }

        // The three values are only logged and do not change the callback result.
        DebugLog.log(
            "AdmobConsentHelpers Get Info " + hasApplyGDPR + " , " + hasConsentUser + " , " + adsAllowed
        )

        // When there are no consent settings, no event or property is recorded, but the callback
        // still receives true.
        ConsentHolder.consentSettings?.let { settings ->
            if (settings.hasConsent()) {
                PreferenceStore.logEvent(null, "cmp_user_consent")
                PreferenceStore.setProperty("consent_status", "consent")
            } else {
                PreferenceStore.logEvent(null, "cmp_user_do_not_consent")
                PreferenceStore.setProperty("consent_status", "do_not_consent")
            }
        }

        callback.invoke(true)
    }

}
