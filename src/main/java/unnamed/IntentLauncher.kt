/*
 * Starts an intent from any context, adding FLAG_ACTIVITY_NEW_TASK when the context is not an
 * Activity, as Android requires there.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent

object IntentLauncher {
    fun openIntent(context: Context, intent: Intent) {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
