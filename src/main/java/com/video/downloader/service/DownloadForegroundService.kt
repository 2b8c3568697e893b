/*
 * Keeps the process in the foreground, with a notification and a partial wake lock, while
 * activeDownloads has entries. onCreate registers the notification channel on Android O and later,
 * takes the wake lock, enters the foreground, sets running and schedules stopTask one second
 * later. onDestroy clears the flag, cancels stopTask, leaves the foreground and releases the wake
 * lock. Each start command either refreshes the notification or stops the service: a null intent,
 * the STOP_HLS_FG action or an empty activeDownloads all end it. running and activeDownloads live
 * in the companion, so other code can read them without a service reference.
 */
package com.video.downloader.service

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import com.all.social.video.downloader.R
import unnamed.ChannelConfigurator
import unnamed.DebugLog
import unnamed.DownloadEntry
import unnamed.ForegroundCompat
import unnamed.ForegroundStopTask
import unnamed.NotificationBuilder
import unnamed.NotificationChannelHelper
import unnamed.NotificationChannelUtils
import unnamed.NotificationSetup
import unnamed.StringUtils
import unnamed.ThrowableMessages

class DownloadForegroundService : Service() {

    private var wakeLock: PowerManager.WakeLock? = null
    private val handler = Handler(Looper.getMainLooper())
    private val stopTask: Runnable = ForegroundStopTask(this, 7)
    companion object {

        // Set true at the end of onCreate and false first in onDestroy; @Volatile makes the change
        // visible to threads other than the main one.
        @Volatile
        var running: Boolean = false

        // Shared across the process. The check in onStartCommand locks on the map itself, so
        // writers must synchronize on the same object for the emptiness test to hold.
        val activeDownloads = LinkedHashMap<String, DownloadEntry>()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()

        // Notification channels exist only from API 26, so older devices skip channel setup. A
        // failure while removing old channels is swallowed so it cannot block the new channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            try {
                NotificationChannelHelper.removeLegacyChannels(nm)
            } catch (ignored: Throwable) {
            }
            NotificationSetup.setup()
            val channel = NotificationChannelHelper.create(getString(R.string.noti5_download_channel_name))
            NotificationChannelHelper.setDescription(channel,getString(R.string.hls_download_fg_channel_desc))
            NotificationChannelUtils.applyDefaults(channel)
            ChannelConfigurator.configureSound(channel)
            ChannelConfigurator.configureVibration(channel)
            NotificationChannelUtils.register(nm, channel)
        }

        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "video_downloader:hls")
            // Not reference counted, so the single release in onDestroy frees it however often it
            // was acquired. The six-hour timeout (21,600,000 ms) releases it even if onDestroy
            // never runs.
            wl.setReferenceCounted(false)
            wl.acquire(6 * 60 * 60 * 1000L)
            wakeLock = wl
        } catch (e: Throwable) {
            val msg = ThrowableMessages.describe("DownloadForegroundService wakeLock failed: ", e)
            try {
                DebugLog.log(msg)
            } catch (ignored: Throwable) {
                println("DEBUG: $msg")
            }
        }

        val notification = NotificationBuilder.buildNotification(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundCompat.startForeground(this, notification)
        } else {
            startForeground(42, notification)
        }

        running = true
        // stopTask runs on the main looper 1000 ms after creation; onDestroy removes it if it is
        // still pending.
        handler.postDelayed(stopTask, 1000L)

        try {
            DebugLog.log("DownloadForegroundService started")
        } catch (ignored: Throwable) {
            println("DEBUG: DownloadForegroundService started")
        }
    }

    override fun onDestroy() {
        running = false
        handler.removeCallbacks(stopTask)

        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (ignored: Throwable) {
        }

        try {
            // Released only while held, and any exception is swallowed so that super.onDestroy
            // still runs.
            wakeLock?.let { if (it.isHeld) it.release() }
        } catch (ignored: Throwable) {
        }
        wakeLock = null

        try {
            DebugLog.log("DownloadForegroundService stopped")
        } catch (ignored: Throwable) {
            println("DEBUG: DownloadForegroundService stopped")
        }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) {
            try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (ignored: Throwable) {}
            stopSelf()
            // START_NOT_STICKY on every path keeps the system from recreating the service after it
            // is killed.
            return START_NOT_STICKY
        }

        val action = intent.action
        if (action == "com.video.downloader.action.STOP_HLS_FG") {
            try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (ignored: Throwable) {}
            stopSelf()
            return START_NOT_STICKY
        }

        // With no active downloads left, the service stops instead of refreshing the notification.
        val hasActive = synchronized(activeDownloads) { activeDownloads.isNotEmpty() }
        if (!hasActive) {
            try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (ignored: Throwable) {}
            stopSelf()
            return START_NOT_STICKY
        }

        NotificationBuilder.refreshNotification(this)
        return START_NOT_STICKY
    }

    /**
     * Called by the system when a foreground service type reaches its time limit; the service logs
     * the type and then stops itself.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        val msg = StringUtils.concat(fgsType, "DownloadForegroundService onTimeout type=")
        try {
            DebugLog.log(msg)
        } catch (ignored: Throwable) {
            println("DEBUG: $msg")
        }
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (ignored: Throwable) {}
        stopSelf()
    }
}
