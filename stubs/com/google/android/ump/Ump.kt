// Stand-in for Google's User Messaging Platform (com.google.android.ump): no network; consent is not required,
// so an info update ends with status NOT_REQUIRED and the form is never shown.
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError(val errorCode: Int, val message: String)

interface ConsentForm {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(formError: FormError?)
    }
}

interface ConsentInformation {
    val consentStatus: Int
    fun canRequestAds(): Boolean
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener
    )

    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
    }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(formError: FormError)
    }
}

class ConsentDebugSettings private constructor() {
    object DebugGeography {
        const val DEBUG_GEOGRAPHY_EEA = 1
    }

    class Builder(context: Context) {
        /**
         * The geography is ignored here, whereas the real builder uses it to treat the test device
         * as being in the EEA.
         */
        fun setDebugGeography(geography: Int) = this
        fun addTestDeviceHashedId(id: String) = this
        fun build() = ConsentDebugSettings()
    }
}

class ConsentRequestParameters private constructor() {
    class Builder {
        fun setConsentDebugSettings(settings: ConsentDebugSettings) = this
        fun build() = ConsentRequestParameters()
    }
}

object UserMessagingPlatform {
    /** The status is kept in the app's preferences, as the real SDK keeps it across starts. */
    private class Information(context: Context) : ConsentInformation {
        private val prefs = context.applicationContext.getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE)

        override val consentStatus: Int
            get() = prefs.getInt("status", ConsentInformation.ConsentStatus.UNKNOWN)

        override fun canRequestAds() = consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED

        override fun requestConsentInfoUpdate(
            activity: Activity,
            params: ConsentRequestParameters,
            onSuccess: ConsentInformation.OnConsentInfoUpdateSuccessListener,
            onFailure: ConsentInformation.OnConsentInfoUpdateFailureListener
        ) {
            prefs.edit().putInt("status", ConsentInformation.ConsentStatus.NOT_REQUIRED).apply()
            // Success is reported synchronously on the calling thread; the real SDK answers later,
            // after a network request, and may call onFailure.
            onSuccess.onConsentInfoUpdateSuccess()
        }
    }

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = Information(context)

    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) =
        listener.onConsentFormDismissed(null)
}
