/*
 * Shows a panel of five playback speed buttons over a PlayerView and applies the chosen rate to
 * its player. Button taps go to onClick, which maps each button to an index into speeds and calls
 * setSpeed. setSpeed marks the chosen button, writes the rate to this panel's label and to the
 * PlayerView's tvSpeed, keeps the current pitch, then hides the panel and turns the PlayerView
 * controller back on. A tap on the panel background closes it the same way without changing the
 * speed. Both close paths need onDismissListener, when set, to be an ActivityDismissListener whose
 * owner is a PlayerActivity, because they cast to reach that activity's playerView.
 */
package com.video.downloader.player.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.all.social.video.downloader.R
import com.google.android.exoplayer2.ui.PlayerView
import com.video.downloader.player.PlayerActivity
import unnamed.ActivityDismissListener
import unnamed.DismissListener
import com.google.android.exoplayer2.PlaybackParameters

class PlaySpeedControlView constructor(context: Context,attributeSet: AttributeSet): RelativeLayout(context,attributeSet), View.OnClickListener {

    override fun onClick(v: View?) {
        v?.also {
            if(v == this){
                playerView?.apply {
                    this.useController = true
                }
                visibility = View.GONE
                onDismissListener?.let { listener ->
                    ((listener as ActivityDismissListener).owner as PlayerActivity).playerView?.let { activityPlayerView ->
                        activityPlayerView.showController()
                    }
                }
            } else if(it.id == R.id.btnSpeed1){
                //0.5
                setSpeed(0)
            }else if(it.id == R.id.btnSpeed2){
                //1.0
                setSpeed(1)
            }else if(it.id == R.id.btnSpeed3){
                setSpeed(2)
            }else if(it.id == R.id.btnSpeed4){
                setSpeed(3)
            }else if(it.id == R.id.btnSpeed5){
                setSpeed(4)
            }
        }

    }

    /**
     * speedIndex must be in 0..4 to index speeds; for example, 2 reads 1.5f, which is shown as
     * "1.5x". If playerView or its player is null, the call does nothing and the panel stays open.
     */
    fun setSpeed(speedIndex:Int){

        playerView?.let {
            it.player?.let {
                val currentPlaybackParameters = it.playbackParameters
                val newSpeed = speeds[speedIndex]

                val tvCurrentPlaySpeed = findCachedView(R.id.tvCurrentPlaySpeed) as TextView

                val btnViews = listOf(
                    findCachedView(R.id.btnSpeed1),
                    findCachedView(R.id.btnSpeed2),
                    findCachedView(R.id.btnSpeed3),
                    findCachedView(R.id.btnSpeed4),
                    findCachedView(R.id.btnSpeed5)
                )

                // Exactly one button ends up selected: the one whose position in btnViews equals
                // speedIndex.
                btnViews.forEachIndexed(fun(index, view){
                    view?.isSelected = index == speedIndex
                })

                // String.format without a locale uses the default one, so the decimal separator
                // follows the device locale.
                val formattedSpeed = String.format("%.1fx",newSpeed)

                tvCurrentPlaySpeed.text = formattedSpeed

                // Only the speed changes; the pitch from the current parameters is carried over.
                val newPlaybackParameters = PlaybackParameters(newSpeed,currentPlaybackParameters.pitch)
                it.setPlaybackParameters(newPlaybackParameters)

                visibility = View.GONE

                playerView?.findViewById<TextView>(R.id.tvSpeed)?.apply {
                    text = formattedSpeed
                }


                playerView?.let {
                    it.useController = true
                }

                onDismissListener?.let { listener ->
                    ((listener as ActivityDismissListener).owner as PlayerActivity).playerView?.let { activityPlayerView ->
                        activityPlayerView.showController()
                    }
                }
            }
        }


    }

    var childrenCache: HashMap<Int,View?>? = null

    init {
        inflate(context, R.layout.change_play_speed_layout,this)

        setOnClickListener(this)

        findCachedView(R.id.btnSpeed1)?.setOnClickListener(this)
        findCachedView(R.id.btnSpeed2)?.setOnClickListener(this)
        findCachedView(R.id.btnSpeed3)?.setOnClickListener(this)
        findCachedView(R.id.btnSpeed4)?.setOnClickListener(this)
        findCachedView(R.id.btnSpeed5)?.setOnClickListener(this)



        // Starts with the 1.0x button selected, which matches the player's default speed.
        findCachedView(R.id.btnSpeed2)?.isSelected = true

    }

    var playerView: PlayerView? = null

    var onDismissListener: DismissListener? = null


    /**
     * The index order matches btnSpeed1 through btnSpeed5 as wired in onClick.
     */
    private val speeds = floatArrayOf(0.5f,1.0f,1.5f,2.0f,3.0f)

    fun findCachedView(id: Int):View?{
        val cachedViews = childrenCache ?: hashMapOf<Int,View?>().also {
            childrenCache = it
        }

        return cachedViews[id] ?: findViewById<View?>(id).apply {
            cachedViews[id] = this
        }
    }

}
