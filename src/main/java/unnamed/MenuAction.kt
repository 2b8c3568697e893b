/*
 * Base for click handlers: a click runs the subclass's performAction, and sendEmail lets
 * subclasses open a mail app with recipients, subject and body already filled in.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View

abstract class MenuAction : View.OnClickListener {
    abstract fun performAction()

    override fun onClick(v: View?) = performAction()

    fun sendEmail(activity: Activity, subject: String, body: String, to: Array<String>) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, to)
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, body)
        try {
            // Any failure to start the chooser is logged and swallowed, so the click never throws.
            activity.startActivity(Intent.createChooser(intent, null))
        } catch (e: Exception) {
            DebugLog.log(e)
        }
    }
}
