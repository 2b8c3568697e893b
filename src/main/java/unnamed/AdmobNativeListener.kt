/*
 * Handles a native ad that has finished loading for one placement. If the loader's adsDisabled
 * flag is set, the ad is destroyed and the placement released. Otherwise it gets a paid-event
 * listener and is stored in one of two ways: in the shared AdPoolManager.adPool slot at this
 * listener's index, or directly in the holder. In both cases the ad that was shown before goes to
 * loader.setNativeAd, the holder's retry and loading state are reset, and loader.adCache is
 * updated for the placement. The callback always receives the newly loaded ad last.
 */
package unnamed

import android.util.Log
import com.google.android.gms.ads.nativead.NativeAd

/**
 * One listener is built per load request; index selects the pool slot, and loadStartTime is only a
 * constructor parameter that this class never stores or reads.
 */
class AdmobNativeListener(
    val adUnitId: String,
    val loader: AdmobAdsManager,
    val placement: String,
    val index: Int,
    loadStartTime: Long,
    val holder: AdHolder,
    val callback: AdCallback
) : NativeAd.OnNativeAdLoadedListener {
    override fun onNativeAdLoaded(nativeAd: NativeAd) {
        DebugLog.log("AdmobManager forNativeAd with adUnitId: " + adUnitId)
        // This check runs before anything is stored, so a disabled state leaves the pool, holder
        // and cache untouched, and the callback is not invoked.
        if (this.loader.adsDisabled.get()) {
            this.loader.releasePlacement(this.placement)
            nativeAd.destroy()
            return
        }
        nativeAd.setOnPaidEventListener(PaidEventListener(this.placement, this.adUnitId, nativeAd, 0))
        var poolAd: NativeAd? = null
        // Pool mode is chosen whenever AdPoolManager.adUnitIds has any entry; otherwise the holder
        // keeps exactly one ad.
        if (!AdPoolManager.adUnitIds.isEmpty()) {
            val idx = this.index
            Log.i(DebugLog.TAG, "AdmobNativeAd loaded with adUnitId: " + adUnitId + " in placement: " + this.placement + " with index: " + idx)
            PreferenceStore.trackAdLoad("native", idx, PreferenceStore.preferences.getBoolean("has_tracking_first_open_native", false), StartupTask(20), "first_open_native_load", "open_native_load")
            // Put the new ad into the placement's pool at its index and take out the ad it replaces
            var replaced = runCatching {
                val pool = AdPoolManager.adPool[this.placement]
                // Copying into a set collapses equal entries, and a missing pool starts empty; for
                // example, pool [A@0, B@1] with index 1 and new ad C becomes [A@0, C@1], and B is
                // returned.
                val newPool: MutableCollection<PooledAd> = pool?.toMutableSet() ?: ArrayList()
                val existing = newPool.firstOrNull {it.index == idx }
                val oldAd = existing?.ad
                newPool.removeIf{it.index == idx }
                newPool.add(PooledAd(nativeAd, idx))
                AdPoolManager.adPool[this.placement] = newPool.toList()
                oldAd
            }.getOrNull()
            // If anything in the block threw, replaced is null, and an entry that already held
            // this same ad object is not reported as displaced.
            poolAd = if (replaced === nativeAd) null else replaced
            this.loader.setNativeAd(this.placement, poolAd)
            // The counter drops by this listener's index, so 5 with index 2 becomes 3; the get and
            // set are two separate calls.
            this.loader.nativeRetryCounts
                .set(this.loader.nativeRetryCounts.get() - this.index)
            // The holder receives the first pool entry after SortComparator(1) ordering, which may
            // be a different ad from the one just loaded, or null on failure.
            replaced = runCatching {
                val pool = AdPoolManager.adPool[this.placement]
                (pool?.sortedWith(SortComparator(1)) ?: emptyList()).firstOrNull()?.ad
            }.getOrNull()
            this.holder.nativeAd = replaced
            this.holder.retryCount = 0
            this.holder.loading.set(false)
            DebugLog.log("ads from pool: " + this.holder.nativeAd)
            // The cache map is cast, changed in place and then assigned back to adCache.value; the
            // cast is not guarded.
            val currentCache = this.loader.adCache.value as MutableMap<String, LoadedAd>
            currentCache[this.placement] = LoadedAd(this.holder.nativeAd)
            this.loader.adCache.value = currentCache
        } else {
            val old = this.holder.nativeAd
            // Outside pool mode, the previous holder ad is reported as displaced only when it is a
            // different object from the new one.
            if (old !== nativeAd) poolAd = old
            this.loader.setNativeAd(this.placement, poolAd)
            this.holder.nativeAd = nativeAd
            this.holder.retryCount = 0
            this.holder.loading.set(false)
            val currentCache = this.loader.adCache.value as MutableMap<String, LoadedAd>
            currentCache[this.placement] = LoadedAd(this.holder.nativeAd)
            this.loader.adCache.value = currentCache
        }
        this.callback.invoke(nativeAd)
    }
}
