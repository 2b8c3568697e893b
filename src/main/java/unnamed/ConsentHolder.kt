/*
 * Global consent state: requestConsentInfo asks UMP for fresh info on the ads manager's current
 * activity, and ConsentListener handles the answer. On success it rebuilds consentSettings from
 * the default preferences, calls onCanRequestAds when UMP allows ads, and always calls
 * onConsentFinished; on failure only onConsentFinished runs. consentInformation and
 * requestParameters must be assigned before any of this runs.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError

/** UMP consent state; ads are initialized (onCanRequestAds) only once UMP allows ad requests. */
object ConsentHolder {
    /**
     * lateinit: canRequestAds and statusText throw until this is assigned, while isAdsAllowed
     * checks first and returns false.
     */
    lateinit var consentInformation: ConsentInformation
    lateinit var requestParameters: ConsentRequestParameters
    var preferences: SharedPreferences? = null
    /**
     * Both hooks default to doing nothing, so a request made before they are set still completes
     * without effect.
     */
    var onConsentFinished: () -> Unit = {}
    var onCanRequestAds: () -> Unit = {}
    var listener: ConsentListener? = null

    /** The IAB TCF consent strings the consent form stores in the default preferences. */
    var consentSettings: ConsentSettings? = null

    fun canRequestAds() = consentInformation.canRequestAds()

    fun isAdsAllowed() = ::consentInformation.isInitialized && canRequestAds()

    fun statusText() = " status: ${consentInformation.consentStatus}"

    fun notifyCanRequestAds() = onCanRequestAds()

    /** Refreshes the consent info on the current activity, if there is one yet. */
    fun requestConsentInfo() {
        val activity = AdsController.manager.currentActivity ?: return
        // One object serves as both the success and the failure listener; if none is stored, a new
        // one is made on the application context.
        val callback = listener ?: ConsentListener(activity.applicationContext)
        consentInformation.requestConsentInfoUpdate(activity, requestParameters, callback, callback)
    }

    fun refreshConsentState() {
        // Prefers the listener's context and falls back to the ads manager's.
        val context = listener?.context ?: AdsController.manager.context
        consentSettings = ConsentSettings(PreferenceManager.getDefaultSharedPreferences(context), 0)
    }
}

/** Result of a consent info refresh: ads start when UMP allows them. */
class ConsentListener(val context: Context) :
    ConsentInformation.OnConsentInfoUpdateSuccessListener, ConsentInformation.OnConsentInfoUpdateFailureListener {
    override fun onConsentInfoUpdateSuccess() {
        ConsentHolder.refreshConsentState()
        if (ConsentHolder.canRequestAds()) ConsentHolder.notifyCanRequestAds()
        ConsentHolder.onConsentFinished()
    }

    override fun onConsentInfoUpdateFailure(formError: FormError) {
        DebugLog.log("UMPUtils consent info failed ${formError.errorCode}: ${formError.message}")
        ConsentHolder.onConsentFinished()
    }
}

class ConsentData(
    val vendorConsent: Boolean,
    val purposeConsents: String,
    val purposeInterests: String,
    val vendorInterest: Boolean
)
