/*
 * Routes View clicks to one of many screen handlers chosen by an integer action code, so one
 * listener class serves many screens. The constructor pairs an untyped target with the code.
 * onClick casts the target to the type that code expects and runs that screen's step, so a target
 * of the wrong type throws ClassCastException only when the view is clicked. Codes 0 through 12
 * are matched explicitly, and any other value falls to the last branch.
 */
package unnamed

import androidx.lifecycle.lifecycleScope
import android.text.method.PasswordTransformationMethod
import android.view.View

import androidx.fragment.app.DialogFragment

import com.all.social.video.downloader.R
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.video.downloader.activity.MainActivity
import com.video.downloader.player.PlayerActivity

/**
 * The target must be an instance of the type that the chosen action casts to, and the action stays
 * fixed for the listener's lifetime.
 */
class ClickDispatcher(val target: Any, val action: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> (target as InputFragment).let { fragment ->
                fragment.inputEditText?.let { editText ->
                    editText.text?.clear()
                    // The callback runs only when the fragment's edit text exists, and it runs
                    // after the text is already empty.
                    fragment.onInputCleared()
                }
                Unit
            }
            1 -> (target as FileInfoFragment).let { fragment ->
                val existingDialog = fragment.parentFragmentManager.findFragmentByTag("DialogRename")
                if (existingDialog is DialogFragment) {
                    existingDialog.dismiss()
                }
                val itemToRename = fragment.itemLiveData.value
                // No dialog opens while the live data holds no item.
                if (itemToRename != null) {
                    val renameDialog = RenameDialog(itemToRename)
                    renameDialog.show(fragment.parentFragmentManager, "DialogRename")
                    // The rename callback is attached after show(); it is a ValueUpdateAction with
                    // code 5 bound to the same fragment.
                    renameDialog.onRenamed = ValueUpdateAction(fragment, 5)
                }
            }
            2 -> (target as RefreshableFragment).let { fragment ->
                if (fragment.loadJob == null || !fragment.loadJob?.isActive!!) {
                    // The returned job is stored so that the check above sees it on the next
                    // click.
                    fragment.loadJob = CoroutineLauncher.launch(
                        fragment.lifecycleScope,
                        null,
                        LoadCoroutine(fragment, null),
                        3
                    )
                }
            }
            3 -> (target as ContentFragment).let { fragment ->
                fragment.onActionClick()
                Unit
            }
            4 -> (target as PendingAction).let { fragment ->
                fragment.execute()
                Unit
            }
            5 -> with(target as MaxNativeAd) {
                MaxNativeAdView.b(this, view)
            }
            6 -> (target as PasswordFragment).let { fragment: PasswordFragment ->
                fragment.passwordEditText?.let { editText ->
                    val selection = editText.selectionEnd
                    // isVisible holds true while the text is masked. A masked field then gets a
                    // null transformation (plain text), and a plain field gets masked again.
                    val isVisible = editText.transformationMethod is PasswordTransformationMethod
                    editText.transformationMethod = if (isVisible) null else PasswordTransformationMethod.getInstance()
                    if (selection >= 0) editText.setSelection(selection)
                    fragment.updatePasswordToggle()
                }
                Unit
            }

            7 -> (target as LimitedPaywallFragment).let { fragment ->
                val buyProSource = SubscriptionPlan.MONTHLY_LIMITED

                (fragment.activity as? MainActivity)?.let { it: MainActivity ->
                    PurchaseManager.startPurchase(it, AttributionGuard.current?.source, buyProSource)
                }
            }

            8 -> (target as Callback).invoke()

            9 -> (target as PlayerActivity).let { activity ->
                activity.playerView?.hideController()
                activity.playerView?.setUseController(false)
                activity.findCachedViewById(R.id.playExtControlView)?.visibility = View.GONE
                activity.findCachedViewById(R.id.playSpeedControlView)?.visibility = View.VISIBLE
            }
            10 -> (target as LanguageSelectFragment).let { fragment ->
                if ((fragment.binding.languageList.adapter as LanguageAdapter).selectedLanguage.isNotEmpty()) {
                    val activity = fragment.requireActivity() as MainActivity

                    activity.setAppLocale(
                        (fragment.binding.languageList.adapter as LanguageAdapter).selectedLanguage
                    )

                    // Missing arguments and a missing key both count as a first open.
                    val isFirstOpen =
                        if (fragment.arguments != null) fragment.requireArguments()
                            .getBoolean("isFirstOpen", true)
                        else true

                    if (isFirstOpen) {

                        PreferenceStore.logEvent(null, "exit_language_screen")

                        // A remote flag decides between showing the tutorial and going straight to
                        // handleDownloadUrl; both paths read the same interstitial flag.
                        if (RemoteConfig.getBoolean("show_tut_at_first_open")) {

                            val showInterstitialOnTutorialFinish = RemoteConfig.getBoolean(
                                "show_inters_after_language"
                            )

                            // When an interstitial is available, 10_000L is passed as the
                            // tutorial's second argument; otherwise that argument keeps its
                            // default.
                            if (AdsController.isInterstitialAvailable()) {
                                activity.openTutorial(true, 10_000L, showInterstitialOnTutorialFinish)
                            }
                            else {
                                activity.openTutorial(true, openHomeOnSkip = showInterstitialOnTutorialFinish)
                            }

                        }
                        else {
                            // Without the tutorial, an empty URL is handed on together with the
                            // interstitial flag.
                            activity.handleDownloadUrl("", RemoteConfig.getBoolean(
                                    "show_inters_after_language"
                                )
                            )
                        }
                    }
                    else {
                        // If this is not a first open, the settings screen is committed under the
                        // tag FragmentSettings, with true as the third argument.
                        activity.commitFragment(
                            SettingsFragment(),
                            "FragmentSettings",
                            true
                        )
                    }
                }
                Unit
            }
            11 -> (target as com.applovin.impl.j1).let { internalAd ->
                com.applovin.impl.j1.a(internalAd, view)
                Unit
            }
            12 -> (target as com.applovin.impl.r1).let { internalAd ->
                com.applovin.impl.r1.e(internalAd, view)
                Unit
            }

            else -> (target as com.applovin.impl.z0).let { internalAd ->
                com.applovin.impl.z0.g(internalAd, view)
                Unit
            }
        }
    }
}
