/*
 * Application subclass that prepares the app's process before any screen opens. attachBaseContext
 * installs multidex support and starts Bootstrap. onCreate then fills shared holders
 * (PreferenceStore, AdsController, RemoteConfig, ConsentHolder) from SharedPreferences and builds
 * the remote-config defaults. It also picks the ad network manager and sets up UMP consent, so
 * AdsController.initAds runs only once ads may be requested. The class also registers itself for
 * activity callbacks, keeping the resumed MainActivity in currentActivity and preloading home and
 * history native ads when preloadHomeNativeAds is set. getDatabase and getRepository lazily create
 * process-wide singletons and are warmed up at the end of onCreate.
 */
package com.video.downloader

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.util.Log

import androidx.room.Room

import bin.ghost.gho

import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.video.downloader.activity.MainActivity
import com.video.downloader.data.AppDatabase

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

import unnamed.AdConfigHolder
import unnamed.PreferenceStore
import unnamed.AdmobAdsManager
import unnamed.AdsConstants
import unnamed.AdsController
import unnamed.AppLifecycle
import unnamed.DebugLog
import unnamed.AppState
import unnamed.Bootstrap
import unnamed.ConfigDefaultsSource
import unnamed.ConsentHolder
import unnamed.ConsentListener
import unnamed.RemoteConfig
import unnamed.DevPrefs
import unnamed.DownloadQueue
import unnamed.IdleTimeoutManager
import unnamed.JsonUtils
import unnamed.MaxAdsManager
import unnamed.MultiDexSupport
import unnamed.NotificationSettings
import unnamed.PrefsConfigSource
import unnamed.PrefsHelper
import unnamed.StartupListener

class VideoDownloaderApplication : Application(), Application.ActivityLifecycleCallbacks {

    companion object {
        @Volatile var appInstance: VideoDownloaderApplication? = null
        /**
         * Companion initialization runs once when the class is loaded, before attachBaseContext.
         * If the native library cannot be found, the class fails to load and the app cannot start.
         */
        init {
            System.loadLibrary("yrf")
            gho.z(true)
        }
        val adsController = AdsController
    }

    /**
     * The same AppState instance is handed to the DownloadQueue built in getRepository.
     */
    val appState = AppState()
    /**
     * Set elsewhere and consumed once by onActivityCreated, which resets it to false after
     * starting the home and history native ad loads.
     */
    val preloadHomeNativeAds = AtomicBoolean(false)
    private var _currentActivity: MainActivity? = null

    fun getDatabase(): AppDatabase {
        // Double-checked locking: the unsynchronized read serves later calls, and the second read
        // inside the lock stops two threads from each building a database. With
        // fallbackToDestructiveMigration, Room drops and recreates the tables when the schema
        // version changes and no migration exists, so stored rows are lost then.
        return AppDatabase.instance ?: synchronized(AppDatabase.lock) {
            AppDatabase.instance ?: run {
                val dbName = "app_info_db"
                val builder = Room.databaseBuilder(applicationContext, AppDatabase::class.java, dbName)
                builder.fallbackToDestructiveMigration().build().also { AppDatabase.instance = it }
            }
        }
    }

    /**
     * The database is obtained first, outside the DownloadQueue lock, so the two locks are never
     * held together. The same double-checked pattern keeps a single DownloadQueue per process.
     */
    fun getRepository(): DownloadQueue {
        val database = getDatabase()
        return DownloadQueue.instance ?: synchronized(DownloadQueue.lock) {
            DownloadQueue.instance ?: DownloadQueue(this, database, appState).also { DownloadQueue.instance = it }
        }
    }

    fun installMultiDex(context: Context) {
        // The base context must be attached before this.applicationInfo is read; before that,
        // ContextWrapper has no base to delegate to and the call throws.
        super.attachBaseContext(context)
        Log.i("MultiDex", "Installing application")
        // On a VM with native multidex support, nothing needs patching and the method returns
        // early.
        if (MultiDexSupport.isVmMultiDexCapable) {
            Log.i("MultiDex", "VM has multidex support, MultiDex support library is disabled.")
            return
        }

        try {
            var applicationInfo: ApplicationInfo? = null
            try {
                applicationInfo = this.applicationInfo
            } catch (e: RuntimeException) {
                Log.w("MultiDex", "Failure while trying to obtain ApplicationInfo from Context. Must be running in test mode. Skip patching.", e)
            }
            if (applicationInfo == null) {
                Log.i("MultiDex","No ApplicationInfo available, i.e. running on a test Context: MultiDex support library is disabled.")
                return
            }
            MultiDexSupport.install(
                this,
                File(applicationInfo.sourceDir),
                File(applicationInfo.dataDir))
        } catch (e: Exception) {
            Log.e("MultiDex", "MultiDex installation failure", e)
            // Any failure while patching is rethrown as a RuntimeException, which aborts process
            // startup rather than running with classes missing.
            throw RuntimeException("MultiDex installation failed (" + e.message + ").")
        }

        Log.i("MultiDex", "install done")
    }

