/*
 * Success half of a consent info request, paired with ConsentFailureListener; onDone is handed to
 * the form's dismiss listener. clientSupplier is accepted but not stored.
 */
package unnamed

import android.app.Activity
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform

/** After the consent info update, shows the form if UMP requires one. */
class ConsentCallback(
    val activity: Activity,
    val onDone: (Boolean) -> Unit,
    clientSupplier: Any?
) : ConsentInformation.OnConsentInfoUpdateSuccessListener {
    override fun onConsentInfoUpdateSuccess() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, ConsentFormDismissListener(onDone))
    }
}
