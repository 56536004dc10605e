package org.telegram.messenger

import org.telegram.tgnet.TLRPC

/**
 * Fresh file references for media sent by reference. A reference goes stale on the server after
 * a while; the media's parent (where the app got the media from) is asked for again to get the
 * current one.
 */
class FileRefController(account: Int) : BaseController(account) {

    companion object : ControllerCompanion<FileRefController>(::FileRefController) {
        fun isFileRefError(error: String?): Boolean = error != null && error.startsWith("FILE_REFERENCE_")

        /**
         * The id of the message a parent names: "sent_<message id>" is the parent of a file the
         * app sent before (SendMessagesHelper.putSentFile).
         */
        private fun getMessageId(parent: Any): Int? =
            (parent as? String)?.takeIf { it.startsWith("sent_") }?.substringAfterLast('_')?.toIntOrNull()
    }

    /**
     * The media of one multi-media request, each with its parent, index for index. callback runs
     * on the main thread once the references that could be had are written into the media.
     */
    class MultiMedia(
        private val callback: Runnable,
        private val parents: List<Any>,
        private val media: List<TLRPC.TL_inputSingleMedia>,
    ) {
        /** Fetches every parent's message in one request. Media whose parent can't be had keep theirs. */
        fun requestReference(controller: FileRefController) {
            val ids = parents.mapNotNull { getMessageId(it) }.distinct()
            if (ids.isEmpty()) {
                AndroidUtilities.runOnUIThread(callback)
                return
            }
            val request = TLRPC.TL_messages_getMessages()
            ids.forEach { id -> request.id.add(TLRPC.TL_inputMessageID().also { it.id = id }) }
            controller.connectionsManager.sendRequest(request, { response, _ ->
                val messages = (response as? TLRPC.messages_Messages)?.messages ?: emptyList()
                AndroidUtilities.runOnUIThread { update(messages) }
            }, 0)
        }

        /** Writes the reference of the same photo or document in the fetched messages. */
        private fun update(messages: List<TLRPC.Message>) {
            for (i in media.indices) {
                val messageId = getMessageId(parents[i]) ?: continue
                val message = messages.find { it.id == messageId } ?: continue
                when (val input = media[i].media) {
                    is TLRPC.TL_inputMediaPhoto -> {
                        val photo = message.media?.photo?.takeIf { it.id == input.id.id } ?: continue
                        photo.file_reference?.also { input.id.file_reference = it }
                    }

                    is TLRPC.TL_inputMediaDocument -> {
                        val document = message.media?.document?.takeIf { it.id == input.id.id } ?: continue
                        document.file_reference?.also { input.id.file_reference = it }
                    }
                }
            }
            callback.run()
        }
    }
}
