/*
 * Small listeners that connect paywall views to the pages and to billing. Plan taps choose a
 * PaywallTrigger by index, and restore queries purchases again. Links open the remotely configured
 * privacy URL or close the page, and back closes the page only once closing is allowed. Insets are
 * passed to the page, and a Boolean LiveData shows or hides an overlay.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Observer
import com.video.downloader.activity.MainActivity

/** A plan button or row: buys the plan at index (0 weekly, 1 yearly, 2 monthly). */
class PlanClickListener(val fragment: PaywallFragment, val index: Int) : View.OnClickListener {
    /**
     * Any index outside 0..2 throws ArrayIndexOutOfBoundsException from the values() lookup.
     */
    override fun onClick(v: View) = fragment.openPaywall(PaywallTrigger.values()[index])
}

typealias PlanSelectListener = PlanClickListener

/** Kind 1: restores purchases by reading them from the store again. */
class RestorePurchasesListener(val kind: Int, val pageState: PageState, val fragment: PaywallPage) : View.OnClickListener {
    /**
     * Does nothing unless the page is attached to a MainActivity that has a billing manager.
     */
    override fun onClick(v: View) {
        (fragment.activity as? MainActivity)?.billingManager?.queryPurchases()
    }
}

/** 0 terms, 1 privacy (both open the app's privacy_url), 2 close. */
class PaywallLinkListener(val page: PaywallPage, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        // Kind 2 closes the page and returns before any URL is read; every other kind opens the
        // link.
        if (kind == 2) return page.closePaywall()
        val url = RemoteConfig.getString("privacy_url")
        // A blank URL is ignored, and a failed launch, such as having no browser, is swallowed.
        if (url.isNotBlank()) runCatching { page.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }
}

/** Back closes the paywall once its close button is shown. */
class PaywallBackCallback(val page: PaywallPage) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        // The callback stays enabled, so a back press is still consumed while the close button is
        // hidden; it then does nothing.
        if (page.closeShown) page.closePaywall()
    }
}

/** Kind 0: hands the system bar insets to the page. */
class PaywallInsetsListener(val page: PaywallPage, val kind: Int) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        page.onLayoutChanged(bars.left, bars.top, bars.right, bars.bottom)
        // The insets are returned unconsumed, so child views still receive them.
        return insets
    }
}

/** Kind 5: passes a Boolean LiveData value on to the binder. */
class ObserverWrapper(val kind: Int, val binder: PurchaseOverlayBinder) : Observer<Boolean> {
    override fun onChanged(value: Boolean) = binder.bind(value)
}

/** Kind 16: shows the overlay while a purchase is open. */
class PurchaseOverlayBinder(val view: View, val kind: Int) {
    fun bind(visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden overlay takes no layout space.
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
