/*
 * Reacts to HomeViewModel's liveData on Home. While a link resolves, it shows progress and
 * disables the download button. Once the link resolves, it clears the value and either opens the
 * quality sheet with the found formats or shows a toast that none were found. Values arriving
 * while the view is gone are ignored.
 */
package unnamed

import android.view.View
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.all.social.video.downloader.R

class HomeObserver(val fragment: HomeFragment, val kind: Int) : ActivityListener {
    override fun accept(value: Any?) {
        if (kind != 0 || fragment.view == null) return
        fragment.binding.progressBar.visibility = if (value == true) View.VISIBLE else View.GONE
        fragment.binding.downloadFab.isEnabled = value != true
        if (value == null || value == true) return
        // Resetting to null, which this method ignores, makes each result open the sheet once.
        ViewModelProvider(fragment).get(HomeViewModel::class.java).liveData.value = null
        // A false value (failed resolve) has no formats and so ends in the no-media toast.
        val formats = (value as? ParseResult)?.formats ?: emptyList()
        if (formats.isEmpty()) {
            Toast.makeText(fragment.requireContext(), R.string.ui_no_media, Toast.LENGTH_SHORT).show()
            return
        }
        QualitySheetFragment(formats, false).show(fragment.parentFragmentManager, "BottomSheetDownload")
    }
}
