/*
 * Shows a loading screen on first open or a splash screen otherwise, reading both the mode and a
 * timeout from the fragment arguments. It logs which screen was entered and then waits for
 * whichever comes first: the ad callback registered in onCreateView, or a main-thread watchdog
 * that polls every delay ms. Both paths call navigateNext. The navigated flag lets only the first
 * call choose a destination from remote config flags. When the view is destroyed, native ads are
 * requested for the home and download history screens.
 */
package unnamed

import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.all.social.video.downloader.R
import com.video.downloader.activity.MainActivity
import java.util.concurrent.atomic.AtomicBoolean

class SplashFragment : Fragment() {
    lateinit var binding: FragmentLoadingBinding
    @JvmField
    val startTime = android.os.SystemClock.elapsedRealtime()
    @JvmField
    val timedOut = AtomicBoolean(false)
    @JvmField
    val navigated = AtomicBoolean(false)
    /**
     * Watchdog polling interval in milliseconds.
     */
    @JvmField
    val delay = 20
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val isFirstOpen = isFirstOpen()
        if (isFirstOpen) {
            PreferenceStore.trackScreen("FirstLoadingScreenView")
            PreferenceStore.logEvent(null, "enter_loading_screen")
        } else {
            PreferenceStore.trackScreen("SplashScreenView")
            PreferenceStore.logEvent(null, "enter_splash_screen")
        }
        binding = FragmentLoadingBinding.inflate(inflater, container, false)
        // Only the splash path replaces the loading text; the first-open screen keeps the layout's
        // default text.
        if (!isFirstOpen()) {
            binding.loadingText.setText(R.string.loading_progress_text)
        }
        // navigateNext is passed as a callback here, and the navigated flag makes it harmless if
        // the watchdog fires as well.
        AdsController.removeAdListener(viewLifecycleOwner) { navigateNext() }

        // Watchdog: checks every [delay] ms and navigates once the timeout has passed
        val timeoutHandler = android.os.Handler(android.os.Looper.getMainLooper())
        // Missing arguments or a missing key both give 10000 ms. For example, if the view is
        // created 2000 ms after construction, the watchdog navigates roughly 8000 ms later,
        // checking every 20 ms.
        val timeOut = arguments?.getLong("timeOutInMillis", 10000L) ?: 10000L
        timeoutHandler.postDelayed(object : Runnable {
            override fun run() {
                // Returning without reposting ends the polling loop once navigation has happened
                // by either route.
                if (navigated.get()) return
                if (SystemClock.elapsedRealtime() - startTime >= timeOut) {
                    navigateNext()
                } else {
                    timeoutHandler.postDelayed(this, delay.toLong())
                }
            }
        }, delay.toLong())
        return binding.root

    }

    override fun onDestroyView() {
        // Native ads for the two screens that may follow are requested before the view is torn
        // down, each with its entry from nativeScreenConfigs.
        AdsController.loadNativeAdDefault(requireContext(), "home", AdsConstants.nativeScreenConfigs["home"])
        AdsController.loadNativeAdDefault(requireContext(), "download_history", AdsConstants.nativeScreenConfigs[
            "download_history"])
        super.onDestroyView()

    }
    fun navigateNext() {
        if (navigated.get()) return
        navigated.set(true)
        // The flag is already set, so if the fragment is not attached to a MainActivity no later
        // call will navigate.
        val mainActivity = activity as MainActivity? ?: return
        val isFirstOpen = isFirstOpen()
            if(isFirstOpen) {
                PreferenceStore.logEvent(null, "exit_loading_screen")
                // The first-open flags are checked in priority order: language selection, then
                // tutorial, then the download screen.
                if (RemoteConfig.getBoolean("show_select_language_at_first_open")) {
                    val isShowInters: Boolean = RemoteConfig.getBoolean("show_inters_first_open")
                    mainActivity.openLanguageSelect(isShowInters, true)
                } else if (RemoteConfig.getBoolean("show_tut_at_first_open")) {
                    val isShowInters: Boolean = RemoteConfig.getBoolean("show_inters_first_open")
                    val isInterstitialAvailable: Boolean = AdsController.isInterstitialAvailable()
                    // With an interstitial ready, the tutorial gets 10000 ms as its second
                    // argument; otherwise that parameter keeps its default.
                    if (isInterstitialAvailable) {
                        mainActivity.openTutorial(true, 10000L, isShowInters)
                    } else {
                        mainActivity.openTutorial(true, openHomeOnSkip = isShowInters)
                    }
                } else {
                    openDownloadScreen(
                        mainActivity,
                        RemoteConfig.getBoolean("show_inters_first_open"), true
                    )
                }
            }else{
                if(AdsController.isInterstitialAvailable()) {
                    PreferenceStore.logEvent(null, "exit_splash_with_inters")
                }else{
                    PreferenceStore.logEvent(null, "exit_splash_without_inters")
                }
                    openDownloadScreen(
                        mainActivity,
                        RemoteConfig.getBoolean("show_inters_after_loading")
                    )
            }
    }

    fun openDownloadScreen(
        mainActivity: MainActivity,
        isShowInters: Boolean,
        webTutorial:Boolean = false
    ) {
        val downloadUrl = downloadUrl()
        // Only the first-open path passes true, which routes the URL to handleDownloadUrl;
        // otherwise home opens with back-stack use tied to isShowInters.
        if(webTutorial) {
            mainActivity.handleDownloadUrl(
                downloadUrl,
                isShowInters
            )
        }else{
            mainActivity.openHome(
                downloadUrl = downloadUrl,
                addToBackStack = isShowInters
            )
        }
    }

    private fun downloadUrl(): String {
        // If there are no arguments or no downloadUrl key, this returns an empty string.
        val downloadUrl: String = if (arguments != null) requireArguments().getString("downloadUrl", "") else ""
        return downloadUrl
    }

    fun isFirstOpen(): Boolean {
        // Without arguments the fragment acts as a splash screen.
        return if (arguments != null) requireArguments().getBoolean("isFirstOpen") else false
    }

}
