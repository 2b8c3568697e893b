/*
 * Keeps the app's download list: the dao for persistence, a LiveData list for the UI, and one
 * DownloadTask per live item in tasks. At most MAX_ACTIVE tasks run at once: enqueue appends to
 * pendingItems, and advanceQueue moves items from its head into activeIds and starts their parts.
 * pendingItems doubles as the lock for both queue collections and for every edit of the list
 * LiveData holds. Database work runs in order on a single-thread executor, so a delete queued
 * after a save lands after it. readySource completes once saved items have been loaded.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.tasks.TaskCompletionSource
import com.video.downloader.VideoDownloaderApplication
import com.video.downloader.data.AppDatabase
import com.video.downloader.player.PlayerActivity
import com.video.downloader.service.DownloadForegroundService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class DownloadQueue(
    val application: VideoDownloaderApplication,
    val database: AppDatabase,
    val appState: AppState
) {
    val dao = database.downloadDao()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Only items with a task here can run or resume this session; save skips other unfinished
     * items.
     */
    val tasks = ConcurrentHashMap<String, DownloadTask>()
    val downloadsLiveData = MutableLiveData<ArrayList<DownloadItem>>(ArrayList())
    val pendingItems = ArrayList<DownloadItem>()
    /**
     * Ids holding one of the MAX_ACTIVE slots; advanceQueue prunes those whose task is no longer
     * active.
     */
    val activeIds = HashSet<String>()
    val retainOnDestroy = AtomicBoolean(false)
    val readySource = TaskCompletionSource<Boolean>()
    var listener: ((DownloadItem, DownloadState, String?) -> Unit)? = null

    /**
     * Time of the last throttled refresh in notifyProgress.
     */
    @Volatile
    private var lastRefresh = 0L

    init {
        executor.execute {
            try {
                val items = ArrayList(dao.getAll())
                for (item in items) {
                    val state = item.stateOrdinal
                    // No task exists yet at construction, so items saved mid-download are stored
                    // as PAUSED instead of looking active.
                    if (state == DownloadState.QUEUED.ordinal || state == DownloadState.RUNNING.ordinal ||
                        state == DownloadState.MERGING.ordinal
                    ) {
                        item.stateOrdinal = DownloadState.PAUSED.ordinal
                        dao.upsert(item)
                    }
                }
                synchronized(pendingItems) {
                    val current = downloadsLiveData.value ?: ArrayList()
                    // Items enqueued before loading finished are already in the list and are kept
                    // rather than duplicated.
                    for (item in items) if (current.none { it.id == item.id }) current.add(item)
                    downloadsLiveData.postValue(current)
                }
            } catch (t: Throwable) {
                DebugLog.log("loading downloads failed: $t")
            }
            // Set even when loading throws, so callers waiting on readySource are not left
            // waiting.
            readySource.trySetResult(true)
        }
    }

    private fun save(item: DownloadItem) {
        executor.execute {
            try {
                // Checked when the job runs, not when it is queued: once removeItem has dropped
                // the task, a late save of an unfinished item does not bring its row back.
                if (tasks.containsKey(item.id) || item.isDownloaded()) dao.upsert(item)
            } catch (t: Throwable) {
                DebugLog.log("saving download failed: $t")
            }
        }
    }

    private fun publish(item: DownloadItem?, remove: Boolean) {
        synchronized(pendingItems) {
            // Edits the very list object LiveData holds and posts it again; a null item only
            // reposts, which notifyProgress uses to refresh.
            val list = downloadsLiveData.value ?: ArrayList()
            if (item != null) {
                val i = list.indexOfFirst { it.id == item.id }
                if (remove) {
                    if (i >= 0) list.removeAt(i)
                } else if (i >= 0) {
                    list[i] = item
                } else {
                    // New items go to the top of the list.
                    list.add(0, item)
                }
            }
            downloadsLiveData.postValue(list)
        }
    }

    fun enqueue(item: DownloadItem, keepPartial: Boolean) {
        val existing = tasks[item.id]
        // An item already queued, running or merging is left alone; any other task under that id
        // is replaced.
        if (existing != null && (existing.currentState == DownloadState.RUNNING ||
                existing.currentState == DownloadState.MERGING || existing.currentState == DownloadState.QUEUED)
        ) return
        item.stateOrdinal = DownloadState.QUEUED.ordinal
        item.error = null
        item.createdAt = System.currentTimeMillis()
        val task = DownloadTask(this, item, keepPartial)
        tasks[item.id] = task
        save(item)
        publish(item, false)
        synchronized(pendingItems) {
            // Dropping an earlier entry first keeps one pending entry per id, now at the tail.
            pendingItems.removeAll { it.id == item.id }
            pendingItems.add(item)
        }
        advanceQueue()
    }

    fun advanceQueue() {
        val toStart = ArrayList<DownloadTask>()
        synchronized(pendingItems) {
            // Ids whose task ended or was removed give up their slot.
            activeIds.retainAll { id ->
                val state = tasks[id]?.currentState
                state == DownloadState.QUEUED || state == DownloadState.RUNNING || state == DownloadState.MERGING
            }
            // E.g. two active and three pending start one, the head of the queue.
            while (activeIds.size < MAX_ACTIVE && pendingItems.isNotEmpty()) {
                val item = pendingItems.removeAt(0)
                // Items removed since queuing have no task and are skipped.
                val task = tasks[item.id] ?: continue
                activeIds.add(item.id)
                toStart.add(task)
            }
        }
        // Parts are started outside the lock.
        for (task in toStart) {
            task.startParts()
            notifyProgress(task.request)
        }
    }

    fun pauseItem(item: DownloadItem) {
        val task = tasks[item.id] ?: return
        // An item still in the queue was never started, so it only needs its state set; a started
        // one is paused. advanceQueue then hands any freed slot on.
        val waiting = synchronized(pendingItems) { pendingItems.removeAll { it.id == item.id } }
        if (waiting) task.setState(DownloadState.PAUSED) else task.pause()
        save(task.request)
        publish(task.request, false)
        advanceQueue()
    }

    fun resumeItem(item: DownloadItem, keepPartial: Boolean) {
        val task = tasks[item.id]
        if (task == null) {
            enqueue(item, keepPartial)
            return
        }
        // A resumed item takes a slot directly instead of going through pendingItems.
        synchronized(pendingItems) { activeIds.add(item.id) }
        if (task.currentState == DownloadState.FAILED) task.retry() else task.resume()
        save(task.request)
        publish(task.request, false)
    }

    /**
     * keepPartial only matters when no task exists and the item is enqueued anew.
     */
    fun retryItem(item: DownloadItem) = resumeItem(item, true)

    fun removeItem(item: DownloadItem, deleteFile: Boolean) {
        // The task leaves tasks first, so saves still queued for it are skipped by save.
        val task = tasks.remove(item.id)
        if (task != null) {
            task.pause()
            task.unregisterDownload()
            task.cleanup()
            // Part files are deleted unless their part was told to keep partial data.
            for (part in task.parts) if (!part.keepPartial) part.file.delete()
        }
        synchronized(pendingItems) {
            pendingItems.removeAll { it.id == item.id }
            activeIds.remove(item.id)
        }
        // An empty path is skipped.
        if (deleteFile && item.path.isNotEmpty()) File(item.path).delete()
        executor.execute {
            try {
                dao.delete(item)
            } catch (t: Throwable) {
                DebugLog.log("deleting download failed: $t")
            }
        }
        publish(item, true)
        advanceQueue()
    }

    fun findItem(id: String): DownloadItem? =
        tasks[id]?.request ?: downloadsLiveData.value?.firstOrNull { it.id == id }

    fun openItem(context: Context, item: DownloadItem) {
        if (item.path.isEmpty()) return
        val intent = Intent(context, PlayerActivity::class.java).setData(Uri.fromFile(File(item.path)))
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun notifyProgress(item: DownloadItem) {
        // The task's registry entry updates on every call; only the notification and list refresh
        // are limited to one per 500 ms.
        tasks[item.id]?.updateRegistry()
        val now = System.currentTimeMillis()
        if (now - lastRefresh >= 500L) {
            lastRefresh = now
            val active = DownloadForegroundService.activeDownloads
            // The notification is refreshed only while the service has active downloads;
            // activeDownloads is read under its own lock.
            if (synchronized(active) { active.isNotEmpty() }) NotificationBuilder.refreshNotification(application)
            publish(null, false)
        }
    }

    fun notifyStatus(item: DownloadItem, state: DownloadState, error: String?) {
        item.stateOrdinal = state.ordinal
        item.error = error
        save(item)
        publish(item, false)
        // The listener runs after the item's fields are set and the list is republished.
        listener?.invoke(item, state, error)
    }

    companion object {
        const val MAX_ACTIVE = 3

        @Volatile
        var instance: DownloadQueue? = null
        val lock = Any()

        @JvmStatic
        fun isUsingCellular(context: Context): Boolean {
            // No connectivity service, or no active network, counts as not cellular.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            // True only when cellular is a transport and Wi-Fi is not also present.
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        }

        @JvmStatic
        fun describe(item: DownloadItem): String =
            listOf(item.quality, item.mimeType, item.site).filter { it.isNotEmpty() }.joinToString(" • ")
    }
}
