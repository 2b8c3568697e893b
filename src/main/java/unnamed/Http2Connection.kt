/*
 * Models a reduced HTTP/2 connection: a name, a listener, a frame writer, a map of open streams
 * and two task queues on one scheduled executor. Streams close once, remove themselves from the
 * connection's map and send RST_STREAM either at once or through the writer queue. A failed ping
 * write fails the connection, closing every open stream with PROTOCOL_ERROR. Settings records
 * which ids the peer set, and NamedTask work reschedules itself until it returns -1.
 */
package unnamed

import java.io.IOException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

/** An HTTP/2 connection's state as its reader, streams and tasks use it. */
class Http2Connection(
    val connectionName: String,
    val listener: Listener,
    val writer: Http2Writer,
    executor: ScheduledExecutorService
) {
    /**
     * Starts empty, so initialWindowSize reads 65535 until the peer sets id 7.
     */
    var peerSettings = Settings()
    /**
     * Guarded by the connection's own monitor, as failConnection and closeInternal use it.
     */
    val streams = HashMap<Int, Http2Stream>()
    val taskRunner = TaskQueue(executor)
    val writerQueue = TaskQueue(executor)
    var degradedPingsSent = 0L
    var degradedPongsReceived = 0L
    var degradedPongDeadlineNs = 0L

    abstract class Listener {
        abstract fun onStream(stream: Http2Stream)

        open fun onSettings(connection: Http2Connection, settings: Settings) {}
    }

    fun failConnection(e: IOException?) {
        // Copies the streams under the lock, because closing each stream removes it from this map
        // under the same lock.
        val open = synchronized(this) { streams.values.toList() }
        for (stream in open) stream.close(ErrorCode.PROTOCOL_ERROR, e)
    }

    /**
     * An IOException from the writer fails the whole connection instead of reaching the caller.
     */
    fun writePing(reply: Boolean, payload1: Int, payload2: Int) {
        try {
            writer.ping(reply, payload1, payload2)
        } catch (e: IOException) {
            failConnection(e)
        }
    }
}

interface Http2Writer {
    fun applyAndAckSettings(peerSettings: Settings)

    fun ping(ack: Boolean, payload1: Int, payload2: Int)

    fun rstStream(streamId: Int, errorCode: ErrorCode)
}

class Http2Reader(val connection: Http2Connection)

/**
 * One stream's id and its first error code; closing is one-shot.
 */
class Http2Stream(val id: Int, val connection: Http2Connection) {
    /** Bytes this stream may still send: its share of the peer's window. */
    var bytesLeft = 0L
    var errorCode: ErrorCode? = null
        private set

    fun close(rstStatusCode: ErrorCode, errorException: IOException?) {
        // Only the first close writes RST_STREAM; later calls find errorCode set and do nothing.
        if (closeInternal(rstStatusCode)) connection.writer.rstStream(id, rstStatusCode)
    }

    /**
     * Like close, but the reset frame is written from the writer queue, not on the caller's
     * thread.
     */
    fun closeLater(errorCode: ErrorCode) {
        if (!closeInternal(errorCode)) return
        connection.writerQueue.schedule(object : NamedTask("${connection.connectionName}[$id] writeSynReset", true) {
            override fun runTask(): Long {
                connection.writer.rstStream(id, errorCode)
                // -1 keeps the queue from running this task again.
                return -1L
            }
        }, 0L)
    }

    private fun closeInternal(code: ErrorCode): Boolean {
        synchronized(this) {
            // Keeps the first error code, so a second close returns false.
            if (errorCode != null) return false
            errorCode = code
            (this as Object).notifyAll()
        }
        // Removal happens outside the stream lock, so both monitors are never held together here.
        synchronized(connection) { connection.streams.remove(id) }
        return true
    }
}

/** HTTP/2 settings: up to 10 values, with a bit in [mask] for each one set. */
class Settings {
    var mask = 0
        private set
    val values = IntArray(10)

    /**
     * Example: after set(7, 1048576) the mask has bit 128 and this returns 1048576; unset, it
     * gives the HTTP/2 default of 65535.
     */
    val initialWindowSize: Int get() = if ((mask and (1 shl 7)) != 0) values[7] else 65535

    fun set(id: Int, value: Int): Settings {
        // Ids outside 0..9 are ignored and leave mask unchanged.
        if (id < 0 || id >= values.size) return this
        mask = mask or (1 shl id)
        values[id] = value
        return this
    }
}

class ValueRef<T> {
    @JvmField
    var value: T? = null
}

enum class ErrorCode {
    PROTOCOL_ERROR,
    CANCEL
}

/** A task run by a [TaskQueue]; runTask returns the delay in nanoseconds before it runs again, or -1. */
abstract class NamedTask(val name: String, val cancelable: Boolean) {
    abstract fun runTask(): Long
}

class TaskQueue(private val executor: ScheduledExecutorService) {
    fun schedule(task: NamedTask, delayNanos: Long) {
        executor.schedule({
            val next = task.runTask()
            // Each run is scheduled afresh, with the returned delay in nanoseconds.
            if (next != -1L) schedule(task, next)
        }, delayNanos, TimeUnit.NANOSECONDS)
    }
}

/** Connection work run on its writer queue: kind 1 sends a degraded ping. */
class ConnectionTask(name: String, private val connection: Http2Connection, private val kind: Int) : NamedTask(name, true) {
    override fun runTask(): Long {
        // Sends a non-ack ping with payloads 2 and 0; any other kind does nothing.
        if (kind == 1) connection.writePing(false, 2, 0)
        return -1L
    }
}

object Http2Logger {
    /** Logs at okhttp's levels: 4 info, 5 warning. */
    fun log(level: Int, message: String, t: Throwable?) {
        // Every level other than 5 logs as INFO.
        Logger.getLogger(Http2Connection::class.java.name).log(if (level == 5) Level.WARNING else Level.INFO, message, t)
    }
}
