/*
 * A FrameLayout that pads its child by the glow width and fills that band with a translucent
 * rounded background.
 */
package com.video.downloader.paywall.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.graphics.ColorUtils

/** Frames its child (the call-to-action) with a soft band of glowColor, glowWidth wide. */
class PaywallGlowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var glowColor: Int = 0
    var cornerRadius: Float = 0f
    var glowWidth: Float = 0f
    var glowIntensity: Float = 0f

    /**
     * Setting the fields alone changes nothing on screen. This must be called afterwards to
     * rebuild the padding and background.
     */
    fun applyGlow() {
        // The width is truncated for padding, so 12.7 gives 12 px on each side.
        val band = glowWidth.toInt()
        setPadding(band, band, band, band)
        background = GradientDrawable().apply {
            // The outer corners grow by the band width so they stay concentric with the child's
            // rounded corners.
            cornerRadius = this@PaywallGlowLayout.cornerRadius + glowWidth
            // Alpha is at most half opaque: intensity 1 gives 255 / 2 = 127.5, stored as 127, and
            // 0.4 gives 51. Values outside 0..1 are clamped first.
            setColor(ColorUtils.setAlphaComponent(glowColor, (glowIntensity.coerceIn(0f, 1f) * 255 / 2).toInt()))
        }
    }
}
