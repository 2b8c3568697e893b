/*
 * A DismissListener that carries the activity it belongs to.
 */
package unnamed

import android.app.Activity

class ActivityDismissListener(val owner: Activity) : DismissListener
