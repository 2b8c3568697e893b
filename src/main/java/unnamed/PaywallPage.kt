/*
 * Base dialog for full-screen paywall pages. Subclasses supply the layout, the paywall type,
 * content binding and what happens when closing hands off, while this class handles window setup,
 * insets, the delayed close button, legal links, analytics and teardown. onCreate copies the
 * current page state from AttributionGuard and dismisses when there is none, in which case
 * onCreateView returns an empty View and onViewCreated binds nothing. Closing logs an event and
 * then dismisses or calls onContentReady. When the activity finishes, the shared state is cleared
 * and its callbacks run.
 */
package unnamed

import android.app.Dialog
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.DialogFragment
import com.all.social.video.downloader.R
import com.video.downloader.activity.MainActivity

abstract class PaywallPage : DialogFragment() {

    /**
     * Snapshot of AttributionGuard.current taken in onCreate. Null means the page dismisses itself
     * and shows only a placeholder view.
     */
    @JvmField
    var paywallState: PageState? = null
    /**
     * Kept so onDestroyView can cancel a pending reveal on this view. It is cleared there.
     */
    @JvmField
    var closeButton: View? = null
    /**
     * Set by revealView and saved under "paywall_close_shown", so a recreated dialog shows the
     * close button at once instead of waiting again.
     */
    @JvmField
    var closeShown = false
    /**
     * Blocks repeated closePaywall calls. Nothing here resets it.
     */
    @JvmField
    var closing = false
    @JvmField
    var delayedReveal: DelayedReveal? = null

    abstract fun getLayoutId(): Int

    abstract fun getPaywallInfo(): PaywallType

    abstract fun bindContent(view: View, pageState: PageState)

    abstract fun onContentReady()

    final override fun getTheme(): Int = R.style.PaywallDialog

