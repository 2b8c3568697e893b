/*
 * Hosts the home screen: a URL input, the download list and a toolbar, driven by LiveData fields
 * that observers inside this class react to. onCreateView wires the adapter, the observers, the
 * result launchers and the ads, then reads the fragment arguments to prefill a URL or start the
 * first-run tutorial. onClick routes the toolbar buttons, and the download button publishes the
 * input text through urlData, either at once or after an interstitial. The urlHandled flag ties
 * the argument and tutorial paths to onResume, which otherwise pastes from the clipboard.
 * onDestroy detaches listeners and releases the extractors.
 */
package unnamed

import android.content.ClipboardManager
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.all.social.video.downloader.R
import com.video.downloader.activity.MainActivity
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

class HomeFragment : BaseFragment(), View.OnClickListener {

    lateinit var binding: FragmentHomeBinding
    lateinit var contentLauncher: ActivityResultLauncher<*>
    lateinit var documentLauncher: ActivityResultLauncher<*>
    var tutorialShown = false
    var showcaseView: ShowcaseView? = null
    val downloadCountData = MutableLiveData<Long>()
    val showInterstitialData = MutableLiveData<Boolean>()
    /**
     * Attached to resumeEvents only between onResume and onPause, so list refreshes reach the
     * fragment only while it is resumed.
     */
    val listRefreshObserver = ResumeObserver(this, 2)
    val loginStateData = MutableLiveData("")
    /**
     * Starts as null rather than empty, so its observer's first value is null.
     */
    val sharedLinkData = MutableLiveData<String?>(null)
    val urlData = MutableLiveData<String>()
    /**
     * Set to true when the input was filled from a launch argument or the demo link, so the next
     * onResume skips its clipboard paste once and then clears the flag.
     */
    val urlHandled = AtomicBoolean(false)
    var demoVideoLink: String? = ""
    /**
     * Handed to PreferenceStore in onCreateView, which lets code outside this fragment push new
     * badge counts to it.
     */
    val badgeCountData = MutableLiveData<Long>()
    val resumeEvents = MutableLiveData<Any>()

    /**
     * Returns the same container that the home banner ad is placed into in onCreateView.
     */
    override fun getContainerView(): ViewGroup {
        return binding.container
    }

