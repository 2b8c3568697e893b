/*
 * Routes each AdListener callback for one banner to the holder passed as target, and kind decides
 * how target is cast and handled. For kinds 1 and 2, every callback runs the base AdListener
 * method and then forwards to the holder's listener; a load failure first removes the AdView from
 * its container. Kind 0 drives the banner manager instead. A load or impression updates its flags
 * and counters and attaches the banner to the placement's container. A failure schedules delayed
 * reloads on the manager's scope and may start the next ad unit index at once. The retry jobs, the
 * per-index retry counts and the loaded-banner map are state shared with the manager and
 * BannerIds.
 */
package unnamed

import android.util.Log
import android.view.ViewGroup
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Kind 0 requires an AdmobBannerHolder and kind 1 an InlineBannerHolder; any other kind is cast to
 * FallbackBannerHolder wherever a callback handles it, so a mismatched target throws
 * ClassCastException on the first such callback.
 */
class AdEventListener(
    val target: Any,
    val kind:   Int            // 0=Admob, 1=InlineBanner, 2=other
) : AdListener() {

    override fun onAdImpression() {
        when (kind) {
            // For kind 0 this runs only when loadCallback is set; without one the impression is
            // ignored, and the base method is not called.
            0 -> (target as AdmobBannerHolder).loadCallback?.let {
                it.manager.bannerLoaded.value = true          // an impression counts as loaded
                it.manager.bannerImpressionCount++
                PreferenceStore.putString("banner_count", it.manager.bannerImpressionCount.toString())
                it.manager.reportCounter("banner_count")
            }
            1 -> {
                (target as InlineBannerHolder).let { super.onAdImpression(); it.listener.onAdImpression() }
            }
            else -> {
                (target as FallbackBannerHolder).let { super.onAdImpression(); it.listener.onAdImpression() }
            }
        }
    }

    override fun onAdClicked() {
        when (kind) {
            0 -> (target as AdmobBannerHolder).let {
                val name: String = it.adUnitId
                // A null adView counts as not collapsible and is logged as BANNER.
                val property: AdFormat = if (it.adView?.isCollapsible == true) AdFormat.COLLAPSIBLE_BANNER else AdFormat.BANNER

                // responseInfo is copied from the AdView in onAdLoaded, so a click after a load
                // maps the adapter that served the loaded ad.
                val network = AdNetworkMapper.fromAdapterClassName(it.responseInfo?.mediationAdapterClassName)
                PreferenceStore.logAdClick(name, property, network)
            }

            1 -> {
                (target as InlineBannerHolder).let { super.onAdClicked(); it.listener.onAdClicked() }
            }
            else -> {
                (target as FallbackBannerHolder).let { super.onAdClicked(); it.listener.onAdClicked() }
            }
        }
    }

    override fun onAdClosed() {
        // Any kind other than 1 or 2, including 0, only calls the base method.
        when (kind) {
            1 -> (target as InlineBannerHolder).let { super.onAdClosed(); it.listener.onAdClosed() }
            2 -> (target as FallbackBannerHolder).let { super.onAdClosed(); it.listener.onAdClosed() }
            else -> super.onAdClosed()
        }
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        when (kind) {
            0 -> (target as AdmobBannerHolder).let {
                // Both flags are cleared before logging or retrying, so the holder reports neither
                // loaded nor loading afterwards.
                it.isLoaded.set(false)
                it.isLoading.set(false)
                val name: String = it.adUnitId
                val name2 = "BANNER".lowercase(Locale.ROOT)
                val network = AdNetworkMapper.fromAdapterClassName(loadAdError.responseInfo?.mediationAdapterClassName)
                PreferenceStore.logAdLoadFailed(name, network.name.lowercase(Locale.ROOT), name2)
                it.loadCallback?.let { m ->
                    val message: String = loadAdError.message
                    val holder = m.holder
                    val config = m.config
                    val failedIndices = config.failedIndices
                    val placementIndex: Int = m.index
                    val placement: String = m.placement
                    val manager = m.manager
                    val retryCounts = manager.retryCounts
                    val retryJobs = manager.retryJobs
                    DebugLog.log("AdmobBanner onAdFailedToLoad $message")
                    // loadedFlag is set by onAdLoaded, so this branch covers a failed refresh of a
                    // banner that already loaded once; it is only logged, and nothing is released
                    // or retried.
                    if (m.loadedFlag.value) {
                        DebugLog.log("AdmobBanner refresh failed in placement: $placement with index: $placementIndex")
                    } else if (!manager.isCurrentRequest(placement, config)) {
                        // A request that is no longer the current one for this placement only
                        // releases its holder, without notification or retry.
                        manager.releaseHolder(placement, holder)
                    } else {
                        manager.isLoadingBanner.set(false)
                        manager.releaseHolder(placement, holder)
                        val adUnitIds = BannerIds.adUnitIds
                        // With no ad unit ids, the failure is reported at once and one reload is
                        // scheduled from the manager-wide retryAttempt, which onAdLoaded resets to
                        // 0.
                        if (adUnitIds.isEmpty()) {
                            manager.notifyLoadFailed(config, message)
                            // retryAttempt is incremented before capping, so attempts 1, 2, 3 and
                            // 4 wait 15000, 30000, 45000 and 45000 ms.
                            val retryDelay = minOf(++manager.retryAttempt, 3) * 15000L
                            val job = manager.scope.launch {
                                delay(retryDelay)
                                manager.loadBanner(m.activity, m.placement, m.container, m.index, config)
                            }
                            // The job is appended to the placement's list in retryJobs, and the
                            // list is created on first use.
                            retryJobs.getOrPut(placement) { ArrayList() }.add(job)
                            manager.bannerLoaded.value = false
                        } else {
                            if (BannerIds.idForPlacement(placement) != null) {
                                // The container registered with the manager for the placement
                                // takes precedence over the one carried by the callback.
                                val container: ViewGroup = manager.containers[placement] ?: m.container
                                manager.attachBanner(placement, container, null)
                                manager.notifyLoaded(config)
                            }
                            val badID = m.adUnitId
                            Log.e(
                                DebugLog.TAG,
                                "load banner failed with index: $placementIndex with id: $badID in placement: $placement with error: $message"
                            )
                            // The index is recorded in the config, so failures of different ids
                            // under the same request add up.
                            failedIndices.add(placementIndex)
                            // every id of the list has failed for this request
                            if (adUnitIds.toList().indices.all { failed -> failed in failedIndices }) {
                                manager.notifyLoadFailed(config, message)
                            }
                            // retryCounts holds a read-only map of attempts per index, so it is
                            // copied, changed and set back as a whole.
                            val counts = retryCounts.get()?.toMutableMap() ?: LinkedHashMap()
                            val attempt = (counts[placementIndex] ?: 0) + 1
                            // Backoff is per index: attempt 1 waits 20000 ms, attempt 2 waits
                            // 40000 ms, and attempt 3 and later wait 60000 ms.
                            val retryDelay = minOf(attempt, 3) * 20000L
                            counts[placementIndex] = attempt
                            retryCounts.set(counts.toMap())
                            val job = manager.scope.launch {
                                delay(retryDelay)
                                // The delayed reload retries the same index that just failed.
                                manager.loadBanner(m.activity, m.placement, m.container, m.index, config)
                            }
                            retryJobs.getOrPut(placement) { ArrayList() }.add(job)
                            val nextIndex = placementIndex + 1
                            // Failing index 1 of three ids, for example, starts index 2 now and
                            // retries index 1 after its delay.
                            if (m.loadNextOnFailure) {
                                if (BannerIds.adUnitIds.getOrNull(nextIndex) != null) {
                                    val nextJob = manager.scope.launch {
                                        manager.loadBanner(m.activity, m.placement, m.container, nextIndex, config)
                                    }
                                    retryJobs.getOrPut(placement) { ArrayList() }.add(nextJob)
                                }
                            }
                        }
                    }
                }
            }
            1 -> (target as InlineBannerHolder).let {
                super.onAdFailedToLoad(loadAdError)
                val bannerAd = it.bannerAd
                val t: ViewGroup? = bannerAd.container
                val k: AdView? = bannerAd.adView
                // The view is removed only when both the container and the AdView exist; the
                // listener is called either way.
                if (t != null && k != null) t.removeView(k)
                it.listener.onAdFailedToLoad(loadAdError.code, loadAdError.message)
            }
            else -> (target as FallbackBannerHolder).let {
                super.onAdFailedToLoad(loadAdError)
                val bannerAd = it.bannerAd
                val t: ViewGroup? = bannerAd.container
                val k: AdView? = bannerAd.adView
                if (t != null && k != null) t.removeView(k)
                it.listener.onAdFailedToLoad(loadAdError.code, loadAdError.message)
            }
        }
    }

    override fun onAdLoaded() {
        when (kind) {
            0 -> (target as AdmobBannerHolder).let {
                // responseInfo is captured here for onAdClicked to map the serving network.
                it.isLoaded.set(true)
                it.isLoading.set(false)
                it.responseInfo = it.adView?.responseInfo
                it.loadCallback?.let { m ->
                    val index = m.index
                    val holder = m.holder
                    DebugLog.log("AdmobBanner onAdLoaded")
                    // Marking the callback as loaded makes later failures on it count as refreshes
                    // in onAdFailedToLoad.
                    m.loadedFlag.value = true
                    val manager = m.manager
                    val activeBanners = manager.activeBanners
                    val placement = m.placement
                    val config = m.config
                    if (!manager.isCurrentRequest(placement, config)) {
                        DebugLog.log("AdmobBanner drop stale banner in placement: $placement")
                        // Only an entry that is this same holder is removed, so a newer banner
                        // stored for the placement stays in place.
                        if (activeBanners[placement] === holder) {
                            activeBanners.remove(placement)
                        }
                        holder.destroy()
                    } else if (manager.isPremium.get()) {
                        // For a premium user the loaded banner is never attached; the request is
                        // reported as failed and all banners are removed.
                        manager.notifyLoadFailed(config, "User has bought iap")
                        manager.removeAllBanners()
                    } else {
                        manager.isLoadingBanner.set(false)
                        if (BannerIds.adUnitIds.isNotEmpty()) {
                            // trackAdLoad gets the stored first-open flag, a callback that saves
                            // the flag as true, and both event names.
                            PreferenceStore.trackAdLoad(
                                "banner",
                                m.index,
                                PreferenceStore.preferences.getBoolean("has_tracking_first_open_banner", false),
                                {
                                    PreferenceStore.preferences.edit()
                                        .putBoolean("has_tracking_first_open_banner", true)
                                        .apply()
                                },
                                "first_open_banner_load",
                                "open_banner_load"
                            )
                            val loadedBanners = BannerIds.loadedBanners
                            // swap the banner stored for this index and hand back the one it replaces
                            val previous = runCatching {
                                val set = loadedBanners[placement]?.toMutableSet() ?: LinkedHashSet()
                                // If index 2 already has a banner and index 2 loads again, for
                                // example, the old banner is returned, replaced, and destroyed
                                // below unless it is this same holder.
                                val previousBanner = set.firstOrNull { loaded -> loaded.index == index }?.ad
                                set.removeIf { loaded -> loaded.index == index }
                                set.add(LoadedBanner(holder, index))
                                loadedBanners[placement] = set.toList()
                                previousBanner
                            }.getOrNull()
                            if (previous != null && previous !== holder) {
                                AdmobAdsManager.destroyBanner(previous)
                            }
                            val retryCounts = manager.retryCounts
                            // Dropping this index's retry count means its next failure starts
                            // again at the 20000 ms delay.
                            retryCounts.set(retryCounts.get() - index)
                        } else {
                            // Resetting the manager-wide attempt counter makes the next failure
                            // without ids wait 15000 ms again.
                            manager.retryAttempt = 0
                        }
                        val container: ViewGroup = manager.containers[placement] ?: m.container
                        // Attaching and notifying happen only for the current, non-premium
                        // request.
                        manager.attachBanner(placement, container, holder)
                        manager.notifyLoaded(config)
                    }
                }
            }
            1 -> (target as InlineBannerHolder).let { super.onAdLoaded(); it.listener.onAdLoaded() }
            else -> (target as FallbackBannerHolder).let { super.onAdLoaded(); it.listener.onAdLoaded() }
        }
    }

    override fun onAdOpened() {
        // Any kind other than 1 or 2, including 0, only calls the base method.
        when (kind) {
            1 -> (target as InlineBannerHolder).let { super.onAdOpened(); it.listener.onAdOpened() }
            2 -> (target as FallbackBannerHolder).let { super.onAdOpened(); it.listener.onAdOpened() }
            else -> super.onAdOpened()
        }
    }
}
