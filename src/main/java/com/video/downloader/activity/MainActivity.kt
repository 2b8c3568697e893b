/*
 * Runs the app's single-activity navigation: each screen is a fragment passed to commitFragment,
 * which commits it directly or hands the commit to an interstitial step first. onCreate applies
 * the saved theme, night mode and locale, then starts consent, billing, remote config defaults and
 * fetch, ads and an in-app review request. After that it picks the first screen from install
 * state, idle timeout and splash config. Download urls from notification or share intents come
 * from getDownloadUrlFromIntent and are opened in home or parked in pendingUrl, which
 * consumePendingUrl hands out once. onResume uses IdleTimeoutManager's blockOneTime flag and
 * consume() to decide whether reloadAfterResume replaces the screen with a ReloadFragment while
 * ads reload.
 */
package com.video.downloader.activity

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment

import com.all.social.video.downloader.R
import com.android.billingclient.api.BillingClient
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.review.ReviewException
import com.google.firebase.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.remoteConfig

import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray

import unnamed.ActivityBinding
import unnamed.AdsController
import unnamed.SourceAvailability
import unnamed.AppContainer
import unnamed.BackPressedCallback
import unnamed.BindingUtils
import unnamed.ClientConfigSupplier
import unnamed.ConfirmCellularDialog
import unnamed.ConnectionStarter
import unnamed.ConsentCallback
import unnamed.ConsentFailureListener
import unnamed.ConsentHelper
import unnamed.ConsentHolder
import unnamed.DebugLog
import unnamed.DelayedAction
import unnamed.DownloadCallback
import unnamed.DownloadItem
import unnamed.DownloadQueue
import androidx.core.app.ActivityCompat
import unnamed.ForEachConsumer
import unnamed.HomeFragment
import unnamed.IdleTimeoutManager
import unnamed.InterstitialAds
import unnamed.LanguageSelectFragment
import unnamed.ShowFragmentAction
import unnamed.TaskCompleteAction
import unnamed.MapEntryConsumer
import androidx.core.content.ContextCompat
import unnamed.NotificationSettings
import unnamed.PaywallConfig
import unnamed.PaywallLauncher
import unnamed.ConfigDefaultsSource
import unnamed.PlayCoreLogger
import unnamed.PreferenceStore
import unnamed.PrefsConfigSource
import unnamed.PrefsHelper
import unnamed.PurchaseManager
import unnamed.QualitySheetFragment
import unnamed.QuitConfirmDialog
import unnamed.ReloadFragment
import unnamed.RemoteConfig
import unnamed.ResolutionParser
import unnamed.ReviewCallback
import unnamed.ReviewCompleteListener
import unnamed.ReviewErrorCodes
import unnamed.ReviewHelper
import unnamed.ReviewManager
import unnamed.ReviewStartRunnable
import unnamed.SettingsFragment
import unnamed.ShowInterstitialRunnable
import unnamed.SourceResolver
import unnamed.SplashFragment
import unnamed.StringHelper
import unnamed.SubscriptionCheck
import unnamed.TutorialFragment
import unnamed.UiCallback

class MainActivity : AppCompatActivity() {
    /**
     * Read by onNewIntent and reloadAfterResume; in this class it is only set from restored
     * fragments in onCreate and cleared in onDestroy.
     */
    var currentFragment: Fragment? = null
    var billingManager: PurchaseManager? = null
    /**
     * Task of the remote config fetch started in onCreate.
     */
    var initTask: Task<*>? = null
    var reviewHelper: ReviewHelper? = null
    /**
     * Remembered by startPurchase before any billing check, so it is kept even when the purchase
     * flow does not start.
     */
    var pendingDownloadItem: DownloadItem? = null
    var container: ViewGroup? = null
    var lastFragmentTag: String? = null
    /**
     * Elapsed-realtime stamp of the last store or read of pendingUrl; consumePendingUrl measures
     * its 90 s window from here.
     */
    var lastActivityTime = 0L
    /**
     * Screen tags in navigation order; cleared by first-open screens, the loading screen and every
     * reload.
     */
    val fragmentBackStack = ArrayList<String>()
    /**
     * Set when onCreate restores a SettingsFragment on top.
     */
    val settingsOpened = AtomicBoolean(false)

    /**
     * When true, the next onResume asks for the notification permission once and resets it.
     */
    val permissionPending = AtomicBoolean(false)
    /**
     * True only while a full reload (refreshOtherFormats) is running; the light reload path and
     * the ads-removed path set it false.
     */
    val reloadPending = AtomicBoolean(false)
    /**
     * Download url waiting for home to open; read and cleared by consumePendingUrl.
     */
    var pendingUrl = ""

