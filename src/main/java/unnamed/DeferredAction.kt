/*
 * Runs one of several tasks chosen by the integer kind fixed at construction, so one Invokable
 * type can serve as different Context-bound callbacks. Kinds 0 and 1 return Unit. Kind 2 and every
 * other value return the result of the matching companion call.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.google.firebase.sessions.FirebaseSessionsComponent

class DeferredAction(
    val context: Context,
    val kind: Int,
) : Invokable {
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                DebugLog.log("AdsManager init done")
                AdsController.isAdsInitialized.set(true)
                // The manager starts only when getAdBlockReason reports no reason (null) for the
                // open-app check and the manager is not already ready. This means repeated init
                // callbacks do not restart it.
                if (AdsController.getAdBlockReason(false, AdsController::isAdsOpenAppEnable) == null &&
                    !AdsController.manager.isReady()
                ) {
                    AdsController.manager.start(context)
                }
                AdsController.onInitialized?.invoke()
                return Unit
            }

            1 -> {
                // Opens the publisher page in the Play Store app, or in the web store if that fails.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExampleStudio"))
                    intent.setPackage("com.android.vending")
                    IntentLauncher.openIntent(context, intent)
                } catch (t: Throwable) {
                    IntentLauncher.openIntent(
                        context,
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/search?q=pub:ExampleStudio"),
                        ),
                    )
                }
                return Unit
            }

            2 -> return FirebaseSessionsComponent.MainModule.Companion.b(context)
            else -> return FirebaseSessionsComponent.MainModule.Companion.d(context)
        }
    }
}
