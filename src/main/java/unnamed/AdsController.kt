/*
 * Coordinates an app's ads as a process-wide singleton that forwards each load and show request to
 * the AdsManager held in manager, after checking consent, ad removal and per-type remote config
 * flags. Requests that arrive before isAdsInitialized is set are reposted on the main-thread
 * handler after 1000 ms, again and again, until initialization completes. Because of that,
 * preferences, manager and mainActivityCls must be assigned before these methods or the lifecycle
 * callbacks run. Lifecycle callbacks for instances of mainActivityCls keep manager.currentActivity
 * current, pause and resume ads, count app entries into preferences and fire deferred fullscreen
 * ads. The show timestamps kept here feed canShowInterstitial, which decides whether an
 * interstitial may appear.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import com.video.downloader.activity.MainActivity
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Registered both as an app lifecycle observer and as activity lifecycle callbacks, so pauses are
 * seen at app level and activity level, and both paths set isPaused and fullscreenAdShowing.
 */
object AdsController : AppLifecycleObserver, AdsConfigProvider, Application.ActivityLifecycleCallbacks {
    /**
     * Written on each counted app entry and each rewarded show; reading it before assignment
     * throws UninitializedPropertyAccessException.
     */
    lateinit var preferences: SharedPreferences
    /**
     * Grows only in onActivityResumed, when no fullscreen ad was marked as showing and, on Android
     * 9 and below, the storage write permission is granted; it is persisted under app_enter_count.
     */
    var appEnterCount: Long = 0
    var lastShowTime: Long = 0
    /**
     * Timestamps are epoch milliseconds, and 0 means never shown, so current minus 0 exceeds any
     * realistic interval and that check in canShowInterstitial passes.
     */
    var lastAppOpenShowTime: Long = 0
    var lastInterstitialShowTime: Long = 0
    var lastRewardedShowTime: Long = 0
    lateinit var manager: AdsManager
    /**
     * Nullable view of manager for callers that may run before it is assigned; every other use of
     * manager here throws if it is still unassigned.
     */
    val adsManager: AdsManager? get() = if (::manager.isInitialized) manager else null
    /**
     * Lifecycle callbacks act only on activities for which isInstance of this class is true.
     */
    lateinit var mainActivityCls: Class<*>
    /**
     * Non-null once initAds has run, which makes later initAds calls return at once.
     */
    var adsTask: AdsTask? = null
    var enableNativeFullscreenAfterInter = false
    /**
     * When an activity with one of these class names pauses, fullscreenAdShowing is set, so the
     * following resume of the main activity is not counted as an app entry and does not post the
     * resume action.
     */
    val fullscreenActivityNames = mutableListOf(
        "com.android.billingclient.api.ProxyBillingActivity",
        "com.google.android.gms.ads.AdActivity",
        "com.google.android.play.core.common.PlayCoreDialogWrapperActivity",
        "com.video.downloader.activity.LoginActivity",
        "com.applovin.adview.AppLovinFullscreenActivity",
        "com.facebook.ads.AudienceNetworkActivity",
        "com.unity3d.services.ads.adunit.AdUnitActivity",
        "com.ironsource.sdk.controller.InterstitialActivity",
        "com.ironsource.sdk.controller.ControllerActivity",
        "com.vungle.ads.internal.ui.VungleActivity",
        "com.bytedance.sdk.openadsdk.activity.TTFullScreenExpressVideoActivity",
        "com.bytedance.sdk.openadsdk.activity.TTRewardExpressVideoActivity",
        "com.five_corp.ad.AdActivity",
        "com.mbridge.msdk.reward.player.MBRewardVideoActivity",
        "com.mbridge.msdk.interstitial.view.MBInterstitialActivity"
    )

