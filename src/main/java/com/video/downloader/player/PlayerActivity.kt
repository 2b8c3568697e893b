/*
 * Full-screen video playback. onCreate builds an ExoPlayer, attaches it to the layout's PlayerView
 * and hands that view to two extra control views: one follows the controller's visibility, the
 * other gets a dismiss listener. A tap on the speed label goes to a click dispatcher. When the
 * intent carries a data URI, the player loads it and starts as soon as it is ready. onDestroy
 * releases the player.
 */
package com.video.downloader.player

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.all.social.video.downloader.R
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.video.downloader.player.view.PlayExtControlView
import com.video.downloader.player.view.PlaySpeedControlView
import unnamed.ActivityDismissListener
import unnamed.ClickDispatcher

class PlayerActivity : AppCompatActivity() {

    var playerView: PlayerView? = null
    var player: ExoPlayer? = null

    /**
     * A plain findViewById on every call; nothing is stored between calls.
     */
    fun findCachedViewById(id: Int): View? = findViewById(id)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        val exoPlayer = ExoPlayer.Builder(this).build()
        player = exoPlayer
        playerView = findViewById(R.id.playerView)
        // The player is attached before the control views get the PlayerView, so they see a view
        // that already has its player.
        playerView!!.player = exoPlayer
        val extControl = findCachedViewById(R.id.playExtControlView) as PlayExtControlView
        extControl.playerView = playerView
        extControl.activity = this
        // The extra controls show and hide with the player's controller.
        playerView!!.setControllerVisibilityListener(PlayerControlView.VisibilityListener { extControl.visibility = it })
        val speedControl = findCachedViewById(R.id.playSpeedControlView) as PlaySpeedControlView
        speedControl.playerView = playerView
        speedControl.onDismissListener = ActivityDismissListener(this)
        // tvSpeed is looked up inside the PlayerView's own hierarchy. Its clicks go to
        // ClickDispatcher with kind 9.
        playerView!!.findViewById<View>(R.id.tvSpeed).setOnClickListener(ClickDispatcher(this, 9))
        val uri = intent.data
        // Without a data URI the player is created but never prepared, so nothing plays.
        if (uri != null) {
            exoPlayer.setMediaItem(MediaItem.fromUri(uri))
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true
        }
    }

    override fun onDestroy() {
        // Releasing before super.onDestroy frees the decoders while the activity still exists.
        // Clearing the field leaves no released player in reach.
        player?.release()
        player = null
        super.onDestroy()
    }
}
