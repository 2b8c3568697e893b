/*
 * Cancels its HTTP/2 stream when the okio timeout fires, then asks the connection writer to send a
 * ping, tracking degraded pings against received pongs.
 */
package unnamed

import java.net.SocketTimeoutException
import okio.AsyncTimeout

class PingTimeoutTask(val stream: Http2Stream) : AsyncTimeout() {
    override fun timedOut() {
        stream.closeLater(ErrorCode.CANCEL)
        val connection = stream.connection
        synchronized(connection) {
            // A ping still awaiting its pong suppresses another.
            if (connection.degradedPongsReceived < connection.degradedPingsSent) {
                return
            }
            // The pong deadline is one second (1000 × 1000000 ns) from now.
            connection.degradedPingsSent++
            connection.degradedPongDeadlineNs = (1000 * 1000000).toLong() + System.nanoTime()
        }
        val queue = connection.writerQueue
        val s = "${connection.connectionName} ping"
        queue.schedule(ConnectionTask(s, connection, 1), 0L)
    }

    @Throws(SocketTimeoutException::class)
    fun throwIfTimedOut() {
        if (exit()) {
            throw SocketTimeoutException("timeout")
        }
    }
}