    // Activities on which the interstitial is shown even when the usual checks fail
    val forceShowActivityNames = ArrayList<String>()
    /**
     * Gate for all deferred requests: while false, loads, shows and event tracking repost
     * themselves instead of reaching manager.
     */
    val isAdsInitialized = AtomicBoolean(false)
    val isRemoteConfigLoaded = AtomicBoolean(false)
    /**
     * Bound to the main looper, so every posted retry and action runs on the UI thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    val isPaused = AtomicBoolean(false)
    val adsRemoved = AtomicBoolean(false)
    val fullscreenAdShowing = AtomicBoolean(false)
    /**
     * When set, the next resume of the main activity clears it and calls showFullscreenAd with
     * placement on_resumed.
     */
    val pendingShowOnResume = AtomicBoolean(false)
    /**
     * Local defaults, replaced as a whole in updateConfig only when the remote JSON contains a
     * mediation key.
     */
    val adsMediationConfig = hashMapOf<String, Any>(
        "mediation" to "admob",
        "show_inter_button_download" to true
    )
    /**
     * canShowInterstitial requires, for each name here, a stored event count at least equal to the
     * count manager requires for that name.
     */
    val interstitialNames = ArrayList<String>()
    var showInterInSplash = true
    var showInterWhenResumeApp = true
    var appOpenShowEnterCount: Long = -1000
    var onInitialized: (() -> Unit)? = null
    val isPremium = AtomicBoolean(false)

    /** Premium removes all ads. */
    fun setPremium(premium: Boolean) {
        // The flag is stored first, and then both manager and the ads-removed state follow it, so
        // premium true also clears and destroys loaded ads.
        isPremium.set(premium)
        if (::manager.isInitialized) manager.setPremium(premium)
        setAdsRemoved(premium)
    }

    fun isInterstitialAdEnable() = RemoteConfig.getBoolean("enable_inter_ads")
    fun isBannerAdEnable() = RemoteConfig.getBoolean("enable_banner_ads")
    fun isNativeAdEnable() = RemoteConfig.getBoolean("enable_native_ads")
    fun isAdsOpenAppEnable() = RemoteConfig.getBoolean("enable_app_open_ads")
    fun isRewardedAdEnable() = RemoteConfig.getBoolean("enable_rewarded_ads")

    /** Starts the network SDK once; consent has allowed ads when this runs (ConsentHolder.onCanRequestAds). */
    fun initAds(context: Context) {
        // The first call wins; later calls return without posting, even with a different context.
        if (adsTask != null) return
        adsTask = AdsTask(context.applicationContext)
        // Posted rather than run inline, so the task starts on the main thread after the current
        // message finishes.
        mainHandler.post(adsTask!!)
    }

    fun attach(activity: Activity) {
        manager.currentActivity = activity
    }

    fun loadAds(attachToActivity: Boolean, activity: Activity) {
        if (!isAdsInitialized.get()) {
            // Retries once a second with no limit until initialization is reported.
            mainHandler.postDelayed({ loadAds(attachToActivity, activity) }, 1000)
            return
        }
        // Refreshes manager and local settings from remote config before the interstitial load is
        // considered.
        updateConfig(attachToActivity)
        if (getAdBlockReason(true, ::isInterstitialAdEnable) == null) manager.loadInterstitial(activity)
    }

    /** A new session (splash or reload): no ad counts as showing and the interval starts over. */
    fun resetShowState() {
        fullscreenAdShowing.set(false)
        pendingShowOnResume.set(false)
        lastInterstitialShowTime = 0
    }

    fun logNativeAdShown(placement: String, screen: String) {
        PreferenceStore.logEvent(null, "native_shown_${placement}_$screen")
    }

    fun setFullscreenOpened() {
        fullscreenAdShowing.set(true)
    }

    fun getBannerAdHeight(context: Context, adKey: String): Int {
        return manager.findAdViewHolder(adKey)?.getAdView()?.height ?: 0
    }

    fun skipAdsWithReason(listener: CloseAdListener, message: String) {
        DebugLog.log("Skip loading ads: $message")
        mainHandler.post(SkipAdsAction(listener, message))
    }

    /**
     * Checks run in order and the first failing one gives the reason. For example, denied consent
     * with ads also removed returns the consent message. Null means the ad may be requested, and
     * passing requireConsent false skips only the consent check.
     */
    fun getAdBlockReason(requireConsent: Boolean, isAdEnable: () -> Boolean): String? {
        return when {
            requireConsent && !ConsentHolder.isAdsAllowed() -> "Ads are not allowed by user consent"
            adsRemoved.get() -> "Ads are removed"
            !isAdEnable() -> "Ads are disabled by remote config"
            else -> null
        }
    }

