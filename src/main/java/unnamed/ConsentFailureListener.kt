/*
 * When the consent info update fails, logs the error code and message, then reports false to
 * onDone.
 */
package unnamed

import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError

class ConsentFailureListener(val onDone: (Boolean) -> Unit) : ConsentInformation.OnConsentInfoUpdateFailureListener {
    override fun onConsentInfoUpdateFailure(formError: FormError) {
        DebugLog.log("${formError.errorCode}: ${formError.message}")
        onDone(false)
    }
}
