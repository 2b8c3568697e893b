/*
 * Holds the language picker's list, hint and done button; each lookup uses !!, so a missing id
 * throws NullPointerException when the binding is built. inflate passes parent and attach through
 * unchanged.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.all.social.video.downloader.R

class FragmentLanguageSelectBinding(val root: View) {
    val languageList: RecyclerView = root.findViewById<RecyclerView>(R.id.languageList)!!
    val hintView: View = root.findViewById<View>(R.id.hintView)!!
    val doneButton: Button = root.findViewById<Button>(R.id.doneButton)!!

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentLanguageSelectBinding(inflater.inflate(R.layout.fragment_language_select, parent, attach))
    }
}