    /**
     * The adapter is attached and all observers are registered before the arguments are read, so
     * the urlData value set from an argument reaches an observer that is already registered.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        PreferenceStore.trackScreen("HomeScreenView")
        binding = FragmentHomeBinding.inflate(inflater, container, false)
        binding.urlInput.setOnPasteClickListener(PasteListener(this, 0))
        val downloadQueue = AppContainer.getInstance().downloadQueue()
        val recyclerView = binding.recyclerView
        val listAdapter = DownloadListAdapter(downloadQueue, recyclerView, 0, false)
        listAdapter.itemClickListener = HomeFragmentAction(this, downloadQueue)
        listAdapter.itemActionListener = DownloadItemAction(this, downloadQueue, 0)
        listAdapter.retryListener = HomeFragmentAction(this, 1)
        listAdapter.cancelListener = HomeFragmentAction(this, 2)
        listAdapter.infoClickListener = DownloadItemAction(this, downloadQueue, 1)
        listAdapter.mode = 0
        listAdapter.setup()
        listAdapter.refresh()
        binding.recyclerView.setAdapter(listAdapter)
        // A null item animator turns off RecyclerView's add, remove and change animations for the
        // download list.
        binding.recyclerView.setItemAnimator(null as RecyclerView.ItemAnimator?)
        val app = requireActivity().application
        // Throws IllegalArgumentException for local and anonymous classes
        val viewModel = ViewModelProvider(
            viewModelStore,
            ViewModelProvider.AndroidViewModelFactory.getInstance(app)
        ).get(HomeViewModel::class.java)
        viewModel.liveData.observe(viewLifecycleOwner, HomeObserver(this, 0))
        downloadCountData.observe(viewLifecycleOwner, ObserverAdapter(1, HomeFragmentAction(this, 3)))
        showInterstitialData.observe(viewLifecycleOwner, ObserverAdapter(1, HomeFragmentAction(this, 4)))
        sharedLinkData.observe(viewLifecycleOwner, ObserverAdapter(1, HomeFragmentAction(this, 5)))
        urlData.observe(viewLifecycleOwner, ObserverAdapter(1, HomeFragmentAction(this, 6)))
        LoginState.state.observe(viewLifecycleOwner, ObserverAdapter(1, HomeFragmentAction(this, 7)))
        loginStateData.observe(viewLifecycleOwner, ObserverAdapter(1, HomeFragmentAction(this, 8)))
        downloadQueue.listener = HomeFragmentAction(this, 9)
        contentLauncher = registerForActivityResult(
            ResultContract(1),
            ActivityResultHandler(16, downloadQueue, this)
        )
        documentLauncher = registerForActivityResult(ResultContract(2), FragmentResultHandler(this, 21))
        PreferenceStore.badgeCountData = badgeCountData
        // The current count is seeded before observing so the observer gets it at once.
        // PreferenceStore keeps this LiveData so it can push later changes.
        badgeCountData.value = PreferenceStore.badgeCount
        badgeCountData.observe(viewLifecycleOwner, ObserverAdapter(1, HomeFragmentAction(this, 10)))
        binding.historyButton.setOnClickListener(this)
        binding.tutorialButton.setOnClickListener(this)
        binding.homeButton.setOnClickListener(this)
        binding.settingsButton.setOnClickListener(this)
        binding.loginButton.setOnClickListener(this)
        binding.downloadFab.setOnClickListener(this)
        binding.pasteButton.setOnClickListener(this)

        val ctx = context
        if (ctx != null) {
            AdsController.loadNativeAdDefault(ctx, "onboarding1", AdsConstants.nativeScreenConfigs["onboarding1"])
            AdsController.loadNativeAdDefault(ctx, "onboarding2", AdsConstants.nativeScreenConfigs["onboarding2"])
        }
        AdsController.removeAdListener(viewLifecycleOwner, HomeObserver(this, 1))
        val billingManager = (requireActivity() as MainActivity).billingManager
        if (billingManager != null) {
            billingManager.purchaseState.observe(
                viewLifecycleOwner,
                UiCallback(this, billingManager)
            )
        }

        val arguments = arguments
        // With no arguments this yields an empty string, and a missing key gives null, which the
        // next line turns into an empty string.
        val intent = if (arguments != null) arguments.getString("downloadUrl") else ""
        val intentStr = intent ?: ""
        // Example: downloadUrl "x" with downloadUrlHandled true gives intentStr "x" but
        // handledIntent "", so the URL is not applied again, and the tutorial branch is skipped as
        // well because intentStr is not empty.
        val handledIntent = if (getArguments()?.getBoolean("downloadUrlHandled") == true) "" else intentStr
        val isFirstOpen = getArguments()?.getBoolean("isFirstOpen") ?: false

        if (handledIntent.length > 0) {
            val arguments3 = getArguments()
            if (arguments3 != null) {
                // The flag is written back into the arguments whether or not the URL is supported,
                // because the arguments Bundle lives as long as the fragment and a recreated view
                // would otherwise apply the same URL again.
                arguments3.putBoolean("downloadUrlHandled", true)
            }
            // An unsupported URL is dropped silently: the input stays empty and urlHandled stays
            // false, so onResume may still paste from the clipboard.
            if (SourceResolver.isSupported(handledIntent)) {
                binding.urlInput.setText(handledIntent)
                urlData.value = handledIntent
                urlHandled.set(true)
            }
        } else {
            // The tutorial needs the first open, no downloadUrl argument at all, and no
            // deferFirstOpenTutorial flag.
            if (intentStr.length == 0 && isFirstOpen) {
                val deferFirst = getArguments()?.getBoolean("deferFirstOpenTutorial") ?: false
                if (!deferFirst) {
                    showFirstTutorial()
                }
            }
        }

        if (RemoteConfig.getBoolean("enabled_home_banner_ads")) {
            val minHeightDp = RemoteConfig.getLong("device_height_home_banner")
            val windowManager = requireContext().getSystemService("window") as WindowManager
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            // The height is converted from pixels to dp. For example, 2400 px at density 3.0 gives
            // 800 dp, so a configured minimum of 700 shows the banner and 900 does not.
            val screenHeightDp = (displayMetrics.heightPixels / displayMetrics.density).toInt()
            if (minHeightDp <= screenHeightDp) {
                AdsController.showBannerAd(requireActivity(), binding.container, placement = "home")
            }
        }
        AdsController.addAdListener(viewLifecycleOwner, UiCallback(2, this, listAdapter))
        // The login button is hidden in every case, even though its click listener was set above.
        binding.loginButton.visibility = View.GONE
        return binding.root
    }

    override fun onDestroy() {
        // The adapter's and the queue's listeners are cleared and the adapter detached before
        // teardown so that none keeps referencing this fragment.
        val adapter = binding.recyclerView.getAdapter()
        if (adapter is DownloadListAdapter) {
            adapter.downloadListener = null
        }
        binding.recyclerView.setAdapter(null)
        val queue = AppContainer.getInstance().downloadQueue()
        // The listener is cleared only if it still points to this fragment, so a listener that a
        // newer HomeFragment registered on the shared queue stays in place.
        if ((queue.listener as? HomeFragmentAction)?.fragment === this) queue.listener = null
        val ctx = getContext()
        if (ctx != null) {
            AdsController.loadNativeAdDefault(ctx, "home", AdsConstants.nativeScreenConfigs["home"])
        }
        // Every extractor in SourceResolver is released when this fragment is destroyed.
        for (extractor in SourceResolver.extractors as List<MediaParser>) {
            extractor.release()
        }
        super.onDestroy()
    }

    override fun onClick(v: View?) {
        setPermissionPending()
        // onClick can still arrive after detach. permissionPending is set before this check, so it is
        // set even when the click is then ignored.
        if (activity == null || view == null || isDetached) {
            return
        }
        val activity = requireActivity() as MainActivity
        // While the tutorial card is visible, every toolbar button except the download button and
        // the paste button is ignored.
        if (binding.historyButton == v && !isTutorialVisible()) {
            activity.commitFragment(
                DownloadedHistoryFragment(),
                "FragmentDownloadedHistory"
            )
            // The badge is reset, persisted, and then pushed to the shared LiveData so that the
            // badge observer registered in onCreateView redraws at once.
            PreferenceStore.badgeCount = 0L
            PreferenceStore.putLong("download_badge_count", PreferenceStore.badgeCount)
            val badgeLiveData = PreferenceStore.badgeCountData
            if (badgeLiveData != null) {
                badgeLiveData.setValue(PreferenceStore.badgeCount)
            }
        } else {
            if (binding.homeButton == v && !isTutorialVisible()) {
                val billingManager = activity.billingManager
                // Only when a billing manager exists and reports isEnabled does the premium toast
                // show; otherwise the purchase flow starts with the "home" source.
                if (billingManager != null && billingManager.isEnabled()) {
                    Toast.makeText(activity, R.string.premium_active_toast, Toast.LENGTH_SHORT)
                        .show()
                } else {
                    activity.startPurchase(null, "home")
                }
            } else if (binding.settingsButton == v && !isTutorialVisible()) {
                activity.commitFragment(
                    SettingsFragment(),
                    "FragmentSettings",
                    true
                )
            } else if (binding.tutorialButton == v && !isTutorialVisible()) {
                activity.openTutorial()
            } else if (binding.loginButton == v && !isTutorialVisible()) {
                if (LoginState.isLoggedIn()) {
                    loginStateData.setValue("show_logout")
                } else {
                    loginStateData.setValue("show_login")
                }
            } else if (binding.downloadFab == v) {
                if (getActivity() != null) {
                    // The text is captured now, so the delayed path further down uses what was
                    // typed at click time.
                    val inputText = binding.urlInput.getText()
                    var showAd = false
                    if (RemoteConfig.getBoolean("show_inters_after_download_button")) {
                        val showEnd =
                            AdsController.adsMediationConfig["show_inter_button_download"] as? Boolean ?: true
                        // The outer flag must be on, and a missing or non-Boolean mediation entry
                        // counts as true. While the tutorial is visible, the
                        // show_inter_click_tut_download flag is needed as well.
                        showAd = showEnd && (!isTutorialVisible() || RemoteConfig.getBoolean("show_inter_click_tut_download"))
                    }
                    if (showAd && AdsController.canShowInterstitial()) {
                        showInterstitialData.value = true
                        // In this path urlData is not set here; the text goes to
                        // PendingCallRunnable, posted 500 ms after showInterstitialData is set to
                        // true.
                        view?.postDelayed(PendingCallRunnable(29, this, inputText), 500L)
                    } else {
                        urlData.value = inputText
                    }
                    RemoteConfig.fetch(1200L)
                    PreferenceStore.clickFabCount += 1L
                    val logName =
                        if (1L == PreferenceStore.clickFabCount) "first_click_fab_download" else "click_fab_download"
                    PreferenceStore.logEvent(null, logName)
                    PreferenceStore.putLong("click_fab_download_count", PreferenceStore.clickFabCount)
                    if (isTutorialVisible()) {
                        PreferenceStore.logEvent(null, "click_tut_download")
                    }
                    // If dismiss throws, the overlay is hidden instead. In both cases the
                    // reference is cleared, so a later click does not try again.
                    if (showcaseView != null) {
                        try {
                            showcaseView!!.dismiss()
                        } catch (e: Throwable) {
                            try {
                                showcaseView!!.visibility = View.GONE
                            } catch (th: Throwable) {
                                // ignored
                            }
                        }
                        showcaseView = null
                    }
                }
            } else if (binding.pasteButton == v) {
                pasteFromClipboard(false)
            }
        }
    }

    /**
     * A clipboard URL replaces the input only if it is supported, and then whatever the input
     * holds (the pasted URL or the earlier text) is published through urlData.
     */
    fun submitUrl() {
        pasteFromClipboard(true)
        urlData.value = binding.urlInput.getText()
    }