    /** Returns the stored url only if it was stored within the last 90 seconds, and clears it. */
    fun consumePendingUrl(): String {
        val url = pendingUrl
        // Example: stored at 1,000,000 ms and read at 1,080,000 ms gives 80,000 ≤ 90,000, so the
        // url is returned; read at 1,095,000 ms it is dropped.
        val sessionStart = SystemClock.elapsedRealtime() - lastActivityTime <= 90000L
        pendingUrl = ""
        // The timer restarts on every read, even when the url was empty or expired.
        lastActivityTime = SystemClock.elapsedRealtime()
        return if (sessionStart) url else ""
    }

    fun startDownload(downloadItem: DownloadItem, showInter: Boolean) {
        // A dialog or fragment transaction on a finishing activity would fail, so the call is
        // ignored.
        if (isDestroyed || isFinishing) return

        val viewModel = AppContainer.getInstance().downloadQueue()
        // On cellular the enqueue is left to the dialog's DownloadCallback, which holds the queue,
        // item, activity and interstitial flag.
        if (DownloadQueue.isUsingCellular(baseContext)) {
            val dialog = ConfirmCellularDialog(
                downloadItem,
                DownloadCallback(viewModel, downloadItem, this, showInter)
            )
            dialog.show(supportFragmentManager, "DialogDownloadWithCellular")
        } else {
            viewModel.enqueue(downloadItem, false)
            if (showInter) {
                InterstitialAds.showInterstitial(this, "enqueue_download")
            }
        }

        // The event and daily count are recorded whether or not the cellular dialog later
        // confirms.
        PreferenceStore.logEvent(Bundle().apply { putString("url", downloadItem.url); putString("source", downloadItem.site) }, "download_link_start")
        // Pre-increment, so the persisted value equals the new in-memory count.
        PreferenceStore.putLong("daily_download_count", ++PreferenceStore.dailyDownloadCount)

        // Closes the quality picker that started this download, if it is still showing.
        val fragment = supportFragmentManager.findFragmentByTag("BottomSheetDownload")
        if (fragment is QualitySheetFragment) {
            fragment.dismissAllowingStateLoss()
        }
    }

