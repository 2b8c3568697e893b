/*
 * Posts finishReload on the main looper when the view is created, after timeOutInMillis (3000 ms
 * by default). onDestroyView removes the post, so it cannot fire once the screen is gone.
 * finishReload shows an interstitial when waitForTimeout is set, clears MainActivity's
 * reloadPending flag, then opens Home or reopens the last screen.
 */
package unnamed

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.all.social.video.downloader.R
import com.video.downloader.activity.MainActivity

/** Shown after an idle timeout; waits, shows the interstitial if one was ready, then returns. */
class ReloadFragment : Fragment() {
    private val handler = Handler(Looper.getMainLooper())
    private val finish = Runnable { finishReload() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        PreferenceStore.trackScreen("ReloadScreenView")
        // A fragment with no arguments also waits 3000 ms.
        handler.postDelayed(finish, arguments?.getLong("timeOutInMillis", 3000L) ?: 3000L)
        return inflater.inflate(R.layout.fragment_reload, container, false)
    }

    override fun onDestroyView() {
        handler.removeCallbacks(finish)
        super.onDestroyView()
    }

    fun finishReload() {
        // When the fragment is not attached to MainActivity, nothing happens and reloadPending
        // stays set.
        val main = activity as? MainActivity ?: return
        val args = arguments
        if (args?.getBoolean("waitForTimeout") == true) {
            InterstitialAds.showInterstitial(main, "reload_app")
        }
        main.reloadPending.set(false)
        // Home is also the fallback when no earlier screen tag was recorded.
        if (args?.getBoolean("navigateHomeAfter") == true || main.lastFragmentTag == null) {
            main.openHome("")
        } else {
            BackPressedCallback.reopen(main, main.lastFragmentTag)
        }
    }
}
