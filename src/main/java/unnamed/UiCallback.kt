/*
 * Dispatches one callback by kind, reacting to premium-state or loaded-ad updates on a fragment,
 * activity or dialog. Each kind casts source and target to the types it expects, so a wrong
 * pairing fails with ClassCastException when accept runs. Premium kinds read
 * PurchaseManager.isPremium to close paywalls, toggle promo or icon views, resume a pending
 * download or run queued AttributionGuard callbacks; kind 4 binds a native ad into the tutorial
 * layout.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.all.social.video.downloader.R
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.video.downloader.activity.MainActivity

class UiCallback(
    val kind: Int,
    val source: Any,
    val target: Any
) : ActivityListener {

    /**
     * Builds kind 3; the parameter order is target then source, the reverse of the primary
     * constructor.
     */
    constructor(target: HomeFragment, source: PurchaseManager) : this(3, source, target)

    /**
     * value is read only by kinds 2 and 4; the other kinds ignore it.
     */
    override fun accept(value: Any?) {
        when (kind) {
            0 -> {
                val purchaseManager = source as PurchaseManager
                val dialog = target as PaywallPage
                // Dismisses only after premium is confirmed; a non-premium update leaves the
                // paywall open.
                if (purchaseManager.isPremium()) {
                    dialog.closePaywall()
                    dialog.dismiss()
                }
            }

            1 -> {
                val purchaseManager = source as PurchaseManager
                val screen = target as PromoScreen
                // Shows the promo to non-premium users and hides it otherwise, so each update
                // reapplies the current state.
                if (purchaseManager.isPremium()) {
                    screen.binding.premiumPromo.visibility = View.GONE
                } else {
                    screen.binding.premiumPromo.visibility = View.VISIBLE
                }
            }

            2 -> {
                // Here source is the fragment and target the pending action, and value must be a
                // Boolean; if the fragment has no activity, the update is dropped.
                val home = source as HomeFragment
                val action = target as PendingAction
                val premium = value as Boolean
                val activity = home.activity
                activity?.runOnUiThread(PremiumStateUpdate(home, premium, action))
            }

            3 -> {
                val home = target as HomeFragment
                val purchaseManager = source as PurchaseManager
                // The icon becomes visible in either state; only the drawable changes.
                home.binding.premiumIcon.setImageResource(
                    if (purchaseManager.isPremium()) R.drawable.ic_premium_active else R.drawable.ic_premium_inactive
                )
                home.binding.premiumIcon.visibility = View.VISIBLE
            }

            4 -> {
                val fragment = source as TutorialFragment
                val root = target as View
                val map = value as HashMap<String, LoadedAd?>
                // Prefers the onboarding2 ad and falls back to onboarding1; slot names whichever
                // was used, for logging. A missing entry or a non-NativeAd result shows nothing.
                var slot = "onboarding2"
                var loaded = map["onboarding2"]
                if (loaded == null) {
                    slot = "onboarding1"
                    loaded = map["onboarding1"]
                }
                if (loaded != null) {
                    val ad = loaded.ad
                    if (ad is NativeAd) {
                        AdsController.logNativeAdShown(slot, "onboardingFull")
                        // Inflated without a parent so it can be added to the container below.
                        val adView = LayoutInflater.from(fragment.context)
                            .inflate(R.layout.admob_native_ad_onboarding_full_item, null, false) as NativeAdView
                        adView.visibility = View.VISIBLE
                        val iconView = adView.findViewById<ImageView>(R.id.ad_icon)
                        if (ad.icon != null) {
                            iconView.visibility = View.VISIBLE
                            iconView.setImageDrawable(ad.icon!!.drawable)
                        } else {
                            iconView.visibility = View.GONE
                        }
                        adView.setIconView(iconView)
                        val headlineView = adView.findViewById<TextView>(R.id.ad_headline)
                        headlineView.text = ad.headline
                        adView.setHeadlineView(headlineView)
                        val bodyView = adView.findViewById<TextView>(R.id.ad_body)
                        // Body and media views are treated as optional in the layout, unlike icon,
                        // headline and call-to-action, which are used without null checks.
                        if (bodyView != null) {
                            bodyView.text = ad.body
                            adView.setBodyView(bodyView)
                        }
                        val mediaView = adView.findViewById<MediaView>(R.id.ad_media)
                        if (mediaView != null) {
                            adView.setMediaView(mediaView)
                            if (ad.mediaContent != null) {
                                mediaView.setMediaContent(ad.mediaContent)
                            }
                        }
                        val callToAction = adView.findViewById<Button>(R.id.ad_call_to_action)
                        if (ad.callToAction != null) {
                            callToAction.visibility = View.VISIBLE
                            callToAction.text = ad.callToAction
                        } else {
                            callToAction.visibility = View.GONE
                        }
                        adView.setCallToActionView(callToAction)
                        ElementKind.bindNativeAd(adView, ad)
                        // The ad is attached only after all asset views are registered.
                        adView.setNativeAd(ad)
                        val container = root.findViewById<ViewGroup>(R.id.nativeAdViewLayout)
                        // Clearing first keeps a single ad in the container when the callback
                        // fires again.
                        container.removeAllViews()
                        container.addView(adView)
                    }
                }
            }

            5 -> {
                val purchaseManager = source as PurchaseManager
                val activity = target as MainActivity
                // Premium state is pushed to AdsController on every update, whether or not it
                // changed.
                AdsController.setPremium(purchaseManager.isPremium())
                if (purchaseManager.isPremium()) {
                    // A deferred download starts once and is then cleared, so later updates don't
                    // restart it.
                    val request = activity.pendingDownloadItem
                    if (request != null) {
                        activity.startDownload(request, false)
                        activity.pendingDownloadItem = null
                    }
                }
            }

            else -> {
                // Handles kind 6 and any other unlisted kind.
                val purchaseManager = source as PurchaseManager
                val offer = target as PaywallPage
                if (purchaseManager.isPremium()) {
                    val activity = offer.activity
                    // Runs only when the page is attached to an activity and a request is pending.
                    if (activity != null && AttributionGuard.current != null) {
                        // Close every premium dialog that is still showing.
                        for (dialog in PaywallType.values()) {
                            // Fragments found by tag that aren't DialogFragment are left alone;
                            // dismissAllowingStateLoss avoids an exception when the state is
                            // already saved.
                            val fragment = activity.supportFragmentManager.findFragmentByTag(dialog.tag)
                            if (fragment is DialogFragment) {
                                fragment.dismissAllowingStateLoss()
                            }
                        }
                        val request = AttributionGuard.current
                        if (request != null) {
                            // Clearing the pending request before running callbacks means a
                            // callback that re-enters this path finds nothing to run.
                            AttributionGuard.current = null
                            // Failures of single callbacks are ignored.
                            for (callback in request.callbacks) {
                                runCatching { callback.invoke() }
                            }
                            // Emptying the list ensures each callback runs at most once.
                            request.callbacks.clear()
                        }
                    }
                }
            }
        }
    }
}
