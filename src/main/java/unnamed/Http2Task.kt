/*
 * Runs one of three HTTP/2 jobs, chosen by mode, and casts owner and argument to match. Modes 2
 * and up merge incoming peer settings under the writer and connection locks. They then schedule a
 * mode-0 task that reports the merged settings, acknowledge the settings, and adjust stream send
 * windows. Mode 1 hands a new stream to the connection listener.
 */
package unnamed

import java.io.IOException

internal class Http2Task(
    private val mode: Int,
    private val owner: Any,
    private val argument: Any,
    name: String
) : NamedTask(name, true) {
    override fun runTask(): Long {
        when (mode) {
            // Reports the merged peer settings to the listener
            0 -> {
                val fOwner = owner as Http2Connection
                val localSettings = argument as ValueRef<Settings>
                fOwner.listener.onSettings(fOwner, localSettings.value!!)
            }

            1 -> {
                val fOwner = owner as Http2Connection
                val stream = argument as Http2Stream
                try {
                    fOwner.listener.onStream(stream)
                } catch (e: IOException) {
                    // A listener IOException is logged and the stream is closed with
                    // PROTOCOL_ERROR. Any failure of that close is swallowed, so IOException never
                    // escapes this task.
                    Http2Logger.log(4, "Http2Connection.Listener failure for " + fOwner.connectionName, e)
                    try {
                        stream.close(ErrorCode.PROTOCOL_ERROR, e)
                    } catch (ignored: IOException) {
                    }
                }
            }

            // Applies incoming settings on top of the current peer settings
            else -> {
                val fOwner = owner as Http2Reader
                val incomingSettings = argument as Settings
                val localSettings = ValueRef<Settings>()
                val connectionInstance = fOwner.connection
                var deltaBytes = 0L
                var copiedStreams: Array<Http2Stream>? = null

                // Locks are taken writer first, then connection. The ack write below holds only
                // the writer lock, so no other write can slip in between applying and
                // acknowledging the settings.
                synchronized(connectionInstance.writer) {
                    synchronized(connectionInstance) {
                        val oldPeerSettings = connectionInstance.peerSettings
                        val built = Settings()

                        // Settings has ten slots, and bit i of mask marks slot i as present. Old
                        // values are copied first and incoming ones second, so incoming wins. For
                        // example, old mask 0b10 and incoming mask 0b110 give slots 1 and 2, with
                        // slot 1 taken from incoming.
                        for (i in 0 until 10) {
                            if (((1 shl i) and oldPeerSettings.mask) != 0) {
                                built.set(i, oldPeerSettings.values[i])
                            }
                        }
                        for (i in 0 until 10) {
                            if (((1 shl i) and incomingSettings.mask) != 0) {
                                built.set(i, incomingSettings.values[i])
                            }
                        }

                        localSettings.value = built
                        // For example, a window going from 65535 to 100000 gives 34465. The delta
                        // can be negative.
                        deltaBytes = built.initialWindowSize.toLong() - oldPeerSettings.initialWindowSize
                        // Streams are copied while the lock is held so they can be updated after
                        // it is released. No copy is made when the delta is zero or there are no
                        // streams.
                        copiedStreams =
                            if (deltaBytes != 0L && connectionInstance.streams.isNotEmpty())
                                connectionInstance.streams.values.toTypedArray()
                            else null

                        connectionInstance.peerSettings = localSettings.value!!
                        // The listener callback runs as a separate task with zero delay, not on
                        // this thread.
                        connectionInstance.taskRunner.schedule(
                            Http2Task(0, connectionInstance, localSettings, connectionInstance.connectionName + " onSettings"),
                            0L
                        )
                    }
                    try {
                        connectionInstance.writer.applyAndAckSettings(localSettings.value!!)
                    } catch (e: IOException) {
                        // A failed ack fails the whole connection instead of throwing from this
                        // task.
                        connectionInstance.failConnection(e)
                    }
                }

                // Grows the send window of every open stream by the change in window size
                val streams = copiedStreams
                if (streams != null) {
                    for (stream in streams) {
                        synchronized(stream) {
                            stream.bytesLeft += deltaBytes
                            // Only a grown window wakes threads waiting on the stream's monitor.
                            if (deltaBytes > 0L) (stream as Object).notifyAll()
                        }
                    }
                }
            }
        }
        return -1L
    }
}
