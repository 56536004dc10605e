package org.telegram.messenger

import org.telegram.tgnet.TLRPC

/**
 * A message as the app holds it: the server's message and what the app adds to it, such as the
 * way its video is converted.
 */
class MessageObject(
    val currentAccount: Int,
    val messageOwner: TLRPC.Message,
    replyToMessage: MessageObject?,
    generateLayout: Boolean,
    checkMediaExists: Boolean,
) {
    lateinit var videoEditedInfo: VideoEditedInfo

    companion object {
        /** Users are positive, chats negative, no peer 0. */
        fun getPeerId(peer: TLRPC.Peer?): Long = when (peer) {
            null -> 0L
            is TLRPC.TL_peerChat -> -peer.chat_id
            else -> peer.user_id
        }

        fun isVideoDocument(document: TLRPC.Document?): Boolean =
            document != null && document.attributes.any { it is TLRPC.TL_documentAttributeVideo }
    }
}
