/*
 * Dispatches one callback type across unrelated features: the kind fixed at construction picks a
 * branch, which casts target and payload to the types that branch expects and applies the invoked
 * value to them. The branches cover native ad load notification, the file info screen, download
 * item results, open and pause or resume actions, cancelling a delayed reveal, building a key and
 * value descriptor, waiting for a file name, handling a task result, and a language hint. Kind 1
 * creates a kind 2 callback, so the file info screen runs through both.
 */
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
     * Every branch casts target, payload and value without checks, so a kind paired with the wrong
     * types throws ClassCastException here instead of being ignored.
     */
    override fun invoke(value: Any?): Any {
        when (kind) {
            0 -> {
                val manager = target as AdmobAdsManager
                val key = payload as String
                val nativeAd = value as NativeAd
                // A key with no pending request is ignored. Otherwise the request is marked loaded
                // before its callbacks run.
                val request = manager.nativeRequests[key]
                if (request != null) {
                    request.loaded = true
                    val callbacks = request.callbacks
                    // The size is read once before the loop. Each callback runs inside its own
                    // try, so one that throws is logged and the rest still run.
                    val size = callbacks.size
                    var i = 0
                    while (i < size) {
                        val callback = callbacks[i]
                        i++
                        try {
                            callback.invoke()
                        } catch (e: Throwable) {
                            Log.e(DebugLog.TAG, "Native onLoaded callback error: ${e.message}")
                        }
                    }
                }
            }
            1 -> {
                val fragment = target as FileInfoFragment
                val queue = payload as DownloadQueue
                val item: DownloadItem? = value as DownloadItem?
                item?.let { c ->
                    val resolution = c.resolution
                    val codec = c.codec
                    fragment.binding.titleText.text = c.name
                    fragment.binding.subtitleText.text = DownloadQueue.describe(c)
                    // Size is shown in the largest fitting unit: 2,500,000 gives f = 2.5 and the
                    // MB string; 2,500 gives f = 0.0025, then 2 and the KB string; 500 gives 0
                    // thousands and the byte string.
                    val n = c.size
                    val f = n / 1_000_000f
                    val s = if (f >= 1) {
                        String.format(fragment.requireContext().getString(R.string.file_size_mb), f)
                    } else {
                        val i = (n / 1000).toInt()
                        if (i >= 1) {
                            String.format(fragment.requireContext().getString(R.string.file_size_kb), i)
                        } else {
                            String.format(
                                fragment.requireContext().getString(R.string.file_size_b),
                                c.size.toInt()
                            )
                        }
                    }
                    fragment.binding.sizeText.text = s
                    // A duration of zero or less means it is unknown, so a lookup runs on the
                    // queue executor with a kind 2 callback that stores the result later. Until
                    // then the duration text is left as it was.
                    if (c.duration <= 0) {
                        val callback = AdCallback(2, c, fragment)
                        queue.executor.execute(PendingCallRunnable(queue, c, callback, 23))
                    } else {
                        fragment.binding.durationText.text = TimeUtils.formatDuration(c.duration)
                    }
                    // An empty codec or resolution is shown as N/A.
                    fragment.binding.codecText.text = codec.ifEmpty { "N/A" }
                    fragment.binding.resolutionText.text = resolution.ifEmpty { "N/A" }
                }
            }
            2 -> {
                val item = target as DownloadItem
                val fragment = payload as FileInfoFragment
                // The duration is stored on the item first. The view work is then posted to the
                // duration view, so it runs on that view's UI thread even when this callback comes
                // from the executor.
                item.duration = value as Long
                val p = fragment.binding.durationText
                p.post(PendingCallRunnable(22, p, item))
            }
            3 -> {
                val callback = target as ResultCallback
                val item = payload as DownloadItem
                val i = value as Int
                // Only a positive count counts as success. For example, 0 or -1 reports
                // "UNKNOWN_ERROR" with a null item.
                if (i > 0) {
                    callback.invoke(item, null)
                } else {
                    callback.invoke(null, "UNKNOWN_ERROR")
                }
            }
            4 -> {
                val queue = target as DownloadQueue
                val fragment = payload as Fragment
                val item = value as DownloadItem
                queue.openItem(fragment.requireContext(), item)
            }
            5 -> {
                val queue = target as DownloadQueue
                val item = payload as DownloadItem
                // True resumes the item with the flag set, and false pauses it.
                val b = value as Boolean
                if (b) {
                    queue.resumeItem(item, true)
                } else {
                    queue.pauseItem(item)
                }
            }
            6 -> {
                val x = target as ViewHost
                val reveal = payload as DelayedReveal
                val e = value as Throwable?
                x.view.removeCallbacks(reveal)
            }
            7 -> {
                val keySerializer = target as ElementSerializer
                val valueSerializer = payload as ElementSerializer
                val builder = value as DescriptorBuilder
                // The key element is added before the value element, so the descriptor lists them
                // in that order.
                DescriptorBuilder.element(builder, "key", keySerializer.descriptor)
                DescriptorBuilder.element(builder, "value", valueSerializer.descriptor)
            }
            8 -> {
                val remove = target as File
                val waiter = payload as SuspendedWaiter
                // Only a value equal to the file's name resumes the waiter. A null value or any
                // other name leaves it suspended.
                if ((value as String?) == remove.name) {
                    ContinuationUtils.resumeOnce(waiter, Unit)
                }
            }
            9 -> {
                val queue = target as DownloadQueue
                val s = payload as String
                val task = value as Task<*>
                // The result is read only after success and must be true. An existing task is
                // retried, otherwise the item is removed.
                if (task.isSuccessful && (task.result as Boolean)) {
                    val item = queue.findItem(s)
                    if (item != null) {
                        // The task is found by the item's id, while the item itself was found by
                        // the string key.
                        val downloadTask = queue.tasks.get(item.id)
                        if (downloadTask != null) {
                            downloadTask.retry()
                        } else {
                            queue.removeItem(item, false)
                        }
                    }
                }
            }
            else -> {
                // Any kind outside 0 to 9 lands here. The cast on the value throws if it is not a
                // String. The hint is only ever shown, never hidden, and only once a language has
                // been selected.
                val adapter = target as LanguageAdapter
                val fragment = payload as LanguageSelectFragment
                value as String
                if (adapter.selectedLanguage.isNotEmpty()) {
                    fragment.binding.hintView.visibility = View.VISIBLE
                }
            }
        }
        // Every kind returns Unit, so callers get no branch-specific result.
        return Unit
    }
}
