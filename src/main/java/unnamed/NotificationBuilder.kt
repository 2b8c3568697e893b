/*
 * Tracks downloads in the shared DownloadForegroundService.activeDownloads map and keeps the
 * foreground service and its progress notification in step with it. beginDownload adds or retitles
 * an entry and then starts the service, endDownload removes an entry and stops the service once
 * the map is empty, and buildNotification draws from a copy taken under the map's lock. Every
 * access to that map synchronizes on the map itself, so counts read on different threads stay
 * consistent. The companion also holds standalone helpers for ExoPlayer load-error fallback and
 * retry delays, per-site HTTP headers, base64 image data URLs, and deleting text around the cursor
 * in an input field. The class itself implements many small interfaces with fixed behavior: some
 * return defaults or do nothing, some throw UnsupportedOperationException, and two run alpha
 * fades.
 */
package unnamed

import android.animation.ObjectAnimator
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.Point
import android.text.Editable
import android.text.Selection
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.inputmethod.InputConnection

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.math.MathUtils
import androidx.preference.EditTextPreference
import androidx.preference.Preference

import com.all.social.video.downloader.R
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ParserException
import com.google.android.exoplayer2.extractor.ExtractorOutput
import com.google.android.exoplayer2.extractor.SeekMap
import com.google.android.exoplayer2.extractor.TrackOutput
import com.google.android.exoplayer2.mediacodec.DefaultMediaCodecAdapterFactory
import com.google.android.exoplayer2.mediacodec.MediaCodecAdapter
import com.google.android.exoplayer2.mediacodec.SynchronousMediaCodecAdapter
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.upstream.DataSourceException
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy.FallbackOptions
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy.FallbackSelection
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy.LoadErrorInfo
import com.google.android.exoplayer2.upstream.Loader
import com.video.downloader.VideoDownloaderApplication
import com.video.downloader.activity.MainActivity
import com.video.downloader.service.DownloadForegroundService

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.Executors

/**
 * Each override is a self-contained implementation of one interface, and none of them reads state
 * from the instance.
 */
