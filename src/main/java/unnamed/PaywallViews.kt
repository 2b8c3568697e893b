/*
 * Drawing helpers for the paywall: dp-to-pixel conversion, the card background, the span for the
 * title's highlighted word, and a binder that fills one plan row.
 */
package unnamed

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.all.social.video.downloader.R

object DimensionUtils {
    @JvmStatic
    fun dpToPxFloat(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    /**
     * Rounds to the nearest pixel; for example, 1 dp at density 2.5 is 2.5 px, which rounds to 3.
     */
    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int = Math.round(dpToPxFloat(context, dp.toFloat()))
}

/** The paywall card: dark fill, rounded top, thin light border. */
class BorderBackground(context: Context) : GradientDrawable() {
    init {
        val r = DimensionUtils.dpToPxFloat(context, 24f)
        // Radii come in x,y pairs going clockwise from the top-left, so only the top-left and
        // top-right corners get 24 dp and the bottom stays square.
        cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
        setColor(0xFF0E1525.toInt())
        // The border width is 1 dp rounded to whole pixels, so it is never thinner than one pixel
        // on common densities.
        setStroke(DimensionUtils.dpToPx(1, context), 0x33FFFFFF)
    }
}

/** Colours the highlighted word of the paywall title. */
class SparkleSpan : CharacterStyle(), UpdateAppearance {
    /**
     * It changes only colour and stroke weight, never the text size, so the text layout is not
     * measured again; fake bold thickens strokes without needing a bold font.
     */
    override fun updateDrawState(tp: TextPaint) {
        tp.color = 0xFF0B7EFD.toInt()
        tp.isFakeBoldText = true
    }
}

/** One plan row of the paywall (title, billing line, price with its period, optional badge). */
class PlanRowView(val view: View) {
    fun bind(title: String, subtitle: String, price: String, priceSuffix: String, badge: String?, highlighted: Boolean) {
        // requireViewById throws if an id is missing from the row layout, so a broken layout fails
        // here instead of leaving a row half bound.
        ViewCompat.requireViewById<TextView>(view, R.id.plan_title).text = title
        ViewCompat.requireViewById<TextView>(view, R.id.plan_subtitle).text = subtitle
        ViewCompat.requireViewById<TextView>(view, R.id.plan_price).text = price
        ViewCompat.requireViewById<TextView>(view, R.id.plan_suffix).text = priceSuffix
        val badgeView = ViewCompat.requireViewById<TextView>(view, R.id.plan_badge)
        badgeView.text = badge
        // A null badge hides the view, while an empty string still shows it.
        badgeView.visibility = if (badge == null) View.GONE else View.VISIBLE
        // The selected state lets the row's state-list drawables mark the highlighted plan.
        view.isSelected = highlighted
    }

    fun setOnSelectListener(listener: View.OnClickListener) = view.setOnClickListener(listener)
}
