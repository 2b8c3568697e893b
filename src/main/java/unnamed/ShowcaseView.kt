/*
 * An overlay added over the activity's decor view. dispatchDraw fills an off-screen layer with
 * overlayColor, clears a circle at the target's center, then draws the child views on top. show
 * adds the overlay and fades it in after startDelay; dismiss fades it out once, and then remove
 * detaches it. The companion helpers set the delay, duration, colour and text before show is
 * called.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.TextView
import com.all.social.video.downloader.R

/** Tutorial overlay: dims the screen around a circle over the target view and shows a text box. */
class ShowcaseView(context: Context) : FrameLayout(context), View.OnTouchListener, View.OnClickListener {
    var animationCount = 0
    var outsideDismiss = false
    var maskColor = false
    var animateShape = false
    var highlightView = false
    var useCircle = false
    var animationDuration = 0L
    var startDelay = 0L
    var offsetY = 0
    var isDismissing = false
    var isShowing = false
    var callbacks: ArrayList<Runnable> = ArrayList()
    /**
     * remove unregisters this listener from the view tree.
     */
    var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    var overlayColor = 0
    lateinit var contentBox: View
    lateinit var titleView: TextView
    lateinit var contentView: TextView
    lateinit var dismissView: TextView
    lateinit var skipView: TextView
    var target: ViewTarget? = null
        private set
    var shape: CircleShape? = null
        private set
    var animationFactory: FadeAnimationFactory? = null
        private set
    /**
     * The CLEAR mode punches a transparent hole through the dimmed layer.
     */
    val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }

    fun setTarget(target: ViewTarget) {
        this.target = target
    }

    fun setShape(shape: CircleShape) {
        this.shape = shape
    }

    fun setAnimationFactory(factory: FadeAnimationFactory) {
        animationFactory = factory
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The separate layer confines CLEAR to the overlay colour, so the hole shows the screen
        // beneath instead of erasing it.
        val saved = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        canvas.drawColor(overlayColor)
        val bounds = target?.bounds()
        val circle = shape
        if (bounds != null && circle != null) {
            // The target bounds are in screen coordinates, so this view's screen position is
            // subtracted. Example: a target center at (540, 900) with this view at (0, 80) gives
            // (540, 820), then offsetY is added.
            val location = IntArray(2).also { getLocationOnScreen(it) }
            canvas.drawCircle(
                bounds.exactCenterX() - location[0], bounds.exactCenterY() - location[1] + offsetY,
                circle.radius.toFloat(), clearPaint
            )
        }
        canvas.restoreToCount(saved)
        // Children draw after the restore, so the text box is never dimmed or cut by the hole.
        super.dispatchDraw(canvas)
    }

    fun show(activity: Activity) {
        (activity.window.decorView as ViewGroup).addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Without a factory the view is simply made visible after the delay.
        postDelayed({ animationFactory?.fadeIn(this, animationDuration) ?: run { visibility = View.VISIBLE } }, startDelay)
    }

    fun dismiss() {
        // The flag ensures that repeated taps during the fade-out start only one dismissal.
        if (isDismissing) return
        isDismissing = true
        animationFactory?.fadeOut(this, animationDuration, Runnable { remove() }) ?: remove()
    }

    fun remove() {
        viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        (parent as? ViewGroup)?.removeView(this)
        isShowing = false
    }

    /** Touches on the target pass through to it; others are held by the overlay. */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // rawX and rawY are screen coordinates, matching the target bounds. Returning false lets
        // the touch reach the target.
        if (event != null && target?.bounds()?.contains(event.rawX.toInt(), event.rawY.toInt()) == true) return false
        // Outside taps dismiss the overlay only when outsideDismiss is set, and only on release.
        if (outsideDismiss && event?.action == MotionEvent.ACTION_UP) dismiss()
        return true
    }

    override fun onClick(v: View?) {
        dismiss()
    }

    companion object {
        fun setDelay(view: ShowcaseView, delay: Int) {
            view.startDelay = delay.toLong()
        }

        fun setFadeDuration(view: ShowcaseView, duration: Int) {
            view.animationDuration = duration.toLong()
        }

        /**
         * titleView and contentView must be assigned before this call, or the lateinit access
         * throws.
         */
        fun setDefaultContent(view: ShowcaseView) {
            view.titleView.setText(R.string.ui_tutorial_title)
            view.contentView.setText(R.string.ui_tutorial_content)
        }

        fun setOverlayBackground(view: ShowcaseView, color: Int) {
            view.overlayColor = color
        }

        fun setCircle(view: ShowcaseView) {
            // Only sets highlightView; the circle that is drawn comes from setShape.
            view.highlightView = true
        }

        fun updateOverlay(view: ShowcaseView) {
            view.invalidate()
        }

        fun setTextContent(view: ShowcaseView) {
            // The text box is hidden when both the title and the content are empty.
            view.contentBox.visibility = if (view.titleView.text.isEmpty() && view.contentView.text.isEmpty()) View.GONE else View.VISIBLE
        }
    }
}