class NotificationBuilder(val value: Int) : ComponentFactory, MediaCodecAdapter.Factory, Preference.SummaryProvider<Preference>, FileCache,
  ExecutorProvider, ViewShowAnimator, ViewHideAnimator, ExtractorOutput, ListFactory,
  BitmapCallback, SignatureProvider {

  companion object {
    /**
     * Desktop browser user-agent that buildRequestHeaders sends for most sites that get a
     * user-agent header; one site gets its own mobile string instead.
     */
    private const val USER_AGENT =
      "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.82 Safari/537.36 Edg/93.0.961.52"

    @JvmField
    var instance: NotificationBuilder? =
      null

    @JvmStatic
    fun refreshNotification(ctx: Context) {
      // Rebuilds the notification from the current map and reposts it under id 42, which replaces
      // the notification already shown with that id. Any Throwable from building or posting is
      // logged, not thrown.
      try {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(42, buildNotification(ctx))
      } catch (t: Throwable) {
        val msg = ThrowableMessages.describe("DownloadForegroundService refresh failed: ", t)
        try {
          // Referencing DebugLog first forces its initialization inside the try, so an
          // initialization error is caught too, and the message falls back to stdout.
          DebugLog
          DebugLog.log(msg)
        } catch (_: Throwable) {
          println("DEBUG: $msg")
        }
      }
    }

    @JvmStatic
    fun beginDownload(video: VideoDownloaderApplication, key: String, title: String?) {
      val activeDownloads = DownloadForegroundService.activeDownloads
      // The lookup and the insert run under the map's lock, so two calls with the same key cannot
      // both create an entry, and the size is read in the same critical section.
      val count = synchronized(activeDownloads) {
        val entry = activeDownloads[key]
        if (entry == null) {
          val newEntry = DownloadEntry()
          newEntry.title = title
          // -1 marks progress as unknown, and buildNotification ignores any percent outside
          // 0..100.
          newEntry.percent = -1
          activeDownloads[key] = newEntry
        } else {
          // A repeated begin for a known key keeps its progress and replaces the title only when a
          // non-empty one is given.
          if (!title.isNullOrEmpty()) entry.title = title
        }
        activeDownloads.size
      }
      val msg = "DownloadForegroundService begin key=$key count=$count"
      try {
        DebugLog
        DebugLog.log(msg)
      } catch (_: Throwable) {
        println("DEBUG: $msg")
      }
      // Runs on every begin, even for an existing key; startServiceIfNeeded returns early only
      // when the map is empty.
      startServiceIfNeeded(video)
    }

    @JvmStatic
    fun buildNotification(ctx: Context): Notification {
      val activeDownloads = DownloadForegroundService.activeDownloads
      // Titles and percents are copied under the lock, so the rest of the build works on a stable
      // list while downloads keep updating.
      val snapshot = synchronized(activeDownloads) {
        activeDownloads.values.map { it.title to it.percent }
      }

      // Request code 0 with FLAG_UPDATE_CURRENT makes every rebuild reuse the same PendingIntent;
      // FLAG_IMMUTABLE states the mutability that Android 12 and later require.
      val contentIntent = PendingIntent.getActivity(
        ctx,
        0,
        Intent(ctx, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_SINGLE_TOP },
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )

      val percents = snapshot.map { it.second }
      val validPercents = percents.filter { it in 0..100 }
      // Integer average of the known percents only. For example, entries at 40, 75 and -1 give (40
      // + 75) / 2 = 57; with no known percent the average stays -1.
      val avgPercent = if (validPercents.isEmpty()) {
        -1
      } else {
        validPercents.sum() / validPercents.size
      }
      // An average of 0 also counts as indeterminate, as with a single entry at 0%.
      val indeterminate = avgPercent <= 0 || avgPercent >= 101

      val builder = NotificationCompat.Builder(ctx, "DownloadProgress")
      builder.setSmallIcon(R.drawable.noti5_small_white_icon)
      builder.setOngoing(true)
      builder.setOnlyAlertOnce(true)
      builder.setContentIntent(contentIntent)
      builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
      builder.setSilent(true)
      builder.setCategory(NotificationCompat.CATEGORY_PROGRESS)
      builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

      // With zero or one download, the title is that download's title, or the generic string when
      // it has none or the map is empty.
      if (snapshot.size <= 1) {
        val firstTitle = snapshot.firstOrNull()?.first
        val singleTitle = ctx.getString(R.string.hls_download_fg_title).takeIf { firstTitle.isNullOrEmpty() } ?: firstTitle
        builder.setContentTitle(singleTitle)
      } else {
        val title = ctx.getString(R.string.download_fg_title_multi, snapshot.size)
        builder.setContentTitle(title)

        val inbox = NotificationCompat.InboxStyle()
        // At most five downloads are listed. For example, 8 downloads show five lines plus a
        // summary for 8 - 5 = 3 more; entries without a known percent get no suffix.
        snapshot.take(5).forEach { (rawTitle, percent) ->
          val suffix = if (percent in 0..100) " - $percent%" else ""
          val line = (rawTitle.takeUnless { it.isNullOrEmpty() } ?: ctx.getString(R.string.hls_download_fg_title)) + suffix
          inbox.addLine(line)
        }
        if (snapshot.size > 5) {
          inbox.setSummaryText(ctx.getString(R.string.download_fg_more, snapshot.size - 5))
        }
        builder.setStyle(inbox)
      }

      // The text shows the average, such as "57%", or the generic text while no percent is known.
      builder.setContentText(
        if (avgPercent >= 0) "$avgPercent%" else ctx.getString(R.string.hls_download_fg_text),
      )
      // clamp turns the -1 of unknown progress into 0, and the indeterminate flag decides how the
      // bar is drawn.
      builder.setProgress(100, MathUtils.clamp(avgPercent, 0, 100), indeterminate)

      return builder.build()
    }

    // Decodes a "data:image/...;base64," URL; returns null if it is not one.
    @JvmStatic
    fun decodeImageDataUrl(dataUrl: String): ByteArrayInputStream? {
      if (!dataUrl.startsWith("data:image")) {
        DebugLog.log("Not a valid image data URL.")
        return null
      }
      val commaIndex = dataUrl.indexOf(',')
      if (commaIndex == -1) {
        DebugLog.log("Missing comma in data URL.")
        return null
      }
      if (!dataUrl.substring(0, commaIndex).endsWith(";base64")) {
        DebugLog.log("Not a base64 image data URL.")
        return null
      }
      // Base64.decode throws IllegalArgumentException on a malformed payload; only the prefix
      // checks above return null.
      val bytes = Base64.decode(dataUrl.substring(commaIndex + 1), Base64.DEFAULT)
      return ByteArrayInputStream(bytes)
    }

    @JvmStatic
    fun endDownload(video: VideoDownloaderApplication, key: String) {
      val activeDownloads = DownloadForegroundService.activeDownloads
      // Removing an unknown key changes nothing, and the count after removal decides whether to
      // stop the service.
      val count = synchronized(activeDownloads) {
        activeDownloads.remove(key)
        activeDownloads.size
      }
      val msg = "DownloadForegroundService end key=$key count=$count"
      try {
        DebugLog
        DebugLog.log(msg)
      } catch (_: Throwable) {
        println("DEBUG: $msg")
      }

      // The service is stopped only when no downloads remain and it reports itself running; a
      // later beginDownload starts it again.
      if (count <= 0 && DownloadForegroundService.running) {
        try {
          video.stopService(Intent(video, DownloadForegroundService::class.java))
        } catch (t: Throwable) {
          val stopMsg = ThrowableMessages.describe("DownloadForegroundService stop failed: ", t)
          try {
            DebugLog
            DebugLog.log(stopMsg)
          } catch (_: Throwable) {
            println("DEBUG: $stopMsg")
          }
        }
      }
    }

    @JvmStatic
    fun startServiceIfNeeded(ctx: Context) {
      val activeDownloads = DownloadForegroundService.activeDownloads
      // The emptiness check runs under the lock, and with no downloads the service is not started.
      val hasDownloads = synchronized(activeDownloads) { activeDownloads.isNotEmpty() }
      if (!hasDownloads) return
      try {
        // startForegroundService can throw when the app may not start a foreground service at that
        // moment. The failure is only logged, and the next call to this method tries again.
        ContextCompat.startForegroundService(
          ctx,
          Intent(ctx, DownloadForegroundService::class.java),
        )
      } catch (t: Throwable) {
        val msg = ThrowableMessages.describe("DownloadForegroundService start failed (will retry when allowed): ", t)
        try {
          DebugLog
          DebugLog.log(msg)
        } catch (_: Throwable) {
          println("DEBUG: $msg")
        }
      }
    }

    /**
     * Only HTTP status errors 403, 404, 410, 416, 500 and 503 ask for a fallback, and every other
     * error returns null. Fallback type 1 is preferred and excluded for 300_000 ms (five minutes);
     * otherwise type 2 is excluded for 60_000 ms (one minute).
     */
    @JvmStatic
    fun getRetryAction(loadErrorHandlingPolicy: FallbackOptions, errorInfo: LoadErrorInfo): FallbackSelection? {
      val err = errorInfo.exception as IOException?
      if (err is HttpDataSource.InvalidResponseCodeException) {
        when (err.responseCode) {
          403, 404, 410, 416, 500, 503 -> {
            if (loadErrorHandlingPolicy.isFallbackAvailable(1)) {
              return FallbackSelection(1, 300_000L)
            }
            if (loadErrorHandlingPolicy.isFallbackAvailable(2)) {
              return FallbackSelection(2, 60_000L)
            }
          }
        }
      }
      return null
    }

    @JvmStatic
    fun buildRequestHeaders(item: DownloadItem): HashMap<String, Any> {
      val hashMap = HashMap<String, Any>()
      // Touching SourceResolver initializes it before its sourceMap is read below.
      SourceResolver
      item.site.let { source ->
        if ("tiktok" == source) hashMap["referer"] = "https://www.tiktok.com/"
        if ("dailymotion" == source) {
          hashMap["referer"] = "https://www.dailymotion.com/"
          hashMap["origin"] = "https://www.dailymotion.com"
          hashMap["user-agent"] = USER_AGENT
        }
        if ("vimeo" == source) {
          hashMap["referer"] = "https://vimeo.com/"
          hashMap["user-agent"] = USER_AGENT
        }
        if ("snapchat" == source) {
          hashMap["referer"] = "https://www.snapchat.com/"
          hashMap["user-agent"] = USER_AGENT
        }
        if ("telegram" == source) {
          hashMap["referer"] = "https://t.me/"
          hashMap["user-agent"] = USER_AGENT
        }
        if ("pinterest" == source) {
          hashMap["referer"] = "https://www.pinterest.com/"
          hashMap["user-agent"] = USER_AGENT
        }
        if ("twitch" == source) {
          hashMap["referer"] = "https://www.twitch.tv/"
          hashMap["user-agent"] = USER_AGENT
        }
        if ("capcut" == source) {
          hashMap["referer"] = "https://www.capcut.com/"
          hashMap["user-agent"] = USER_AGENT
        }
        if ("likee" == source) {
          hashMap["referer"] = "https://likee.video/"
          hashMap["user-agent"] = USER_AGENT
        }
        if ("moj" == source) {
          hashMap["referer"] = "https://mojapp.in/"
          hashMap["user-agent"] = USER_AGENT
        }
        if ("linkedin" == source) {
          hashMap["referer"] = "https://www.linkedin.com/"
          hashMap["user-agent"] = USER_AGENT
        }
        if ("pornhub" == source) {
          hashMap["referer"] = "https://www.pornhub.com/"
          hashMap["origin"] = "https://www.pornhub.com"
          hashMap["user-agent"] = "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
          hashMap["cookie"] = "age_verified=1; accessAgeDisclaimerPH=2; accessAgeDisclaimerUK=1; accessPH=1; platform=pc"
        }
        if ("xhamster" == source) {
          hashMap["referer"] = "https://xhamster.com/"
          hashMap["origin"] = "https://xhamster.com"
          hashMap["user-agent"] = USER_AGENT
        }
        (SourceResolver.sourceMap[source] as List<*>?)?.let {
          hashMap["cookies"] = it
        }
      }
      return hashMap
    }

    // Non-retryable errors give C.TIME_UNSET; otherwise the delay grows by one second per attempt, capped at 5s.
    @JvmStatic
    fun getRetryDelayMs(errorInfo: LoadErrorInfo): Long {
      var cause: Throwable? = errorInfo.exception as IOException?
      if (cause is ParserException ||
        cause is FileNotFoundException ||
        cause is HttpDataSource.CleartextNotPermittedException ||
        cause is Loader.UnexpectedLoaderException
      ) {
        return C.TIME_UNSET
      }
      // Walks the whole cause chain, so a DataSourceException with reason 2008 nested under
      // another exception also stops retries.
      while (cause != null) {
        if (cause is DataSourceException && cause.reason == 2008) {
          return C.TIME_UNSET
        }
        cause = cause.cause
      }
      // errorCount includes the current failure and so starts at 1. Delays run 0, 1000, 2000 ms
      // and so on, and reach the 5000 ms cap on the sixth error, since (6 - 1) * 1000 = 5000.
      return minOf((errorInfo.errorCount - 1) * 1000, 5000).toLong()
    }

    // Deletes text around the cursor, widened to cover any touching spans; counts may be in code points.
    @JvmStatic
    fun deleteSpansAround(
      connection: InputConnection,
      editable: Editable?,
      beforeLength: Int,
      afterLength: Int,
      inCodePoints: Boolean,
    ): Boolean {
      if (editable != null && beforeLength >= 0 && afterLength >= 0) {
        var selectionStart = Selection.getSelectionStart(editable)
        var selectionEnd = Selection.getSelectionEnd(editable)
        // Only a collapsed cursor is handled; a missing selection or a selected range returns
        // false and deletes nothing.
        if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) {
          return false
        }
        val start: Int
        val end: Int
        if (inCodePoints) {
          // Walks backward counting code points, where a low surrogate must be preceded by a high
          // one to form one code point. For example, with "a" followed by an emoji and the cursor
          // at 3, beforeLength 1 passes the low surrogate at 2 and the high one at 1, so start is
          // 1.
          val skipCount = maxOf(beforeLength, 0)
          val size: Int = editable.length
          start = run {
            if (selectionStart < 0 || size < selectionStart) {
              return@run -1
            }
            if (skipCount < 0) {
              return@run -1
            }
            var srCount = 0
            var index = selectionStart
            var remaining = skipCount
            while (remaining != 0) {
              // Reaching the start of the text ends the walk at 0, unless it stops between the two
              // halves of a pair, which returns -1.
              if (--index < 0) {
                if (srCount != 0) {
                  return@run -1
                }
                return@run 0
              }
              val char = editable[index]
              if (srCount == 0) {
                if (!Character.isSurrogate(char)) {
                  remaining -= 1
                } else {
                  if (Character.isHighSurrogate(char)) {
                    // An unpaired surrogate gives -1, and the method then returns false without
                    // deleting.
                    return@run -1
                  }
                  srCount = 1
                }
              } else {
                if (!Character.isHighSurrogate(char)) {
                  return@run -1
                }
                remaining -= 1
                srCount = 0
              }
            }
            return@run index
          }
          val skipCount2 = maxOf(afterLength, 0)
          val size2: Int = editable.length
          // The forward walk mirrors the backward one: a high surrogate must be followed by a low
          // one, and reaching the end of the text returns its length.
          end = run {
            if (selectionEnd < 0 || size2 < selectionEnd) {
              return@run -1
            }
            if (skipCount2 < 0) {
              return@run -1
            }
            var index = selectionEnd
            var srCount = 0
            var remaining = skipCount2
            while (remaining != 0) {
              if (index >= size2) {
                if (srCount != 0) {
                  return@run -1
                }
                return@run size2
              }
              val char2 = editable[index]
              if (srCount == 0) {
                if (!Character.isSurrogate(char2)) {
                  remaining -= 1
                  index++
                } else {
                  if (Character.isLowSurrogate(char2)) {
                    return@run -1
                  }
                  index++
                  srCount = 1
                }
              } else {
                if (!Character.isLowSurrogate(char2)) {
                  return@run -1
                }
                remaining -= 1
                index++
                srCount = 0
              }
            }
            return@run index
          }
          if (start == -1 || end == -1) {
            return false
          }
          selectionStart = start
          selectionEnd = end
        } else {
          // In char mode the range is only clamped to the text bounds; for example, the cursor at
          // 2 with beforeLength 5 gives start 0.
          selectionStart = maxOf(selectionStart - beforeLength, 0)
          selectionEnd = minOf(afterLength + selectionEnd, editable.length)
        }

        // The delete happens only when an AtomicSpan lies in the range. The range then widens to
        // cover every such span whole, so none is left half deleted; with no span, the method
        // returns false and the text is untouched.
        val spans = editable.getSpans<AtomicSpan>(
          selectionStart,
          selectionEnd,
          AtomicSpan::class.java,
        )
        if (spans != null && spans.isNotEmpty()) {
          for (span in spans) {
            selectionStart = minOf(editable.getSpanStart(span), selectionStart)
            selectionEnd = maxOf(editable.getSpanEnd(span), selectionEnd)
          }
          // The batch edit groups the delete into one update for the input method.
          connection.beginBatchEdit()
          editable.delete(
            maxOf(selectionStart, 0),
            minOf(selectionEnd, editable.length),
          )
          connection.endBatchEdit()
          return true
        }
      }
      return false
    }
  }

  private fun consume(obj: Any?) {
  }

  /**
   * Returns a new ConfiguredComponent on each call; createDefault does the same with
   * ComponentConfig.DEFAULT and no callback.
   */
  override fun create(config: ComponentConfig, callback: ComponentCallback): Component =
    ConfiguredComponent(config, callback)

  /**
   * Shows the preference's text, or the not-set string when the text is null or empty. The cast
   * throws for any preference that is not an EditTextPreference.
   */
  override fun provideSummary(preference: Preference): CharSequence? {
    val editTextPreference = preference as EditTextPreference
    return if (TextUtils.isEmpty(editTextPreference.text)) editTextPreference.context.getString(R.string.not_set) else editTextPreference.text
  }

  /**
   * A cache that stores nothing: every lookup misses, and put and clear do nothing.
   */
  override fun getFile(key: CacheKey): File? = null

  override fun put(key: CacheKey, writer: CacheWriter) = Unit

  @Throws(IOException::class)
  override fun createAdapter(configuration: MediaCodecAdapter.Configuration): MediaCodecAdapter {
    // From API 31 the codec runs in asynchronous mode and the track type is logged; older devices
    // get a synchronous adapter.
    if (Util.SDK_INT >= 31) {
      val trackType = MimeTypes.getTrackType(configuration.format.sampleMimeType)
      val trackTypeString = when (trackType) {
        -2 -> "none"
        -1 -> "unknown"
        0 -> "default"
        1 -> "audio"
        2 -> "video"
        3 -> "text"
        4 -> "image"
        5 -> "metadata"
        6 -> "camera motion"
        else -> if (trackType >= 10000) "custom ($trackType)" else "?"
      }
      Log.i(
        "DMCodecAdapterFactory",
        "Creating an asynchronous MediaCodec adapter for track type " +
          trackTypeString,
      )
      return DefaultMediaCodecAdapterFactory().forceEnableAsynchronous().createAdapter(configuration)
    }
    return SynchronousMediaCodecAdapter.Factory()
      .createAdapter(configuration)
  }

  /**
   * This ExtractorOutput accepts no output, since endTracks, seekMap and track all throw
   * UnsupportedOperationException.
   */
  override fun endTracks() {
    throw UnsupportedOperationException()
  }

  override fun animateIn(view: View, point: Point, duration: Long, callback: ShowCallback) {
    // Fades the view's alpha from 0 to 1 over the given duration, with the callback wrapped in a
    // ShowListener.
    val ofFloat = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f)
    ofFloat.setDuration(duration)
      .addListener(ShowListener(callback, 1))
    ofFloat.start()
  }

  override fun createDefault(): Component = ConfiguredComponent(ComponentConfig.DEFAULT, null)

  /**
   * Every call builds a new single-thread executor instead of sharing one.
   */
  override fun get(): Any = ExecutorHolder(Executors.newSingleThreadExecutor(), 0)

  override fun newInstance(): Any = ArrayList<Any>()

  override fun clear() = Unit

  override fun animateOut(target: FadeTarget, point: Point, duration: Long, callback: HideCallback) {
    // With only an end value, ObjectAnimator starts from the target's current alpha and fades it
    // to 0.
    val ofFloat = ObjectAnimator.ofFloat(target, "alpha", 0.0f)
    ofFloat.setDuration(duration)
      .addListener(HideListener(callback, 1))
    ofFloat.start()
  }

  /**
   * Delivered bitmaps are ignored.
   */
  override fun onBitmapReady(request: BitmapRequest, bitmap: Bitmap) = Unit

  override fun seekMap(seekMap: SeekMap) {
    throw UnsupportedOperationException()
  }

  override fun track(id: Int, type: Int): TrackOutput =
    throw UnsupportedOperationException()

  /**
   * Maps 7 to 6 and every other mode to 3; for example, resolveMode(2) returns 3.
   */
  fun resolveMode(mode: Int): Int {
    if (mode == 7) {
      return 6
    }
    return 3
  }

  /**
   * GET_SIGNATURES is deprecated from API 28 in favor of GET_SIGNING_CERTIFICATES. getPackageInfo
   * throws NameNotFoundException when the package is not installed.
   */
  @Suppress("DEPRECATION")
  @Throws(PackageManager.NameNotFoundException::class)
  fun getSignatures(packageManager: PackageManager, packageName: String): Array<Signature>? =
    packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
}