    open fun onLayoutChanged(left: Int, top: Int, right: Int, bottom: Int) {}

    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        paywallState = AttributionGuard.current
        closeShown = savedInstanceState?.getBoolean("paywall_close_shown", false) ?: false
        if (paywallState == null) dismissAllowingStateLoss()
    }

    fun setCloseButton(view: View) {
        closeButton = view
        view.setOnClickListener(PaywallLinkListener(this, 2))
        // A negative delay counts as none. For example, 3 seconds gives 3000 ms and -1 gives 0.
        val l = if (PaywallConfig.closeDelaySecs < 0) 0L else PaywallConfig.closeDelaySecs * 1000L
        // The button shows at once, without animation, if it was shown before recreation or if
        // there is no delay.
        if (closeShown || l == 0L) {
            revealView(view, animate = false)
        } else {
            // Keep the close button hidden until the configured delay has passed
            view.visibility = View.INVISIBLE
            view.alpha = 0f
            // The runnable is stored so onDestroyView can remove it from the button if the view is
            // torn down before the delay ends.
            DelayedReveal(14, this, view).also {
                delayedReveal = it
                view.postDelayed(it, l)
            }
        }
    }

    /**
     * Tints, underlines and wires the terms and privacy text views. Both ids must exist under
     * root, because the lookup result is used directly.
     */
    fun styleLegalLinks(accentColor: Int, root: View) {
        val legalLinks = mapOf(
            R.id.legal_terms to PaywallLinkListener(this, 0),
            R.id.legal_privacy to PaywallLinkListener(this, 1)
        )
        legalLinks.forEach { (id, listener) ->
            root.findViewById<TextView>(id).apply {
                setTextColor(accentColor)
                paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                setOnClickListener(listener)
            }
        }
    }

    fun revealView(view: View, animate: Boolean) {
        // The shown flag is set first, so a save during the fade still records the button as
        // shown.
        closeShown = true
        view.visibility = View.VISIBLE
        if (animate) {
            // The animated path fades from 0 to 1 over 400 ms. The plain path sets full opacity at
            // once.
            view.alpha = 0f
            view.animate().alpha(1f).setDuration(400).start()
        } else {
            view.alpha = 1f
        }
    }

    fun closePaywall() {
        // A second call, or a call while detached from an activity, does nothing, so the close
        // event is logged at most once.
        if (closing || activity == null) return
        closing = true
        val paywallType = getPaywallInfo()
        val bundle = Bundle()
        bundle.putString("screen", paywallType.screenName)
        PreferenceStore.logEvent(bundle, "paywall_close")
        // Without active state the dialog is dismissed. Either way closing stays true, so further
        // close calls are ignored.
        if (AttributionGuard.current == null) {
            dismissAllowingStateLoss()
        } else {
            onContentReady()
        }
    }

    final override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("paywall_close_shown", closeShown)
    }

    final override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses go to PaywallBackCallback instead of cancelling directly, and touches
        // outside the dialog do not cancel it.
        val aDialog = BackAwareDialog(requireContext(), theme)
        aDialog.onBackPressedDispatcher?.run {
            addCallback(this@PaywallPage, PaywallBackCallback(this@PaywallPage))
        }
        aDialog.setCanceledOnTouchOutside(false)
        aDialog.window?.let { window ->
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val decor = window.decorView
            val decorHolder = DecorViewHolder(decor)
            val vSDK = Build.VERSION.SDK_INT
            // The controller is picked by API level. For example, API 33 uses ControllerApi30 with
            // 1, API 28 uses ControllerApi26 with 0, and anything below 26 falls back to
            // ControllerApi30 with 0.
            val controller: InsetsController = when {
                vSDK >= Build.VERSION_CODES.VANILLA_ICE_CREAM -> {
                    ControllerApi35(window, decorHolder,1)
                }
                vSDK >= Build.VERSION_CODES.R -> {
                    ControllerApi30(window, decorHolder,1)
                }
                vSDK >= Build.VERSION_CODES.O -> {
                    ControllerApi26(window, decorHolder,0)
                }
                else -> {
                    ControllerApi30(window, decorHolder,0)
                }
            }
            controller.apply {
                setLightStatusBars(false)
                setLightNavigationBars(false)
            }

            // Extra navigation bar setup runs only on API 29 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                WindowApi29Helper.configureNavigationBar(window)
            }
        }
        return aDialog
    }

    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Nothing is bound without page state, which matches the placeholder view returned from
        // onCreateView.
        paywallState?.let { paywallItem ->
            ViewCompat.setOnApplyWindowInsetsListener(
                view,
                PaywallInsetsListener(this, 0)
            )
            val purchaseOverlay = view.findViewById<View>(R.id.purchase_overlay)
            // The purchase overlay is observed only if the layout has one and the activity is a
            // MainActivity with a billing manager. Both observers are tied to the view lifecycle.
            if (purchaseOverlay != null) {
                (activity as? MainActivity)?.billingManager?.let { billingHelper ->
                    billingHelper.messageHolder.observe(
                        viewLifecycleOwner,
                        ObserverWrapper(
                            5,
                            PurchaseOverlayBinder(purchaseOverlay,
                                16)
                        )
                    )
                }
            }
            // Purchases are observed here only when the page state has no purchase sheet.
            if (!paywallItem.hasPurchaseSheet) {
                (activity as? MainActivity)?.billingManager?.let { billingHelper ->
                    billingHelper.purchasesHolder.observe(
                        viewLifecycleOwner,
                        UiCallback(6, billingHelper, this)
                    )
                }
            }
            bindContent(view, paywallItem)
            // Insets are requested after binding, so the insets listener runs against the bound
            // content.
            view.requestApplyInsets()
            // The view event is logged only on first creation, not after recreation. The state is
            // read again, so nothing is logged if it was cleared in the meantime.
            if (savedInstanceState == null) {
                val paywallType = getPaywallInfo()
                val pageState = AttributionGuard.current ?: return
                PreferenceStore.trackScreen(paywallType.analyticsKey)
                val bundle = Bundle().apply {
                    putString("screen", paywallType.screenName)
                    putString("source", pageState.source)
                    putString("version", "v2")
                }
                PreferenceStore.logEvent(bundle, "paywall_view")
            }
        }
    }

    final override fun onStart() {
        super.onStart()
        // The window is stretched to fill the screen both ways each time the dialog starts.
        dialog?.window?.let { window ->
            window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    final override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // With no page state, an empty View stands in for the layout while the dismissal requested
        // in onCreate takes effect.
        if (paywallState == null)
            return View(inflater.context)
        return inflater.inflate(getLayoutId(), container, false)
    }


    override fun onDestroyView() {
        // The pending reveal is removed from the button before the view goes away, so it cannot
        // run against a detached view. Then both references are dropped.
        val pendingReveal = delayedReveal
        val button = closeButton
        pendingReveal?.let { reveal -> button?.removeCallbacks(reveal) }
        delayedReveal = null
        closeButton = null
        super.onDestroyView()
    }

    final override fun onDestroy() {
        super.onDestroy()
        val x = activity

        // Teardown runs only when the activity is finishing, not on recreation. The shared state
        // is nulled before its callbacks run, so none of them see it as current.
        if (x != null && x.isFinishing) {
            AttributionGuard.current?.let { pw ->
                AttributionGuard.current = null
                val callbacks = pw.callbacks
                // The size is read once, each callback's exceptions are swallowed so the rest
                // still run, and the list is emptied afterwards.
                val size = callbacks.size
                var i = 0
                while (i < size) {
                    val g = callbacks[i]
                    i++
                    try {
                        g.invoke()
                    } catch (e: Throwable) {}
                }
                pw.callbacks.clear()
            }
        }
    }
}