    /**
     * The visibility of the demo video card is the only signal used for whether the tutorial is on
     * screen.
     */
    fun isTutorialVisible(): Boolean =
        binding.demoVideoCard.getVisibility() == View.VISIBLE

    fun setPermissionPending() {
        // Nothing is set when the fragment has no activity.
        if (activity != null) {
            val mainActivity = requireActivity() as MainActivity
            mainActivity.permissionPending.set(true)
        }
    }

    fun pasteFromClipboard(supportedOnly: Boolean) {
        // Returns without touching the input when the fragment is not attached with a live view.
        if (view == null || activity == null || !isAdded || isDetached) {
            return
        }
        val context = requireContext()
        // Only the first clip item is read, converted with coerceToText. An empty clip or any
        // exception from the clipboard service gives null, and the input is left unchanged.
        val charSequence = try {
            val clipboardManager = context.getSystemService("clipboard") as ClipboardManager
            val primaryClip = clipboardManager.primaryClip
            if ((context.getSystemService("clipboard") as ClipboardManager).primaryClip
                    ?.itemCount ?: 0 > 0
            ) {
                primaryClip?.getItemAt(0)?.coerceToText(context)
            } else {
                null
            }
        } catch (th: Throwable) {
            null
        }
        if (charSequence != null) {
            val clipboardText = charSequence.toString()
            // With supportedOnly, only supported URLs are pasted. Without it, any clipboard text is
            // pasted.
            if (supportedOnly && !SourceResolver.isSupported(clipboardText)) {
                return
            }
            binding.urlInput.setText(clipboardText)
        }
    }

