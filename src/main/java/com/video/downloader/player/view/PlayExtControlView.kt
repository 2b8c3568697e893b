/*
 * Adds an overlay of extra player controls (rotate, lock and mute) on top of a PlayerView, and the
 * owner must assign playerView and activity before the buttons can act. The layout is inflated in
 * init, and every button routes its clicks to the single onClick, which branches on the view id.
 * Child lookups go through findCachedView, which keeps found views in childrenCache. Locking turns
 * off the PlayerView's own controller and hides the other buttons, and a tap on the overlay itself
 * brings the lock button back; both paths post message 0 to controlHandler with a 4000 ms delay.
 */
package com.video.downloader.player.view

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.all.social.video.downloader.R
import com.google.android.exoplayer2.ui.PlayerView
import unnamed.ControlHideHandler
import com.google.android.exoplayer2.ExoPlayer

class PlayExtControlView constructor(context: Context,attributeSet: AttributeSet): ConstraintLayout(context,attributeSet), View.OnClickListener {

    /**
     * Created lazily by findCachedView; it maps a view id to the child found for that id.
     */
    var childrenCache: HashMap<Int,View?>? = null

    private val controlHandler: ControlHideHandler

    init {
        inflate(context,R.layout.exoplayer_ext_control_view,this)

        findCachedView(R.id.btnRotatePlayer)?.setOnClickListener(this)
        findCachedView(R.id.btnLockScreen)?.setOnClickListener(this)
        findCachedView(R.id.btnMuteVolume)?.setOnClickListener(this)

        setOnClickListener(this)

        controlHandler = ControlHideHandler(this)

        // setOnClickListener above turns clickable on, so this resets it after registration; the
        // root keeps its listener but takes no taps until clickable is set back.
        isClickable = false

    }

    /**
     * Returns the child with the given id, creating childrenCache on first use and storing each
     * lookup result, so repeated calls for a found view skip findViewById.
     */
    fun findCachedView(id: Int): View? {
        val cachedViews = childrenCache ?: hashMapOf<Int,View?>().also {
            childrenCache = it
        }

        return cachedViews[id] ?: findViewById<View?>(id).apply {
            cachedViews[id] = this
        }
    }

    var playerView:PlayerView? = null
    var activity: Activity? = null

    override fun onClick(v: View?) {
        if(v == null){
            return
        }
        val viewId = v.id

        if(viewId == R.id.btnRotatePlayer){
            // Picks the target from this view's current configuration: landscape requests
            // portrait, and any other orientation requests user landscape, which lets the sensor
            // choose either landscape side. Nothing happens while activity is null.
            activity?.apply {
                if(this@PlayExtControlView.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }else{
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                }
            }
            return
        }



        if(viewId == R.id.btnLockScreen){
            val currentPlayerView = playerView
            // Locks only when a PlayerView is set and its controller is enabled; every other case,
            // including a null playerView, takes the unlock branch.
            if(currentPlayerView != null && currentPlayerView.useController){
                currentPlayerView.useController = false
                findCachedView(R.id.btnRotatePlayer)?.visibility = View.GONE
                findCachedView(R.id.btnMuteVolume)?.visibility = View.GONE
                (findCachedView(R.id.btnLockScreen) as ImageView).setImageResource(R.drawable.ic_lock)
                currentPlayerView.hideController()
                // Queues message 0 for controlHandler after 4000 ms and keeps the overlay visible
                // while the PlayerView's own controls are off.
                controlHandler.sendEmptyMessageDelayed(0,4000)
                visibility = View.VISIBLE
                return
            }else{
                playerView?.useController = true

                findCachedView(R.id.btnRotatePlayer)?.visibility = View.VISIBLE
                findCachedView(R.id.btnMuteVolume)?.visibility = View.VISIBLE
                (findCachedView(R.id.btnLockScreen) as ImageView).setImageResource(R.drawable.ic_lock_open)
                playerView?.let {
                    it.showController()
                }
                return
            }

        }else  if(viewId == R.id.btnMuteVolume){
            playerView?.let {
                it.player?.let {
                    // Volume is only touched when the player is an ExoPlayer. Any volume other
                    // than exactly 0.0f counts as unmuted, so 0.5f goes straight to 0.0f, and a
                    // later tap restores 1.0f rather than 0.5f.
                    if(it is ExoPlayer){
                        val volume = it.volume
                        if(volume == 0.0f){
                            it.volume = 1.0f
                            (findCachedView(R.id.btnMuteVolume) as ImageView).setImageResource(R.drawable.ic_volume_on)
                        }else{
                            it.volume = 0.0f
                            (findCachedView(R.id.btnMuteVolume) as ImageView).setImageResource(R.drawable.ic_volume_off)
                        }
                    }
                }
            }

        }else if(this == v){
            findCachedView(R.id.btnLockScreen)?.let {
                if(it.visibility == View.VISIBLE){
                    return@let
                }
                it.visibility = View.VISIBLE
                controlHandler.sendEmptyMessageDelayed(0,4000)
                isClickable = false
            }
        }

    }



}
