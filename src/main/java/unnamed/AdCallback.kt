package unnamed

import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import com.all.social.video.downloader.R
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.tasks.Task
import java.io.File

/**
 * Shared single-argument callback; [kind] selects which behaviour runs with [target] and [payload].
 */
class AdCallback(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val payload: Any?
) : ErrorListener {
    /**
     * Each kind casts target, payload and value to its own types, so a mismatched kind throws
     * ClassCastException. The result is always Unit.
     */
    override fun invoke(value: Any?): Any {
        when (kind) {
            0 -> {
                val x = target as AdmobAdsManager
                val s = payload as String
                val n = value as NativeAd
                // With no pending request for this key, nothing is marked loaded and no callback
                // runs.
                val z = x.nativeRequests[s]
                if (z != null) {
                    z.loaded = true
                    val callbacks = z.callbacks
                    // The size is read once, so callbacks appended during the loop are not run
                    // here.
                    val size = callbacks.size
                    var i = 0
                    while (i < size) {
                        val g = callbacks[i]
                        i++
                        try {
                            // A throwing callback is only logged, so the remaining callbacks still
                            // run.
                            g.invoke()
                        } catch (e: Throwable) {
                            Log.e(DebugLog.TAG, "Native onLoaded callback error: ${e.message}")
                        }
                    }
                }
            }
            1 -> {
                val ld = target as FileInfoFragment
                val bh = payload as DownloadQueue
                val vs: DownloadItem? = value as DownloadItem?
                vs?.let { c ->
                    val resolution = c.resolution
                    val codec = c.codec
                    ld.binding.titleText.text = c.name
                    ld.binding.subtitleText.text = DownloadQueue.describe(c)
                    val n = c.size
                    // Decimal tiers: 2_500_000 bytes shows as 2.5 MB, 2_500 as 2 KB (truncated),
                    // 999 in bytes.
                    val f = n / 1_000_000f
                    val s = if (f >= 1) {
                        String.format(ld.requireContext().getString(R.string.file_size_mb), f)
                    } else {
                        val i = (n / 1000).toInt()
                        if (i >= 1) {
                            String.format(ld.requireContext().getString(R.string.file_size_kb), i)
                        } else {
                            String.format(
                                ld.requireContext().getString(R.string.file_size_b),
                                c.size.toInt()
                            )
                        }
                    }
                    ld.binding.sizeText.text = s
                    // A zero or negative duration is fetched on the queue executor and filled in
                    // later by kind 2.
                    if (c.duration <= 0) {
                        val callback = AdCallback(2, c, ld)
                        bh.executor.execute(PendingCallRunnable(bh, c, callback, 23))
                    } else {
                        ld.binding.durationText.text = TimeUtils.formatDuration(c.duration)
                    }
                    // Empty codec or resolution is shown as "N/A".
                    ld.binding.codecText.text = codec.ifEmpty { "N/A" }
                    ld.binding.resolutionText.text = resolution.ifEmpty { "N/A" }
                }
            }
            2 -> {
                val vs = target as DownloadItem
                val ld = payload as FileInfoFragment
                // Runs on the executor, so the text update is posted to the view's UI thread
                // instead of set here.
                vs.duration = value as Long
                val p = ld.binding.durationText
                p.post(PendingCallRunnable(22, p, vs))
            }
            3 -> {
                val td = target as ResultCallback
                val vs = payload as DownloadItem
                val i = value as Int
                // Only a positive count counts as success.
                if (i > 0) {
                    td.invoke(vs, null)
                } else {
                    td.invoke(null, "UNKNOWN_ERROR")
                }
            }
            4 -> {
                val bh = target as DownloadQueue
                val fragment = payload as Fragment
                val vs = value as DownloadItem
                bh.openItem(fragment.requireContext(), vs)
            }
            5 -> {
                val bh = target as DownloadQueue
                val vs = payload as DownloadItem
                val b = value as Boolean
                if (b) {
                    bh.resumeItem(vs, true)
                } else {
                    bh.pauseItem(vs)
                }
            }
            6 -> {
                val x = target as ViewHost
                val iy = payload as DelayedReveal
                // The pending reveal is cancelled whether or not an error was passed.
                val e = value as Throwable?
                x.view.removeCallbacks(iy)
            }
            7 -> {
                val keySerializer = target as ElementSerializer
                val valueSerializer = payload as ElementSerializer
                val builder = value as DescriptorBuilder
                DescriptorBuilder.element(builder, "key", keySerializer.descriptor)
                DescriptorBuilder.element(builder, "value", valueSerializer.descriptor)
            }
            8 -> {
                val remove = target as File
                val qc = payload as SuspendedWaiter
                // File.name is never null, so a null value never resumes the waiter.
                if ((value as String?) == remove.name) {
                    ContinuationUtils.resumeOnce(qc, Unit)
                }
            }
            9 -> {
                val bh = target as DownloadQueue
                val s = payload as String
                val task = value as Task<*>
                // The result is read only after success and must be true. An existing task is
                // retried, otherwise the item is removed.
                if (task.isSuccessful && (task.result as Boolean)) {
                    val vs = bh.findItem(s)
                    if (vs != null) {
                        val dh = bh.tasks.get(vs.id)
                        if (dh != null) {
                            dh.retry()
                        } else {
                            bh.removeItem(vs, false)
                        }
                    }
                }
            }
            else -> {
                val adapter = target as LanguageAdapter
                val fragment = payload as LanguageSelectFragment
                value as String
                // The value must be a String even though it is unused.
                if (adapter.selectedLanguage.isNotEmpty()) {
                    fragment.binding.hintView.visibility = View.VISIBLE
                }
            }
        }
        return Unit
    }
}
