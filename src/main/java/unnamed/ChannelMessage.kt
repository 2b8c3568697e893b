/*
 * Immutable value pair of a channel ID and a message ID, with equality by value.
 */
package unnamed

data class ChannelMessage(
    val channelId: String,
    val messageId: String,
)
