/*
 * Small contracts and adapters for components, file caching, executors, view animations and bitmap
 * callbacks. The only behaviour is in ShowListener and HideListener, which pass an Animator's
 * start or end on to a callback interface. The other types only declare the shapes that
 * implementations elsewhere follow.
 */
package unnamed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Bitmap
import android.graphics.Point
import android.view.View
import java.io.File
import java.util.concurrent.ExecutorService

interface Component

interface ComponentCallback

class ComponentConfig {
    companion object {
        /**
         * One shared default configuration, exposed as a static field so Java callers can read it
         * directly.
         */
        @JvmField
        val DEFAULT = ComponentConfig()
    }
}

/**
 * Pairs a configuration with an optional callback; the factory's create method is given a non-null
 * one.
 */
class ConfiguredComponent(val config: ComponentConfig, val callback: ComponentCallback?) : Component

interface ComponentFactory {
    fun create(config: ComponentConfig, callback: ComponentCallback): Component
    fun createDefault(): Component
}

interface CacheKey

interface CacheWriter

interface FileCache {
    fun getFile(key: CacheKey): File?
    fun put(key: CacheKey, writer: CacheWriter)
    fun clear()
}

class ExecutorHolder(val executor: ExecutorService, val kind: Int)

interface ExecutorProvider {
    fun get(): Any
}

interface ListFactory {
    fun newInstance(): Any
}

interface ShowCallback {
    fun onAnimationStart()
}

interface HideCallback {
    fun onAnimationEnd()
}

interface FadeTarget {
    fun setAlpha(alpha: Float)
}

/**
 * Only the start event is passed on; the other Animator events fall to the adapter's empty
 * defaults.
 */
class ShowListener(val callback: ShowCallback, val kind: Int) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) = callback.onAnimationStart()
}

/**
 * Only the end event is passed on, so the callback runs after the animation has finished.
 */
class HideListener(val callback: HideCallback, val kind: Int) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) = callback.onAnimationEnd()
}

interface ViewShowAnimator {
    fun animateIn(view: View, point: Point, duration: Long, callback: ShowCallback)
}

interface ViewHideAnimator {
    /**
     * Hiding takes a FadeTarget rather than a View, so anything that accepts an alpha value can be
     * faded out.
     */
    fun animateOut(target: FadeTarget, point: Point, duration: Long, callback: HideCallback)
}

interface BitmapRequest

interface BitmapCallback {
    fun onBitmapReady(request: BitmapRequest, bitmap: Bitmap)
}

interface SignatureProvider

interface AtomicSpan