    fun getDownloadUrlFromIntent(intent: Intent?): String {
        // Intents reopened from the recents list carry the old extras, so they are skipped to
        // avoid reprocessing the same url.
        if (intent != null && (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            val bundle = intent.extras
            if (bundle != null) {
                var downloadUrl: String
                val messageExtras = intent.extras
                // Only push-notification intents carry a message id
                if (messageExtras != null && messageExtras.containsKey("google.message_id")) {
                    // A direct url in the notification takes precedence over a configured video
                    // list.
                    downloadUrl = if (bundle.containsKey("gid.download_url")) {
                        bundle.getString("gid.download_url", "")
                    } else if (bundle.containsKey("gid.key_get_videos")) {
                        // The extra's value is used as a remote config key whose value is a JSON
                        // array of urls.
                        val baseUrl = bundle.getString("gid.key_get_videos", "")
                        if (baseUrl.isNotEmpty()) {
                            val json = RemoteConfig.getString(baseUrl)
                            // A blank or malformed value gives an empty list, and the result
                            // becomes "".
                            val mirrors: List<String> = if (json.isBlank()) {
                                emptyList()
                            } else {
                                try {
                                    val array = JSONArray(json)
                                    List(array.length()) { array.getString(it) }
                                } catch (e: Exception) {
                                    emptyList()
                                }
                            }
                            val context = baseContext
                            if (mirrors.isNotEmpty()) {
                                // Rotate through the configured videos on each notification open
                                val prefs = context.getSharedPreferences("video_rotation_store", Context.MODE_PRIVATE)
                                val size = mirrors.size
                                // Rotation keyed by the config key. With 3 urls and stored 2, it
                                // returns mirrors[2] and stores 0. A stored index that is no
                                // longer in range, like 5, restarts at 0 and stores 1.
                                val index = prefs.getInt(baseUrl, 0).let { if (it < size) it else 0 }
                                val nextIndex = ((index + 1) % mirrors.size)
                                prefs.edit().putInt(baseUrl, nextIndex).apply()
                                mirrors[index]
                            } else ""
                        } else ""
                    } else ""
                    val message = "getDownloadUrlFromIntent: ${bundle.getString("gid.key_get_videos", "")} , $downloadUrl"
                    // Logging errors fall back to stdout so they never break intent handling.
                    try {
                        DebugLog.log(message)
                    } catch (e: Throwable) {
                        println("DEBUG: $message")
                    }
                } else {
                    downloadUrl = ""
                }
                // Share intents, and notifications that yielded no url, fall back to the shared
                // text.
                if (downloadUrl.isEmpty()) {
                    downloadUrl = bundle.getString(Intent.EXTRA_TEXT) ?: ""
                }
                return downloadUrl
            }
        }
        // Null intents, relaunches from recents and intents without extras give "".
        return ""
    }

    /**
     * Only non-home screens with animate true consult remote config. Otherwise the interstitial
     * flag stays true, so any back-stack commit goes through ShowInterstitialRunnable.
     */
    fun commitFragment(fragment: Fragment, tag: String, addToBackStack: Boolean = true, animate: Boolean = true) {
        val commit = ShowFragmentAction(this, fragment, tag)
        var shouldShowInterstitial = true
        if (animate && fragment !is HomeFragment) {
            val showOnSecondScreen = RemoteConfig.getBoolean("show_inters_second_screen")
            val isFirstOpen = fragment.arguments?.getBoolean("isFirstOpen") ?: false
            // With the config on, a back-stack push that is not a first open asks
            // canShowInterstitial(). With it off, the flag is false. A first open with the config
            // on gets true.
            shouldShowInterstitial = if (showOnSecondScreen && addToBackStack && !isFirstOpen) {
                InterstitialAds.canShowInterstitial()
            } else {
                showOnSecondScreen
            }
        }
        // Only back-stack navigations reach ShowInterstitialRunnable, which is handed the commit
        // action along with the first-open flag and tag.
        if (addToBackStack && shouldShowInterstitial) {
            val isFirstOpen = fragment.arguments?.getBoolean("isFirstOpen")
            runOnUiThread(ShowInterstitialRunnable(isFirstOpen, tag, this, commit, 8))
            return
        }
        // Screens not added to the back stack, such as loading and reload, are always committed at
        // once.
        commit.invoke()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered first; the callback field's initializer has already run at construction.
        onBackPressedDispatcher.addCallback(this, backPressedCallback)
        // Stored values 1 to 11 pick a numbered style and anything else picks the default. It must
        // come before setContentView to affect the inflated views.
        val themeColor = PrefsHelper.prefs(baseContext).getInt("pref_theme_color", 0)
        setTheme(
            when (themeColor) {
                1 -> R.style.AppTheme1
                2 -> R.style.AppTheme2
                3 -> R.style.AppTheme3
                4 -> R.style.AppTheme4
                5 -> R.style.AppTheme5
                6 -> R.style.AppTheme6
                7 -> R.style.AppTheme7
                8 -> R.style.AppTheme8
                9 -> R.style.AppTheme9
                10 -> R.style.AppTheme10
                11 -> R.style.AppTheme11
                else -> R.style.AppTheme
            }
        )
        // A saved choice wins. On first run the system night setting is read and saved, so later
        // runs no longer follow the system.
        val isDarkMode = if (PrefsHelper.prefs(baseContext).contains("pref_dark_mode")) {
            PrefsHelper.prefs(baseContext).getBoolean("pref_dark_mode", false)
        } else {
            null
        } ?: let {
            val isNight = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
            PrefsHelper.prefs(baseContext).edit().putBoolean("pref_dark_mode", isNight).apply()
            isNight
        }
        // Applied only on a fresh start; on recreation the mode already set stays in effect.
        if (savedInstanceState == null) {
            if (isDarkMode) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        // Locale is set before the layout is inflated so strings load in the chosen language.
        val lang = PrefsHelper.prefs(applicationContext).getString("pref_language_code", "")
        if (!lang.isNullOrEmpty()) {
            setAppLocale(lang)
        }
        setContentView(R.layout.activity_main)
        val binding = BindingUtils.bind(
            window.decorView.findViewById<ViewGroup>(android.R.id.content),
            0,
            R.layout.activity_main
        ) as ActivityBinding
        billingManager = PurchaseManager(applicationContext)
        val configSupplier = ClientConfigSupplier(14)
        val consentHelper = ConsentHelper(1)
        ConsentHolder.consentInformation.requestConsentInfoUpdate(
            this,
            ConsentHolder.requestParameters,
            ConsentCallback(this, consentHelper, configSupplier),
            ConsentFailureListener(consentHelper)
        )
        // Defaults from every source are merged with putAll, so for a duplicate key the later
        // source in this list wins.
        val configProviders = arrayListOf<ConfigDefaultsSource>(
            AdsController, billingManager!!
        ).also { providers ->
            providers.addAll(SourceResolver.extractors)
            providers.add(SourceResolver.store)
            providers.add(PrefsConfigSource)
            providers.add(SourceAvailability)
            providers.add(PaywallConfig.INSTANCE)
        }
        PaywallConfig.listener = WeakReference(billingManager!!)
        val weeklyProductId = PaywallConfig.weeklyProductId
        val yearlyProductId = PaywallConfig.yearlyProductId
        val monthlyProductId = PaywallConfig.monthlyProductId
        billingManager!!.setProductIds(listOf(weeklyProductId, yearlyProductId, monthlyProductId))
        // Replaced rather than appended, so a recreated activity does not register the sources
        // twice.
        RemoteConfig.sources.clear()
        RemoteConfig.sources.addAll(configProviders)
        val defaults = HashMap<String, Any>()
        for (source in RemoteConfig.sources) {
            defaults.putAll(source.defaults())
        }
        // Firebase defaults are set only when at least one source supplied a key.
        if (defaults.isNotEmpty()) {
            Firebase.remoteConfig.setDefaultsAsync(defaults.toMap())
        }
        // The same fetch task is given to the billing connection starter and to the completion
        // action added after screen selection.
        val task = RemoteConfig.fetch(120L)
        initTask = task
        AdsController.loadAds(true, this)
        AdsController.attach(this)
        // The purchases observer is bound to this activity's lifecycle, so it stops when the
        // activity is destroyed.
        billingManager?.let { manager ->
            manager.billingClient.startConnection(ConnectionStarter(12, manager, task))
            manager.purchases.observe(this, UiCallback(5, manager, this))
        }
        val viewModel = AppContainer.getInstance().downloadQueue()
        val prevVersionCode = PreferenceStore.prevVersionCode

        // Restored after recreation: the fragment manager already shows a screen, so only the tag
        // list is rebuilt as home, plus settings if settings is on top.
        if (supportFragmentManager.fragments.isNotEmpty()) {
            val fragment = supportFragmentManager.fragments.last()
            currentFragment = fragment
            fragmentBackStack.clear()
            fragmentBackStack.add("FragmentHome")
            if (fragment is SettingsFragment) {
                fragmentBackStack.add("FragmentSettings")
                settingsOpened.set(true)
            }
            // blockOneTime is cleared so the reload is not suppressed. consume() runs afterwards
            // so onResume, which acts only while isNotYetConsumed() is true, does not repeat the
            // reload.
            if (IdleTimeoutManager.isTimedOut()) {
                IdleTimeoutManager.blockOneTime = false
                reloadAfterResume(true)
                IdleTimeoutManager.consume()
            }
        } else {
            // Fresh start: open count is raised and persisted; the review request below needs it
            // at 2 or more.
            viewModel.readySource.task.addOnCompleteListener(TaskCompleteAction(viewModel, 11))
            val editor = PreferenceStore.preferences.edit()
            editor.putLong("app_open_count", ++PreferenceStore.appOpenCount)
            editor.apply()

            // No language chosen and no previous version recorded means a first install, so a
            // first-open loading screen with a 10,000 ms timeout is shown.
            if (lang.isNullOrEmpty() && prevVersionCode == 0) {
                openLoadingScreen(true, 10000L, "")
            } else {
                val deepLinkUrl = getDownloadUrlFromIntent(intent)
                if (deepLinkUrl.isNotEmpty()) {
                    // An incoming link blocks the one-time resume interstitial so the link opens
                    // without it.
                    IdleTimeoutManager.blockOneTime = true
                }
                if (IdleTimeoutManager.isTimedOut()) {
                    IdleTimeoutManager.blockOneTime = false
                    AdsController.resetShowState()
                    // The link is parked with a fresh timestamp so the reload flow can pass it to
                    // home within 90 s.
                    pendingUrl = deepLinkUrl
                    lastActivityTime = SystemClock.elapsedRealtime()
                    reloadAfterResume(true)
                    IdleTimeoutManager.consume()
                } else {
                    // Timeout is in seconds, so 5 becomes 5,000 ms. The splash only shows when the
                    // timeout is positive and ads are not removed, and blockOneTime keeps the
                    // first onResume from reloading.
                    val timeoutSeconds = RemoteConfig.getLong("splash_screen_timeout_secs")
                    if (timeoutSeconds > 0L && billingManager?.isAdsRemoved() != true) {
                        AdsController.resetShowState()
                        IdleTimeoutManager.blockOneTime = true
                        openLoadingScreen(false, timeoutSeconds * 1000L, deepLinkUrl)
                    } else {
                        openHome(deepLinkUrl, addToBackStack = false, isFirstOpen = false)
                    }
                }
            }
        }

        // Runs when the remote config fetch completes, whichever screen was chosen.
        task.addOnCompleteListener(TaskCompleteAction(this, 26))
        reviewHelper = ReviewHelper(applicationContext, mapOf("download_count" to 2))
        val helper = reviewHelper
        // A review flow is requested only when no review info is cached and the app has been
        // opened at least twice.
        if (helper != null && helper.reviewInfo == null && PreferenceStore.appOpenCount >= 2L) {
            val flowWrapper = helper.reviewManager
            if (flowWrapper != null) {
                val manager = flowWrapper.delegate
                val logger = ReviewManager.logger
                logger.info("requestInAppReview (%s)", manager.packageName)
                val client = manager.serviceClient
                val reviewTask: Task<Any?>
                // Without a Play service client the task fails at once with ReviewException(-1);
                // the message is only formatted.
                if (client == null) {
                    if (Log.isLoggable("PlayCore", Log.ERROR)) {
                        Log.e(
                            "PlayCore",
                            PlayCoreLogger.format(
                                logger.tag,
                                "Play Store app is either not installed or not the official version"
                            )
                        )
                    }
                    val errorCode = -1
                    val message = String.format(
                        Locale.getDefault(),
                        "Review Error(%d): %s",
                        errorCode,
                        if (ReviewErrorCodes.messages.containsKey(errorCode)) {
                            StringHelper.concat(
                                ReviewErrorCodes.messages[errorCode] as String,
                                " (https://developer.android.com/reference/com/google/android/play/core/review/model/ReviewErrorCode.html#",
                                ReviewErrorCodes.anchors[errorCode] as String,
                                ")"
                            )
                        } else ""
                    )
                    reviewTask = Tasks.forException<Any?>(ReviewException(errorCode))
                } else {
                    // Otherwise the request is posted to the client's handler, and source
                    // completes the task.
                    val source = TaskCompletionSource<Any?>()
                    val callback = ReviewCallback(manager, source, source)
                    client.handler().post(ReviewStartRunnable(client, source, source, callback))
                    reviewTask = source.task
                }
                // Both branches end in the same listener, which gets either the failure or the
                // result.
                reviewTask.addOnCompleteListener(ReviewCompleteListener(helper, 3))
            }
        }

        val context = baseContext
        // A missing package entry gives 0, which is stored as the previous version below.
        val versionCode = try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            0
        }
        // Upgrades from versions 1 through 25 get the delayed action after 1 s; 0 (fresh install
        // or unreadable) does not.
        if (prevVersionCode in 1..<26) {
            Handler(Looper.getMainLooper()).postDelayed(DelayedAction(this, 2), 1000L)
        }
        // Saved after the comparison, so the next launch compares against this version.
        PreferenceStore.prevVersionCode = versionCode
        val versionEditor = PreferenceStore.preferences.edit()
        versionEditor.putInt("prev_app_version_code", versionCode)
        versionEditor.apply()
        try {
            // Errors thrown while getting the token are swallowed so onCreate can finish.
            FirebaseMessaging.getInstance().token.addOnCompleteListener(TaskCompleteAction(null, 24))
        } catch (_: Throwable) {
        }
        // Keeps the notification preference in line with the actual permission on every create.
        if (NotificationSettings.instance != null) {
            val isSubscribed = NotificationSettings.hasPermission(baseContext)
            PrefsHelper.prefs(baseContext).edit().putBoolean("pref_noti5_download", isSubscribed).apply()
        }
        baseContext.getSharedPreferences("com.google.android.gms.measurement.prefs", Context.MODE_PRIVATE)
            .all.forEach(MapEntryConsumer(ForEachConsumer(6)))
    }

    override fun onDestroy() {
        // Ends the billing connection unless it is already closed.
        billingManager?.billingClient?.let { client ->
            if (client.connectionState != BillingClient.ConnectionState.CLOSED) {
                client.endConnection()
            }
        }
        val viewModel = AppContainer.getInstance().downloadQueue()
        val retainOnDestroy = viewModel.retainOnDestroy
        // Unless a caller asked to keep them, queued downloads are cleared with the activity. The
        // flag is reset afterwards, so each request covers one destroy.
        if (!retainOnDestroy.get()) {
            viewModel.downloadsLiveData.value = ArrayList()
            viewModel.pendingItems.clear()
        }
        retainOnDestroy.set(false)
        currentFragment = null
        backPressedCallback.remove()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The debug extras work only in debuggable builds. A negative or missing resolution gives
        // null, and either debug action ends handling.
        val isDebugBuild = (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (isDebugBuild && intent.hasExtra("debug_premium_min_resolution")) {
            val value = intent.getLongExtra("debug_premium_min_resolution", -1L)
            ResolutionParser.cachedPremiumMinResolution = value.takeIf { it >= 0 }
            return
        }
        if (isDebugBuild && intent.getBooleanExtra("debug_paywall_preview", false)) {
            PaywallLauncher.showDebugPreview(
                this,
                intent.getBooleanExtra("debug_paywall_no_trial", false)
            )
            return
        }
        val downloadUrl = getDownloadUrlFromIntent(intent)
        if (downloadUrl.isEmpty()) return
        // While an idle timeout is pending, or a reload screen is showing, the url is parked for
        // the reload flow instead of replacing the screen.
        if (IdleTimeoutManager.isNotYetConsumed() && IdleTimeoutManager.isTimedOut()) {
            pendingUrl = downloadUrl
            lastActivityTime = SystemClock.elapsedRealtime()
            return
        }
        if (currentFragment is ReloadFragment) {
            pendingUrl = downloadUrl
            lastActivityTime = SystemClock.elapsedRealtime()
            return
        }
        // onNewIntent runs before the following onResume, so this blocks the resume interstitial
        // or reload for that one resume.
        IdleTimeoutManager.blockOneTime = true
        openHome(downloadUrl)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request 1001, the code used in onResume, with a granted first result (0) turns the
        // preference on; a denial leaves it unchanged.
        if (NotificationSettings.instance != null && requestCode == 1001 &&
            !(grantResults.isEmpty() || grantResults[0] != 0)) {
            PrefsHelper.prefs(baseContext).edit().putBoolean("pref_noti5_download", true).apply()
        }
    }

    override fun onResume() {
        super.onResume()
        billingManager?.onResumed(this)

        val resumeMessage = "IdleTimeout MainActivity resume notYetConsume=${IdleTimeoutManager.isNotYetConsumed()}, " +
            "blockOneTime=${IdleTimeoutManager.blockOneTime}, " +
            "timedOut=${IdleTimeoutManager.isTimedOut()}"
        try {
            DebugLog.log(resumeMessage)
        } catch (e: Throwable) {
            println("DEBUG: $resumeMessage")
        }

        // Once per timeout cycle: a timeout forces a full reload. Otherwise, unless blocked, a
        // light reload runs only if the resume interval has passed. The cycle is then consumed.
        if (IdleTimeoutManager.isNotYetConsumed()) {
            if (IdleTimeoutManager.isTimedOut()) {
                reloadAfterResume(true)
            } else if (!IdleTimeoutManager.blockOneTime) {
                if (InterstitialAds.isResumeIntervalPassed()) {
                    reloadAfterResume(false)
                } else {
                    try {
                        DebugLog.log("IdleTimeout skip short resume inter: within interval_show_resume")
                    } catch (e: Throwable) {
                        println("DEBUG: IdleTimeout skip short resume inter: within interval_show_resume")
                    }
                }
            }
            IdleTimeoutManager.consume()
        }

        // Always cleared, so a block covers one resume only.
        IdleTimeoutManager.blockOneTime = false

        // getAndSet shows a pending resume interstitial at most once.
        if (InterstitialAds.pendingResumeShow.getAndSet(false)) {
            InterstitialAds.showOnEvent(this, "on_resumed")
        }

        if (permissionPending.get()) {
            permissionPending.set(false)
            // Asked only on API 33+ and only if not yet granted; the result arrives in
            // onRequestPermissionsResult with code 1001.
            if (NotificationSettings.instance != null && Build.VERSION.SDK_INT >= 33) {
                if (ContextCompat.checkSelfPermission(
                        this,
                        "android.permission.POST_NOTIFICATIONS"
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf("android.permission.POST_NOTIFICATIONS"),
                        1001
                    )
                }
            }
        }
    }

    fun openHome(
        downloadUrl: String = "",
        addToBackStack: Boolean,
        isFirstOpen: Boolean = false,
        deferFirstOpenTutorial: Boolean = false,
    ) {
        // An empty argument takes the parked url, if still within 90 s. A non-empty argument
        // leaves pendingUrl in place.
        val url = downloadUrl.ifEmpty { consumePendingUrl() }
        val fragment = HomeFragment().apply {
            arguments = Bundle().apply {
                putBoolean("deferFirstOpenTutorial", deferFirstOpenTutorial)
                putBoolean("isFirstOpen", isFirstOpen)
                putString("downloadUrl", url)
            }
        }
        // Home skips the remote config check in commitFragment, so with a back-stack push it
        // always takes the interstitial path.
        commitFragment(fragment, "FragmentHome", addToBackStack)
    }

    fun openHome(downloadUrl: String) {
        openHome(downloadUrl, addToBackStack = false, isFirstOpen = false)
    }

    fun handleDownloadUrl(downloadUrl: String, addToBackStack: Boolean) {
        // The onboarding paywall follows only when enabled, ads are not removed, it was never
        // shown, and an offer exists (v2 offers or product details).
        val isOnboardingEnabled = PaywallConfig.afterOnboarding
        val isAdsRemoved = billingManager?.isAdsRemoved() == true
        val paywallShown = applicationContext.getSharedPreferences("paywall", 0)
            .getBoolean("onboarding_paywall_shown", false)
        val canShowPaywall =
            billingManager.let { pm ->
                pm != null &&
                    ((PaywallConfig.paywallVersion.equals("v2", true)
                        && SubscriptionCheck.buildOffers(pm) != null) ||
                        (pm.isBillingSupported() &&
                            pm.isBillingSupported() &&
                            pm.findProductDetails() != null))
            }
        if (isOnboardingEnabled && !isAdsRemoved && !paywallShown && canShowPaywall) {
            // Home defers its tutorial and is not put on the back stack, then the delayed action
            // is posted after it.
            openHome(downloadUrl, addToBackStack = false, isFirstOpen = true, deferFirstOpenTutorial = true)
            Handler(Looper.getMainLooper()).post(DelayedAction(this, 1))
            return
        }
        openHome(downloadUrl, addToBackStack, isFirstOpen = true)
    }

    fun openLoadingScreen(isFirstOpen: Boolean, timeOutInMillis: Long, downloadUrl: String) {
        // Always committed off the back stack, so the loading screen never waits on an
        // interstitial.
        fragmentBackStack.clear()
        val fragment = SplashFragment().apply {
            arguments = Bundle().apply {
                putBoolean("isFirstOpen", isFirstOpen)
                putLong("timeOutInMillis", timeOutInMillis)
                putString("downloadUrl", downloadUrl)
            }
        }
        commitFragment(fragment, "FragmentLoading", false)
    }

    fun openLanguageSelect(addToBackStack: Boolean, isFirstOpen: Boolean) {
        // A first-open picker starts a new navigation history and commits with animate false,
        // skipping the remote config check.
        if (isFirstOpen) {
            fragmentBackStack.clear()
        }
        val fragment = LanguageSelectFragment().apply {
            arguments = Bundle().apply {
                putBoolean("isFirstOpen", isFirstOpen)
            }
        }
        commitFragment(fragment, "SelectLanguageFragment", addToBackStack, !isFirstOpen)
    }

    fun openTutorial(
        isFirstOpen: Boolean = false,
        timeCheckShowInters: Long = 0L,
        openHomeOnSkip: Boolean? = null,
    ) {
        if (isFirstOpen) {
            fragmentBackStack.clear()
        }
        val fragment = TutorialFragment().apply {
            arguments = Bundle().apply {
                putBoolean("isFirstOpen", isFirstOpen)
                putLong("timeCheckShowInters", timeCheckShowInters)
            }
        }
        // On first open a non-null openHomeOnSkip is used as the back-stack flag with animate off;
        // every other call uses commitFragment's defaults.
        if (isFirstOpen && openHomeOnSkip != null) {
            commitFragment(fragment, "FragmentTutorial", openHomeOnSkip, false)
        } else {
            commitFragment(fragment, "FragmentTutorial")
        }
    }

    fun setAppLocale(langCode: String) {
        PrefsHelper.prefs(baseContext).edit().putString("pref_language_code", langCode).apply()
        val parts = langCode.split("-")
        // "pt-BR" gives Locale("pt", "BR") and "en" gives Locale("en"); with more hyphens only the
        // first two parts are used.
        val locale = if (parts.size == 1) Locale(langCode) else Locale(parts[0], parts[1])
        Locale.setDefault(locale)
        val config = resources.configuration.apply {
            this.locale = locale
            setLayoutDirection(locale)
        }
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    fun showQuitConfirm() {
        QuitConfirmDialog().show(supportFragmentManager, "PopupConfirmQuit")
    }

    fun startPurchase(downloadItem: DownloadItem?, url: String?) {
        if (isDestroyed || isFinishing) return
        pendingDownloadItem = downloadItem
        val billing = billingManager ?: return
        // Billing not ready: a toast is shown, with any toast error ignored, and a reconnect is
        // started instead of a purchase.
        if (!billing.isBillingSupported()) {
            try {
                Toast.makeText(baseContext, R.string.message_billing_not_support, Toast.LENGTH_LONG).show()
            } catch (_: Throwable) {
            }
            billing.reconnect()
            return
        }
        // Billing is supported here, so this branch runs only when no product details exist. It
        // buys directly unless a v2 paywall has offers.
        if (!billing.isBillingSupported() || billing.findProductDetails() == null) {
            if (!PaywallConfig.paywallVersion.equals("v2", true) || SubscriptionCheck.buildOffers(billing) == null) {
                billing.launchPurchase(this)
                return
            }
        }
        // Reached when product details exist, or under v2 with offers; the paywall gets the url.
        PaywallLauncher.show(this, url, null)
    }

    fun reloadAfterResume(refreshOtherFormats: Boolean) {
        val reloadMessage = "IdleTimeout softReloadOnResume refreshOtherFormats=$refreshOtherFormats"
        try {
            DebugLog.log(reloadMessage)
        } catch (e: Throwable) {
            println("DEBUG: $reloadMessage")
        }
        val billing = billingManager
        // With ads removed no reload screen is shown. Home opens if a full reload finds no screen
        // or a url is waiting.
        if (billing != null && billing.isAdsRemoved()) {
            try {
                DebugLog.log("IdleTimeout softReloadOnResume skip: removed ads")
            } catch (e: Throwable) {
                println("DEBUG: IdleTimeout softReloadOnResume skip: removed ads")
            }
            reloadPending.set(false)
            if (refreshOtherFormats && currentFragment == null) {
                openHome(consumePendingUrl(), addToBackStack = false, isFirstOpen = false)
                return
            }
            if (pendingUrl.length > 0) {
                openHome(consumePendingUrl(), addToBackStack = false, isFirstOpen = false)
            }
            return
        }
        AdsController.resetShowState()
        val backStack = fragmentBackStack
        var reloadShowInterInMillis: Long? = null
        var shouldWaitForReadyToShowInter = true
        // Full reload: config is refetched, every ad is dropped and loaded again, and the reload
        // screen does not wait.
        if (refreshOtherFormats) {
            RemoteConfig.fetch(120L)
            reloadPending.set(true)
            lastFragmentTag = null
            AdsController.clearInterstitialAds()
            AdsController.clearNativeAds()
            AdsController.adsManager?.destroyAds()
            AdsController.adsManager?.reset()
            AdsController.loadAds(true, this)
            shouldWaitForReadyToShowInter = false
        } else {
            reloadPending.set(false)
            // Light reload remembers the screen to return to: top of the tag list, else the
            // current fragment's tag, else "FragmentHome".
            lastFragmentTag = backStack.lastOrNull() ?: currentFragment?.tag ?: "FragmentHome"
            if (AdsController.isInterstitialAvailable()) {
                // Config is in seconds, so 3 gives 3,000 ms for the reload screen to wait on the
                // ready interstitial.
                reloadShowInterInMillis = RemoteConfig.getLong("time_reload_show_inters_resumed") * 1000L
            } else {
                AdsController.adsManager?.reset()
                AdsController.loadAds(true, this)
                shouldWaitForReadyToShowInter = false
            }
        }
        // History restarts after a reload. The reload screen is committed directly because it is
        // not on the back stack.
        backStack.clear()
        val fragment = ReloadFragment().apply {
            arguments = Bundle().apply {
                putBoolean("waitForTimeout", shouldWaitForReadyToShowInter)
                putBoolean("navigateHomeAfter", refreshOtherFormats)
                if (reloadShowInterInMillis != null) {
                    putLong("timeOutInMillis", reloadShowInterInMillis)
                }
            }
        }
        commitFragment(fragment, "FragmentReloadApp", false)
    }

    /**
     * Initialized at construction, before onCreate registers it; onDestroy removes it.
     */
    val backPressedCallback = BackPressedCallback(this)
}
