/*
 * Robolectric tests of PlayerActivity's lock, mute and playback-speed controls, run on a real
 * one-second clip. Each test starts from an activity opened on a fresh clip and acts through view
 * clicks that drain the main looper. It then checks the player state, which controls are visible
 * and which drawable each button shows. The player is released after every test.
 */
package com.video.downloader.player

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.all.social.video.downloader.R
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private lateinit var activity: PlayerActivity

    @Before
    fun setUp() {
        val file = File.createTempFile("clip", ".mp4").apply { deleteOnExit() }
        // ffmpeg must be on the path. It renders a one-second, 64 by 48, 10 fps synthetic test
        // pattern into the temp file, and a nonzero exit fails setup.
        val ffmpeg = ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x48:rate=10",
            "-c:v", "mpeg4", file.path).start()
        assertEquals(0, ffmpeg.waitFor())
        activity = Robolectric.buildActivity(PlayerActivity::class.java, Intent().setData(Uri.fromFile(file))).setup().get()
        // Drains posted work so the player has taken the media item before the next check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Uri.fromFile(file), activity.player!!.currentMediaItem!!.localConfiguration!!.uri)
    }

    @After
    fun tearDown() = activity.player!!.release()

    private fun view(id: Int): View = activity.findViewById(id)

    private fun click(id: Int) {
        view(id).performClick()
        // Without draining the looper, work posted by the click would not have run when the
        // asserts read state.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Robolectric records which resource a drawable was made from, so icons compare by resource
     * id.
     */
    private fun icon(id: Int) = shadowOf((view(id) as ImageView).drawable).createdFromResId

    private fun visibilities() = listOf(R.id.btnRotatePlayer, R.id.btnMuteVolume).map { view(it).visibility }

    @Test
    fun lockHidesRotateAndMuteAndDisablesControllerUntilUnlocked() {
        click(R.id.btnLockScreen)
        assertFalse(activity.playerView!!.useController)
        assertEquals(listOf(View.GONE, View.GONE), visibilities())
        assertEquals(R.drawable.ic_lock, icon(R.id.btnLockScreen))
        // While locked the lock button hides after 4 s; a tap on the overlay brings it back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(View.GONE, view(R.id.btnLockScreen).visibility)
        click(R.id.playExtControlView)
        assertEquals(View.VISIBLE, view(R.id.btnLockScreen).visibility)

        // A second tap unlocks and restores every control the lock hid.
        click(R.id.btnLockScreen)
        assertTrue(activity.playerView!!.useController)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), visibilities())
        assertEquals(R.drawable.ic_lock_open, icon(R.id.btnLockScreen))
    }

    @Test
    fun muteSetsVolumeToZeroAndBackToOneWithMatchingIcon() {
        click(R.id.btnMuteVolume)
        assertEquals(0f, activity.player!!.volume)
        assertEquals(R.drawable.ic_volume_off, icon(R.id.btnMuteVolume))
        click(R.id.btnMuteVolume)
        assertEquals(1f, activity.player!!.volume)
        assertEquals(R.drawable.ic_volume_on, icon(R.id.btnMuteVolume))
    }

    @Test
    fun speedPanelSetsChosenSpeedMarksButtonAndShowsLabel() {
        click(R.id.tvSpeed)
        assertEquals(View.VISIBLE, view(R.id.playSpeedControlView).visibility)
        // While the speed panel is open, the player's own controller is disabled.
        assertFalse(activity.playerView!!.useController)

        // The fourth of five speed buttons sets 2x, marks only itself as selected and closes the
        // panel.
        click(R.id.btnSpeed4)
        assertEquals(2f, activity.player!!.playbackParameters.speed)
        val buttons = listOf(R.id.btnSpeed1, R.id.btnSpeed2, R.id.btnSpeed3, R.id.btnSpeed4, R.id.btnSpeed5)
        assertEquals(listOf(false, false, false, true, false), buttons.map { view(it).isSelected })
        assertEquals("2.0x", (view(R.id.tvSpeed) as TextView).text.toString())
        assertEquals(View.GONE, view(R.id.playSpeedControlView).visibility)
        assertTrue(activity.playerView!!.useController)
        assertEquals(View.VISIBLE, view(R.id.playExtControlView).visibility)
    }
}