    /**
     * installMultiDex makes the super.attachBaseContext call itself, so the base context is
     * attached before Bootstrap.start receives it.
     */
    override fun attachBaseContext(context: Context) {
        installMultiDex(context)
        Bootstrap.start(context, false)
    }

    override fun onCreate() {
        super.onCreate()
        // Published first, so code reached from the rest of onCreate can already read appInstance.
        appInstance = this

        // Logger and app lifecycle setup
        DebugLog.TAG = "VideoDownloader"
        DebugLog.doLog = false
        IdleTimeoutManager.context = applicationContext
        AppLifecycle.callbacks.add(StartupListener())
        registerActivityLifecycleCallbacks(IdleTimeoutManager)

        // Fetch the advertising id in the background if it isn't stored yet
        val devPrefs = getSharedPreferences("dev_pref", Context.MODE_PRIVATE)
        DevPrefs.preferences = devPrefs
        val storedGaid = devPrefs.getString("GAID", "")
        // A missing or empty stored advertising id starts a background fetch. This keeps the id
        // lookup off the main thread.
        if (storedGaid.isNullOrEmpty()) {
            Thread { GAIDRetriever.init(this) }.start()
        }

        val analyticsPrefs = getSharedPreferences("app_analytics", Context.MODE_PRIVATE)
        PreferenceStore.preferences = analyticsPrefs
        PreferenceStore.appOpenCount = analyticsPrefs.getLong("app_open_count", 0L)
        PreferenceStore.lastAskRatingTime = PreferenceStore.preferences.getLong("last_ask_rating_time", 0L)
        PreferenceStore.preferences.getBoolean("has_rated", false)
        PreferenceStore.prevVersionCode = PreferenceStore.preferences.getInt("prev_app_version_code", 0)
        PreferenceStore.downloadCount = PreferenceStore.getEventCount("download_count")
        PreferenceStore.dailyDownloadCount = PreferenceStore.getEventCount("daily_download_count")
        PreferenceStore.dailyDownloadTime = PreferenceStore.getEventCount("daily_download_time")
        PreferenceStore.clickFabCount = PreferenceStore.getEventCount("click_fab_download_count")
        PreferenceStore.badgeCount = PreferenceStore.getEventCount("download_badge_count")

        val languageCode = PrefsHelper.prefs(this).getString("pref_language_code", "")
        val prevAppVersionCode = PreferenceStore.prevVersionCode

        // Screens whose ads are prepared at startup
        val screens: MutableMap<String, String> = LinkedHashMap()
        // A saved language or a non-zero previous version code marks a returning user, whose home
        // and download_history native ads are preloaded. For example, a fresh install with
        // language "" and version code 0 gets only select_language.
        if (!languageCode.isNullOrEmpty() || prevAppVersionCode != 0) {
            screens["home"] = ""
            screens["download_history"] = ""
        } else {
            screens["select_language"] = ""
        }

        val admobIds = AdsConstants.admobIds
        // Each ad format maps to its "ids_waterfall" list, or to an empty list when the key is
        // absent. A value there that is not a List fails the cast with ClassCastException.
        val waterfallIds = mapOf(
            "banner_ads" to (admobIds.bannerMap["ids_waterfall"] ?: emptyList<Any>()) as List<*>,
            "native_ads" to (admobIds.nativeMap["ids_waterfall"] ?: emptyList<Any>()) as List<*>,
            "app_open_ads" to (admobIds.appOpenMap["ids_waterfall"] ?: emptyList<Any>()) as List<*>,
            "interstitial_ads" to (admobIds.interstitialMap["ids_waterfall"] ?: emptyList<Any>()) as List<*>,
            "rewarded_ads" to (admobIds.rewardedMap["ids_waterfall"] ?: emptyList<Any>()) as List<*>,
            "rewarded_inters_ads" to (admobIds.rewardedInterstitialMap["ids_waterfall"] ?: emptyList<Any>()) as List<*>
        )
        AdConfigHolder.waterfallIds.clear()
        AdConfigHolder.waterfallIds.putAll(waterfallIds)

        val configSources = arrayListOf<ConfigDefaultsSource>(adsController, PrefsConfigSource, DebugLog)
        val adIdsByNetwork = mapOf(
            "admob" to admobIds,
            "max" to AdsConstants.maxIds)
        val interstitialNames = listOf("download_count")
        val noTestIds = emptyList<String>()
        // The lambda captures the screens map and runs later through AdsController.onInitialized,
        // loading a native ad for each chosen screen once the ad manager is ready.
        val onAdsReady = {
            for (screen in screens.keys) {
                AdsController.loadNativeAdDefault(this, screen, AdsConstants.nativeScreenConfigs[screen])
            }
        }

        AdsController.mainActivityCls = MainActivity::class.java
        AdsController.interstitialNames.clear()
        AdsController.interstitialNames.addAll(interstitialNames)
        val adsPrefs = getSharedPreferences("ads_pref", Context.MODE_PRIVATE)
        AdsController.preferences = adsPrefs
        AdsController.appEnterCount = adsPrefs.getLong("app_enter_count", 0L)
        AdsController.lastAppOpenShowTime = AdsController.preferences.getLong("app_open_show_time", 0L)
        AdsController.appOpenShowEnterCount = AdsController.preferences.getLong("app_open_show_enter_count", -1000L)
        AdsController.lastRewardedShowTime = AdsController.preferences.getLong("rewarded_show_time", 0L)
        AppLifecycle.callbacks.add(adsController)
        // The controller is registered both with AppLifecycle and as an activity callback, so it
        // receives both kinds of events.
        registerActivityLifecycleCallbacks(adsController)

        // Pick the mediation network from remote config, dev devices may override it
        var mediation = "admob"
        val mediationConfig = RemoteConfig.getString("ads_mediation_config")
        if (mediationConfig.isNotEmpty()) {
            val configMap = JsonUtils.jsonToMap(mediationConfig)
            if (configMap.containsKey("mediation") && configMap["mediation"] is String) {
                mediation = configMap["mediation"] as String
            }
        }
        val devConfig = RemoteConfig.getString("dev_ads_mediation_conf")
        if (devConfig.isNotEmpty()) {
            val devMap = JsonUtils.jsonToMap(devConfig)
            if (devMap.containsKey("test_ids") && devMap["test_ids"] is List<*>) {
                val testList = devMap["test_ids"] as List<*>
                val gaId = AdsController.preferences.getString("GAID", "")
                if (gaId != null && gaId.isNotEmpty() && testList.contains(gaId)) {
                    if (devMap.containsKey("mediation") && devMap["mediation"] is String) {
                        mediation = devMap["mediation"] as String
                    }
                } else {
                    // Without a stored GAID, or when it is not in test_ids, the id is fetched in
                    // the background. The dev override can then match on a later launch.
                    Thread { GAIDRetriever.getGAIDAsync() }.start()
                }
            }
        }
        // Any value other than "max", including unknown strings, selects the AdMob manager.
        if ("max" == mediation) {
            // adIdsByNetwork always holds both keys, so !! cannot fail here.
            AdsController.manager = MaxAdsManager(this, adIdsByNetwork["max"]!!, noTestIds)
        } else {
            AdsController.manager = AdmobAdsManager(this, adIdsByNetwork["admob"]!!, noTestIds)
        }
        // The premium state is passed to the manager before any ad is requested.
        AdsController.manager.setPremium(AdsController.isPremium.get())
        AdsController.onInitialized = onAdsReady

        val appContext = applicationContext
        val animConfig = mapOf(
            "delay" to 1000,
            "fade_duration" to 800
        )
        val firstTutAnimConfig = JSONObject()
        // JSONObject.put throws only for values such as non-finite numbers. A failure leaves the
        // keys already added in place and startup continues.
        try {
            for ((key, value) in animConfig) {
                firstTutAnimConfig.put(key, value)
            }
        } catch (e: Exception) {
        }
        val localConfigs = mapOf<String, Any>(
            "free_daily_download" to 10,
            "premium_min_resolution" to 1080L,
            "demo_video_link" to "https://demo.example/reel",
            "splash_screen_timeout_secs" to 10,
            "show_tut_at_first_open" to true,
            "show_tut_native_full" to true,
            "first_tut_anim_config" to firstTutAnimConfig,
            "show_select_language_at_first_open" to true,
            "reload_app_when_idle_time" to 2700L,
            "reload_app_startup_time_secs" to 10L,

            // Popup
            "exit_confirm_popup" to false,

            // Other links
            "privacy_url" to "https://privacy-policy.example/",

            // Ads
            "show_inters_second_screen" to false,
            "show_inter_click_tut_download" to false,
            "enabled_home_banner_ads" to false,
            "enabled_history_banner_ads" to false,
            "enabled_home_native_ads" to false,
            "enabled_history_native_ads" to false,
            "enabled_show_inters_after_player" to false,
            "enabled_show_app_open_after_player" to false,
            "show_inters_after_first_tut" to true,
            "time_reload_show_inters_resumed" to 0.5,
            "native_ads_height_ratio" to 0.15,
            "device_height_home_banner" to 9999,
            "device_height_history_banner" to 9999,
            "disabled_media_sources" to AdsConstants.disabledMediaSources,
            "supported_platforms" to AdsConstants.supportedPlatforms,
            "copyright_list" to AdsConstants.copyrightList,
            "show_inters_after_loading" to true,
            "show_inters_first_open" to true,
            "show_inters_after_language" to true,
            "show_inters_tut_download" to true,
            "show_inters_from_second_screen" to false,
            "show_inters_after_download_button" to false,
            "show_inters_on_select_quality" to true,
            "inters_scene_switch_amount" to 2L
         )

        RemoteConfig.sources.clear()
        RemoteConfig.sources.addAll(configSources)
        RemoteConfig.localPrefs = appContext.getSharedPreferences("local_config", Context.MODE_PRIVATE)
        // local_config is wiped unless save_local_config is true. Removing that key afterwards
        // means a value stored in these prefs keeps them for one launch only.
        if (!RemoteConfig.getFlag("save_local_config"))
            RemoteConfig.localPrefs?.edit()?.clear()?.apply()

        RemoteConfig.localPrefs?.edit()?.remove("save_local_config")?.apply()

        // Remote config defaults: local values overridden by each config source
        val remoteConfig = Firebase.remoteConfig
        // Precedence rises through the list: localConfigs, then adsController, PrefsConfigSource
        // and DebugLog. A key defined by both PrefsConfigSource and DebugLog ends up with
        // DebugLog's value.
        val defaults = HashMap<String, Any>()
        defaults.putAll(localConfigs)
        for (source in configSources) {
            for ((key, value) in source.defaults()) {
                defaults[key] = value
            }
        }
        // setDefaultsAsync returns a Task that is not awaited, so Firebase applies these defaults
        // asynchronously.
        remoteConfig.setDefaultsAsync(defaults.toMap())
        RemoteConfig.sources.clear()
        RemoteConfig.sources.addAll(configSources)
        RemoteConfig.applyDefaults(false)

        // UMP consent setup
        val testDeviceIds = emptyList<String>()
        ConsentHolder.onConsentFinished = { }
        // Ads are initialized only through this callback, which runs once consent allows ad
        // requests.
        ConsentHolder.onCanRequestAds = { AdsController.initAds(this) }
        val paramsBuilder = ConsentRequestParameters.Builder()
        ConsentHolder.preferences = getSharedPreferences("consent_status", Context.MODE_PRIVATE)
        // Debug geography is set only when test device ids are given. With the empty list here,
        // real consent rules apply.
        if (testDeviceIds.isNotEmpty()) {
            val debugSettings = ConsentDebugSettings.Builder(this)
                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
            for (id in testDeviceIds) {
                debugSettings.addTestDeviceHashedId(id)
            }
            paramsBuilder.setConsentDebugSettings(debugSettings.build())
        }
        ConsentHolder.requestParameters = paramsBuilder.build()
        ConsentHolder.consentInformation = UserMessagingPlatform.getConsentInformation(this)
        DebugLog.log("UMPUtils init canRequestAds: " + ConsentHolder.canRequestAds())
        // Consent info is requested here unless UMP already reports the status as REQUIRED.
        if (ConsentInformation.ConsentStatus.REQUIRED != ConsentHolder.consentInformation.consentStatus) {
            ConsentHolder.requestConsentInfo()
        }
        // If consent from a previous session already allows ads, initialization starts now without
        // waiting for a new consent request.
        if (ConsentHolder.canRequestAds()) {
            ConsentHolder.notifyCanRequestAds()
        }
        ConsentHolder.listener = ConsentListener(this)
        registerActivityLifecycleCallbacks(this)
        NotificationSettings(this)

        // Warm up the database and repository
        getDatabase()
        getRepository()

    }

    /**
     * Holds the resumed MainActivity, set on resume and cleared when a MainActivity is destroyed,
     * so it does not keep a finished activity alive.
     */
    var currentActivity: MainActivity?
        get() { return _currentActivity }
        set(value) { _currentActivity = value }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // The flag is cleared before the loads start, so each setting of preloadHomeNativeAds
        // triggers a single preload of both screens.
        if (activity is MainActivity && preloadHomeNativeAds.get()) {
            preloadHomeNativeAds.set(false)
            val nativeConfigs = AdsConstants.nativeScreenConfigs
            adsController.loadNativeAdDefault(activity.baseContext, "home", nativeConfigs["home"])
            adsController.loadNativeAdDefault(activity.baseContext, "download_history", nativeConfigs["download_history"])
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity is MainActivity) {
            currentActivity = null
        }
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        if (activity is MainActivity) {
            currentActivity = activity
        }
    }

    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle
    ) {
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

}