    fun canShowInterstitial(): Boolean {
        val current = System.currentTimeMillis()
        val minAppOpenCount = manager.getMinAppOpenCount()
        val intervalShow = manager.getIntervalShow()
        val intervalShowWithAppOpen = manager.getIntervalShowWithAppOpen()
        val intervalShowWithRewarded = manager.getIntervalShowWithRewarded()
        val canShowInter = manager.canShowInter()

        // All conditions must hold. For example, with intervalShow 30000 and the last interstitial
        // at 100000, a call at 120000 fails because 20000 is below 30000. appOpenCount must be
        // strictly greater, so a minimum of 2 needs a third open.
        val canShowNow = manager.isInterstitialAdAvailable() &&
                PreferenceStore.appOpenCount > minAppOpenCount &&
                (current - lastInterstitialShowTime) >= intervalShow &&
                (current - lastAppOpenShowTime) >= intervalShowWithAppOpen &&
                (current - lastRewardedShowTime) >= intervalShowWithRewarded &&
                canShowInter

        DebugLog.log("can show interstitial: $canShowNow\nisInterstitialAdAvailable: ${manager.isInterstitialAdAvailable()}\nsatisfy intervalShow: ${(current - lastInterstitialShowTime) >= intervalShow}\nsatisfy intervalShowWithAppOpen: ${(current - lastAppOpenShowTime) >= intervalShowWithAppOpen}\nsatisfy intervalShowWithRewarded: ${(current - lastRewardedShowTime) >= intervalShowWithRewarded}\nsatisfy canShowInter: $canShowInter\n")
        // With an empty interstitialNames the loop leaves result true.
        return if (canShowNow) {
            var result = true
            for (name in interstitialNames) {
                val interstitialCanShow =
                    PreferenceStore.getEventCount(name) >= manager.getRequiredEventCount(name)
                // The loop keeps going after a failure so that every name's counts are logged.
                result = result && interstitialCanShow
                DebugLog.log(
                    "interstitialCanShow $name , ${
                        PreferenceStore.getEventCount(name)
                    } , ${
                        manager.getRequiredEventCount(
                            name
                        )
                    }"
                )
            }
            result
        } else false
    }

    fun loadNativeAdDefault(context: Context, placement: String, model: Any?) {
        loadNativeAd(
            context,
            placement,
            model,
            {},
            CloseAdListener {}
        )
    }

    fun clearInterstitialAds() {
        if (!::manager.isInitialized) return
        manager.clearInterstitialAds()
    }

    fun clearNativeAds() {
        if (!::manager.isInitialized) return
        manager.clearNativeAds()
    }

    fun loadAd(placement: String) {
        manager.loadAd(
            placement,
        )
    }

    /**
     * Builds the remote-config defaults: the mediation map as a JSON object under
     * ads_mediation_config, plus manager's defaults. Those are added afterwards, so they override
     * on a key collision.
     */
    override fun defaults(): Map<String, Any> {
        val jsonObject = JSONObject()
        try {
            // A put that throws is swallowed, which leaves the JSON with the keys added up to that
            // point.
            for ((key, value) in adsMediationConfig) {
                jsonObject.put(key, value)
            }
        } catch (e: Exception) {
        }
        val mapConfig =
            hashMapOf<String, Any>("ads_mediation_config" to jsonObject)
        mapConfig.putAll(manager.defaults())
        return mapConfig.toMap()
    }

    override fun updateConfig(attachToActivity: Boolean) {
        manager.updateConfig(attachToActivity)
        val configJson = RemoteConfig.getString("ads_mediation_config")
        // An empty remote string keeps the current map.
        if (configJson.isNotEmpty()) {
            val data = JsonUtils.jsonToMap(configJson)
            // Remote JSON without a mediation key is ignored entirely, keeping the previous
            // entries.
            if (data["mediation"] != null) {
                adsMediationConfig.clear()
                for (key in data.keys) {
                    adsMediationConfig[key] = data[key]!!
                }
            }
        }
        // Both flags keep their previous value when the key is absent remotely, so the initial
        // true holds until a remote value arrives.
        showInterInSplash =
            if (RemoteConfig.hasKey("show_inter_in_splash")) RemoteConfig.getBoolean("show_inter_in_splash") else showInterInSplash
        showInterWhenResumeApp =
            if (RemoteConfig.hasKey("show_inter_when_resume_app")) RemoteConfig.getBoolean("show_inter_when_resume_app") else showInterWhenResumeApp

        // Read without a hasKey check, so the flag takes whatever getBoolean returns when the key
        // is absent.
        enableNativeFullscreenAfterInter =
            RemoteConfig.getBoolean("enable_showing_native_fullscreen_after_inter")
    }

    fun isInterstitialAvailable(): Boolean {
        return ::manager.isInitialized && manager.isInterstitialAdAvailable()
    }

    override fun onAppStart(owner: LifecycleOwner) {
        DebugLog.log("OnLifecycleEvent ON_START App")
    }

    override fun onAppResume(owner: LifecycleOwner) {
        DebugLog.log("OnLifecycleEvent ON_RESUME $appEnterCount App")
    }

    override fun onAppStop(owner: LifecycleOwner) {
        DebugLog.log("OnLifecycleEvent ON_STOP App")
    }

    override fun onAppPause(owner: LifecycleOwner) {
        DebugLog.log("OnLifecycleEvent ON_PAUSE App")
        // Uses the runtime class name of the activity manager last recorded, which lifecycle
        // callbacks set only for main activity instances.
        val activity = manager.currentActivity
        if (activity != null && fullscreenActivityNames.contains(activity::class.java.name)) {
            fullscreenAdShowing.set(true)
        }
        isPaused.set(true)
        manager.pauseAds()
    }


    fun loadBannerAd(
        context: Context,
        adContainerView: ViewGroup,
        isShimmer: Boolean,
        placement: String,
        loadListener: () -> Unit,
        closeAdListener: CloseAdListener
    ) {
        // Blocked loads post the reason to the listener through SkipAdsAction on the main handler
        // instead of calling it synchronously.
        getAdBlockReason(true, ::isBannerAdEnable)?.let {
            skipAdsWithReason(closeAdListener, it)
            return
        }

        if (!isAdsInitialized.get()) {
            // The same arguments are captured in a runnable and retried after 1000 ms until
            // initialization.
            val loadAdsAction = BannerLoadRunnable(
                context,
                adContainerView,
                isShimmer,
                placement,
                loadListener,
                closeAdListener
            )
            mainHandler.postDelayed(loadAdsAction, 1000)
            return
        }
        manager.loadBannerAd(context, placement, adContainerView, isShimmer, loadListener, closeAdListener)
    }

    fun showBannerAd(
        activity: FragmentActivity,
        adContainer: FrameLayout,
        isShimmer: Boolean = true,
        placement: String = "default",
    ) {
        loadBannerAd(
            activity, adContainer, isShimmer, placement,
            {},
            CloseAdListener {}
        )
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Only main activity instances are recorded, so fullscreen ad activities never become
        // manager.currentActivity.
        if (mainActivityCls.isInstance(activity)) {
            manager.currentActivity = activity
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        DebugLog.log("onActivityDestroyed $activity")
        if (mainActivityCls.isInstance(activity)) {
            // Clears the reference only when it still points at this instance, so a newer main
            // activity that already registered is kept.
            if (manager.currentActivity == activity) {
                manager.currentActivity = null
            }
            // On a configuration change only native ads are cleared and manager's ads survive for
            // the recreated activity; a real destroy tears everything down.
            if (activity.isChangingConfigurations) {
                DebugLog.log("onActivityDestroyed by configuration change, keep interstitial and native ads")
                clearNativeAds()
            } else {
                manager.destroyAds()
                clearInterstitialAds()
                clearNativeAds()
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        DebugLog.log("onActivityPaused $activity")
        // The canonical name is used here, and a null canonical name becomes an empty string that
        // matches no listed name.
        val className = activity::class.java.canonicalName ?: ""
        // Mark fullscreen ads as showing
        if (fullscreenActivityNames.contains(className)) {
            fullscreenAdShowing.set(true)
        }
        if (mainActivityCls.isInstance(activity)) {
            isPaused.set(true)
            manager.pauseAds()
        }
    }

    override fun onActivityResumed(activity: Activity) {
        DebugLog.log("onActivityResumed $activity , ${fullscreenAdShowing.get()}")
        if (mainActivityCls.isInstance(activity)) {
            manager.currentActivity = activity
            isPaused.set(false)
            manager.resumeAds()
            // Counts an app entry only when the resume did not come back from a fullscreen ad.
            if (!fullscreenAdShowing.get() && manager.currentActivity != null) {
                // Before Android 10 the storage permission is required before counting the app entry
                val permissionGranted = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    val baseContext = manager.currentActivity!!.baseContext
                    // A result other than 0 (PackageManager.PERMISSION_GRANTED) means the
                    // permission is missing, and the entry goes uncounted.
                    if (ContextCompat.checkSelfPermission(baseContext, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                        Log.i("PermissionUtils", "Permission NOT granted: android.permission.WRITE_EXTERNAL_STORAGE")
                        false
                    } else {
                        Log.i("PermissionUtils", "Permission granted: android.permission.WRITE_EXTERNAL_STORAGE")
                        true
                    }
                } else {
                    true
                }
                if (permissionGranted) {
                    DebugLog.log("onActivityResumed passes check permission")
                    appEnterCount++
                    preferences.edit {
                        putLong("app_enter_count", appEnterCount)
                    }
                    // AppResumeAction is posted with a 100 ms delay instead of running inside the
                    // resume callback.
                    mainHandler.postDelayed(AppResumeAction(0), 100)
                }
            }
            // Cleared after the entry check, so the flag suppresses the count for exactly one
            // resume.
            fullscreenAdShowing.set(false)
            if (pendingShowOnResume.get()) {
                pendingShowOnResume.set(false)
                showFullscreenAd(activity, "on_resumed", {}, null, {})
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityStarted(activity: Activity) {
        if (mainActivityCls.isInstance(activity)) {
            manager.currentActivity = activity
        }
    }

    override fun onActivityStopped(activity: Activity) {
        DebugLog.log("onActivityStopped $activity")
    }

    fun showAppOpenAd(force: Boolean, activity: Activity) {
        // Removal is the only check before deferring; the app-open request is retried through
        // ActivityDelayedAction once a second until initialization.
        if (adsRemoved.get()) return
        if (!isAdsInitialized.get()) {
            val showAdsAction = ActivityDelayedAction(activity, 1)
            mainHandler.postDelayed(showAdsAction, 1000)
            return
        }
        manager.showAppOpenAd(
            force,
            activity
        )
    }

    fun loadNativeAd(
        context: Context,
        placement: String,
        flexibleModel: Any?,
        onAdLoaded: () -> Unit,
        onAdFailedToLoad: CloseAdListener
    ) {
        // Blocked native loads report through onAdFailedToLoad, and onAdLoaded is never called.
        getAdBlockReason(true, ::isNativeAdEnable)?.let {
            skipAdsWithReason(onAdFailedToLoad, it)
            return
        }

        if (!isAdsInitialized.get()) {
            val loadNativeAction = NativeAdLoadRunnable(
                context,
                placement,
                flexibleModel,
                onAdLoaded,
                onAdFailedToLoad,
                1
            )
            mainHandler.postDelayed(loadNativeAction, 1000)
            return
        }
        manager.loadNativeAd(
            context,
            placement,
            flexibleModel,
            onAdLoaded,
            onAdFailedToLoad
        )
    }

    fun showFullscreenAd(activity: Activity, placement: String, onLoadNativeAdComplete: (() -> Unit)?, onShowAdComplete: (() -> Unit)?, onAdClosed: (() -> Unit)?) {
        // When the interstitial is skipped, onShowAdComplete is still invoked so the caller's flow
        // continues; onAdClosed is not invoked on these paths.
        if (!ConsentHolder.isAdsAllowed()) {
            onShowAdComplete?.invoke()
            return
        }
        // An activity named in forceShowActivityNames bypasses canShowInterstitial but not ad
        // removal.
        if (adsRemoved.get() || (!canShowInterstitial() && activity::class.java.name !in forceShowActivityNames)) {
            onShowAdComplete?.invoke()
            return
        }
        // For example, placement download gives native_fs_after_inter_download_placement, and an
        // empty placement gives native_fs_after_inter_placement.
        val prefixedPlacement = TextUtils.concat(
            "native_fs_after_inter",
            if (placement.isNotEmpty()) "_$placement" else placement,
            "_placement"
        ).toString()

        // The fullscreen native is requested before the interstitial shows, so it can be loading
        // while the interstitial is on screen.
        if (enableNativeFullscreenAfterInter) {
            loadNativeAdDefault(activity, prefixedPlacement, null)
        }
        // The completion and close callbacks are handed over wrapped in AdShowTracker and
        // DismissCallbackWrapper, not passed directly.
        manager.showInterstitial(activity, placement, onLoadNativeAdComplete, AdShowTracker(onShowAdComplete, 0), DismissCallbackWrapper(onAdClosed, 0))
    }


    fun showRewardedAd(activity: Activity) {
        // A blocked rewarded ad returns silently, with no callback to the caller.
        getAdBlockReason(true, ::isRewardedAdEnable)?.let { return }

        if (!isAdsInitialized.get()) {
            // Main activities are deferred through DelayedAction and all other activities through
            // ActivityDelayedAction, each retried after 1000 ms.
            val delayedAction = if (activity is MainActivity) DelayedAction(activity, 0) else ActivityDelayedAction(activity, 0)
            mainHandler.postDelayed(delayedAction, 1000)
            return
        }

        manager.showRewardedAd(activity)
    }

    /** Called by the managers when a rewarded ad shows: the time the rewarded interval reads. */
    fun onRewardedShown() {
        // Persisted so the rewarded interval in canShowInterstitial can read it.
        lastRewardedShowTime = System.currentTimeMillis()
        preferences.edit {
            putLong("rewarded_show_time", lastRewardedShowTime)
        }
    }

    /** Called by the managers when the reward is earned: the item the limit dialog kept downloads. */
    fun onUserRewarded(activity: Activity) {
        // Returns silently when the activity is not MainActivity or no download is pending.
        val main = activity as? MainActivity ?: return
        val item = main.pendingDownloadItem ?: return
        // The pending item is cleared before the download starts, so a second reward callback
        // cannot start it again.
        main.pendingDownloadItem = null
        main.startDownload(item, false)
    }

    fun showRewardedInterstitialAd(activity: Activity) {
        // Consent and removal are checked before deferring, so a blocked request is never queued.
        if (!ConsentHolder.isAdsAllowed()) return
        if (adsRemoved.get()) return

        if (!isAdsInitialized.get()) {
            val delayedAction = ActivityDelayedAction(activity, 2)
            mainHandler.postDelayed(delayedAction, 1000)
            return
        }
        manager.showRewardedInterstitialAd(activity)
    }

    fun addAdListener(lifecycleOwner: LifecycleOwner, listener: ActivityListener) {
        manager.addAdListener(lifecycleOwner, listener)
    }

    fun removeAdListener(lifecycleOwner: LifecycleOwner, listener: ActivityListener) {
        manager.removeAdListener(lifecycleOwner, listener)
    }

    fun trackEvent(eventName: String, value: String) {
        if (!isAdsInitialized.get()) {
            // Events tracked before initialization are retried each second, keeping their original
            // name and value.
            mainHandler.postDelayed({ trackEvent(eventName, value) }, 1000)
            return
        }
        manager.trackEvent(eventName, value)
    }

    fun setAdsRemoved(removed: Boolean) {
        // The flag is set before anything else, so getAdBlockReason and the show methods reject
        // new requests immediately.
        adsRemoved.set(removed)
        if (::manager.isInitialized) {
            manager.setAdsRemoved(removed)
        }
        if (removed) {
            clearNativeAds()
            clearInterstitialAds()
            // clearNativeAds and clearInterstitialAds already return when manager is unassigned;
            // runCatching keeps destroyAds from throwing in that case or when the destroy fails.
            runCatching {
                manager.destroyAds()
            }
        }
    }
}