    /**
     * The tutorial runs only when the remote demo_video_link is non-empty and SourceResolver finds
     * an enabled extractor name for it; otherwise nothing at all happens.
     */
    fun showFirstTutorial() {
        val link = RemoteConfig.getString("demo_video_link")
        demoVideoLink = link
        if (link != null && link.length != 0) {
            val extractor = SourceResolver.findExtractorName(link) ?: ""
            if (!extractor.isEmpty() && SourceResolver.isEnabled(extractor)) {
                binding.urlInput.setText(demoVideoLink)
                // Marks the input as handled, so the next onResume does not overwrite the demo
                // link with clipboard text.
                urlHandled.set(true)
                binding.demoVideoCard.setVisibility(View.VISIBLE)
                binding.demoVideoCard.setOnClickListener(HideTutorialListener())
                val jsonString = RemoteConfig.getString("first_tut_anim_config")
                // Default timings used when first_tut_anim_config is empty, missing a key, or not
                // valid JSON.
                var delay = 500
                var fadeDuration = 300
                if (jsonString != null && jsonString.length != 0) {
                    try {
                        // Invalid JSON gives an empty map and keeps the defaults. A value that is
                        // not a Number throws in the cast, which the outer catch absorbs, keeping
                        // any values already read. Example: {"delay":800} gives delay 800 and fade
                        // 300.
                        val map = try {
                            JsonUtils.toMap(JSONObject(jsonString))
                        } catch (e: Exception) {
                            HashMap<String, Any>()
                        }
                        if (map.containsKey("delay")) {
                            delay = (map["delay"] as Number).toInt()
                        }
                        if (map.containsKey("fade_duration")) {
                            fadeDuration = (map["fade_duration"] as Number).toInt()
                        }
                    } catch (th: Throwable) {
                        // ignored
                    }
                }
                val activity = requireActivity()
                val showcaseView = ShowcaseView(activity)

                // The fields are set one by one before the view is attached or measured, and the
                // content views are inflated below.
                showcaseView.animationCount = 10
                showcaseView.outsideDismiss = false
                showcaseView.maskColor = false
                showcaseView.animateShape = false
                showcaseView.highlightView = true
                showcaseView.useCircle = false
                showcaseView.animationDuration = 300L
                showcaseView.startDelay = 0L
                showcaseView.offsetY = 0
                showcaseView.isDismissing = false
                showcaseView.isShowing = true
                showcaseView.setWillNotDraw(false)
                showcaseView.callbacks = ArrayList()

                showcaseView.layoutListener = ShowcaseLayoutListener(showcaseView, 3)
                showcaseView.viewTreeObserver.addOnGlobalLayoutListener(showcaseView.layoutListener)
                showcaseView.setOnTouchListener(showcaseView)
                showcaseView.overlayColor = Color.parseColor("#dd335075")
                // The overlay stays invisible until show is called at the end of this method.
                showcaseView.visibility = View.INVISIBLE

                val view = LayoutInflater.from(showcaseView.context)
                    .inflate(R.layout.showcase_content, showcaseView, true)
                showcaseView.contentBox = view.findViewById<View>(R.id.content_box)
                showcaseView.titleView = view.findViewById<TextView>(R.id.tv_title)
                showcaseView.contentView = view.findViewById<TextView>(R.id.tv_content)
                showcaseView.dismissView = view.findViewById<TextView>(R.id.tv_dismiss)
                showcaseView.dismissView.setOnClickListener(showcaseView)
                showcaseView.skipView = view.findViewById<TextView>(R.id.tv_skip)
                showcaseView.skipView.setOnClickListener(showcaseView)

                ShowcaseView.setDelay(showcaseView, delay)
                ShowcaseView.setFadeDuration(showcaseView, fadeDuration)

                ShowcaseView.setDefaultContent(showcaseView)

                ShowcaseView.setOverlayBackground(
                    showcaseView,
                    ContextCompat.getColor(requireContext(), R.color.tutorial_download_bg)
                )
                // The target must be set before the shape fallback below, which reads the target's
                // bounds.
                showcaseView.setTarget(ViewTarget(binding.downloadFab))
                ShowcaseView.setCircle(showcaseView)
                ShowcaseView.updateOverlay(showcaseView)
                ShowcaseView.setTextContent(showcaseView)

                if (showcaseView.shape == null) {
                    val bounds = (showcaseView.target as ViewTarget).bounds()
                    // The radius is half the larger side of the target. For example, a 168 by 120
                    // button gives a radius of 84.
                    val maxSize = Math.max(bounds.width(), bounds.height()) / 2
                    val circleShape = CircleShape()
                    circleShape.radius = maxSize
                    showcaseView.setShape(circleShape)
                }
                if (showcaseView.animationFactory == null) {
                    // useCircle was set to false above, so this path sets FadeAnimationFactory
                    // unless a factory already exists.
                    if (!showcaseView.useCircle) {
                        val factory = FadeAnimationFactory(23)
                        AccelerateDecelerateInterpolator()
                        showcaseView.setAnimationFactory(factory)
                    } else {
                        val factory = ScaleFadeAnimationFactory(29)
                        AccelerateDecelerateInterpolator()
                        showcaseView.setAnimationFactory(factory)
                    }
                }
                showcaseView.shape!!.animate(showcaseView.animationCount)
                showcaseView.show(activity)
                // The reference is kept so the download button's click can dismiss the overlay.
                this.showcaseView = showcaseView
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with the removal in onPause, so the same observer is never attached twice across
        // resume cycles.
        resumeEvents.observe(viewLifecycleOwner, listRefreshObserver)
        if (view != null) {
            if (!urlHandled.get() && !isTutorialVisible()) {
                // The clipboard paste is posted 200 ms after resume, and only when no URL was just
                // applied and the tutorial is not showing.
                view?.postDelayed(ClipboardPasteRunnable(this, 25), 200L)
            }
            // The flag is cleared on each resume with a view, so it suppresses the paste for one
            // resume only.
            urlHandled.set(false)
        }
    }

    override fun onPause() {
        resumeEvents.removeObserver(listRefreshObserver)
        super.onPause()
    }
}
