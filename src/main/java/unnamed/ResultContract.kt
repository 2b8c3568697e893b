/*
 * Passes the caller's intent through unchanged and wraps the returned code and data in an
 * ActivityResult, as a plain start-for-result contract does.
 */
package unnamed

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract

/** Launches the given intent and hands back its result; kind tells Home's two launchers apart. */
class ResultContract(val kind: Int) : ActivityResultContract<Intent, ActivityResult>() {
    override fun createIntent(context: Context, input: Intent) = input

    override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)
}
