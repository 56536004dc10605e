// Stands in for the server's social and upload methods (the posts, comments and file parts that
// the app sends): file parts are stored under the id of the InputFile that names them; posts and
// comments are checked and answered with Updates built from the request; messages are given by id
// with the current file references of their media.
package org.telegram.tgnet

import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.security.SecureRandom

object SocialServer {
    private val random = SecureRandom()

    /** Uploaded parts by file id, each by part index. */
    private val files = HashMap<Long, HashMap<Int, ByteArray>>()

    /** A photo or document the server holds. Its reference goes stale when renewed. */
    private class StoredMedia(val id: Long, val accessHash: Long, val isPhoto: Boolean, val build: (StoredMedia) -> TLRPC.MessageMedia) {
        var reference = newReference()
    }

    private class StoredMessage(
        val id: Int,
        val text: String,
        val entities: List<TLRPC.MessageEntity>,
        val media: StoredMedia?,
        /** For a comment: the post's author and id. */
        val replyTo: Pair<Long, Int>?,
    )

    private val media = HashMap<Long, StoredMedia>()
    private val messages = HashMap<Int, StoredMessage>()

    /** The messages of each post or comment by its random_id, so a repeated send makes no new one. */
    private val sent = HashMap<Long, List<StoredMessage>>()
    private var lastMessageId = 0

    /** Every request this object was asked to answer, in order. */
    val requests: MutableList<TLObject> = java.util.concurrent.CopyOnWriteArrayList()

    @Synchronized
    fun answer(request: TLObject): TLObject? {
        requests.add(request)
        return when (request) {
            is TLRPC.TL_upload_saveFilePart -> savePart(request.file_id, request.file_part, request.bytes)
            is TLRPC.TL_upload_saveBigFilePart -> savePart(request.file_id, request.file_part, request.bytes)
            is TLRPC.TL_social_sendPost -> send(request.random_id, request.message, request.entities, request.media, null)
            is TLRPC.TL_social_sendComment -> send(
                request.random_id,
                request.message,
                request.entities,
                request.media,
                request.original_post_author_id to request.original_post_id.toInt(),
            )
            is TLRPC.TL_messages_getMessages -> TLRPC.TL_messages_messages().also { result ->
                request.id.forEach { id ->
                    (id as? TLRPC.TL_inputMessageID)?.let { messages[it.id] }?.also { result.messages.add(it.toMessage()) }
                }
            }
            else -> null
        }
    }

    /**
     * Renews every file reference, as the server does over time; media sent by an older
     * reference is refused until the app fetches the new one.
     */
    @Synchronized
    fun expireFileReferences() {
        // References change only when a test calls this, not over time as on Telegram's servers,
        // so until then every reference stays valid.
        media.values.forEach { it.reference = newReference() }
    }

    private fun newReference() = ByteArray(16).also { random.nextBytes(it) }

    private fun error(text: String) = TLRPC.TL_error().also { it.text = text }

    /** A request refused with an error. */
    private class Refused(val text: String) : Exception(text)

    private fun savePart(fileId: Long, part: Int, bytes: ByteArray): TLObject {
        if (part < 0) {
            return error("FILE_PART_INVALID")
        }
        files.getOrPut(fileId) { HashMap() }[part] = bytes
        return TLRPC.TL_boolTrue()
    }

    private fun send(
        randomId: Long,
        text: String,
        entities: List<TLRPC.MessageEntity>,
        inputMedia: List<TLRPC.InputMedia>,
        replyTo: Pair<Long, Int>?,
    ): TLObject {
        sent[randomId]?.let { return toUpdates(randomId, it) }
        if (text.isEmpty() && inputMedia.isEmpty()) {
            return error("MESSAGE_EMPTY")
        }

        val items = try {
            inputMedia.map { resolve(it) }
        } catch (e: Refused) {
            return error(e.text)
        }
        items.forEach { media[it.id] = it }

        // One message per media, the first with the text; a text alone is one message.
        val stored = (if (items.isEmpty()) listOf(null) else items).mapIndexed { index, item ->
            StoredMessage(
                ++lastMessageId,
                if (index == 0) text else "",
                if (index == 0) ArrayList(entities) else emptyList(),
                item,
                replyTo,
            )
        }
        stored.forEach { messages[it.id] = it }
        sent[randomId] = stored
        return toUpdates(randomId, stored)
    }

    private fun toUpdates(randomId: Long, stored: List<StoredMessage>) = TLRPC.TL_updates().also { updates ->
        updates.updates.add(TLRPC.TL_updateMessageID().also {
            it.id = stored.first().id
            it.random_id = randomId
        })
        stored.forEach { message -> updates.updates.add(TLRPC.TL_updateNewMessage().also { it.message = message.toMessage() }) }
    }

    private fun StoredMessage.toMessage() = TLRPC.TL_message().also { message ->
        message.id = id
        message.message = text
        message.entities.addAll(entities)
        message.media = media?.let { it.build(it) }
        replyTo?.let { (authorId, postId) ->
            message.peer_id = TLRPC.TL_peerUser().also { it.user_id = authorId }
            message.reply_to = TLRPC.TL_messageReplyHeader().also { it.reply_to_msg_id = postId }
        }
    }

    /** The media an input names; throws Refused when it can't be had. */
    private fun resolve(input: TLRPC.InputMedia): StoredMedia = when (input) {
        is TLRPC.TL_inputMediaUploadedPhoto -> {
            val bytes = readFile(input.file)
            val bounds = decodeBounds(bytes) ?: throw Refused("IMAGE_PROCESS_FAILED")
            newMedia(true) { stored ->
                TLRPC.TL_messageMediaPhoto().also { result ->
                    result.photo = TLRPC.TL_photo().also {
                        it.id = stored.id
                        it.access_hash = stored.accessHash
                        it.file_reference = stored.reference.clone()
                        it.sizes.add(photoSize(stored.id, bounds))
                    }
                }
            }
        }

        is TLRPC.TL_inputMediaUploadedDocument -> {
            val bytes = readFile(input.file)
            val thumb = input.thumb?.let { readFile(it) }
            val thumbBounds = thumb?.let { decodeBounds(it) }
            val mimeType = input.mime_type
            val attributes = ArrayList(input.attributes)
            newMedia(false) { stored ->
                TLRPC.TL_messageMediaDocument().also { result ->
                    result.document = TLRPC.TL_document().also {
                        it.id = stored.id
                        it.access_hash = stored.accessHash
                        it.file_reference = stored.reference.clone()
                        it.mime_type = mimeType
                        it.size = bytes.size.toLong()
                        it.attributes.addAll(attributes)
                        if (thumb != null && thumbBounds != null) {
                            it.thumbs.add(photoSize(stored.id, thumbBounds))
                        }
                    }
                }
            }
        }

        is TLRPC.TL_inputMediaPhoto -> checkReference(input.id.id, input.id.access_hash, input.id.file_reference, true)
        is TLRPC.TL_inputMediaDocument -> checkReference(input.id.id, input.id.access_hash, input.id.file_reference, false)
        else -> throw Refused("MEDIA_INVALID")
    }

    /** Sent media must be held here, by the current reference. */
    private fun checkReference(id: Long, accessHash: Long, reference: ByteArray, isPhoto: Boolean): StoredMedia {
        val stored = media[id]?.takeIf { it.accessHash == accessHash && it.isPhoto == isPhoto } ?: throw Refused("MEDIA_INVALID")
        when {
            reference.isEmpty() -> throw Refused("FILE_REFERENCE_EMPTY")
            !reference.contentEquals(stored.reference) -> throw Refused("FILE_REFERENCE_EXPIRED")
        }
        return stored
    }

    /** The uploaded file an InputFile names: every one of its parts must be here. */
    private fun readFile(file: TLRPC.InputFile?): ByteArray {
        file ?: throw Refused("MEDIA_EMPTY")
        val parts = files[file.id]
        if (parts == null || file.parts <= 0) {
            throw Refused("FILE_PARTS_INVALID")
        }
        val output = ByteArrayOutputStream()
        for (i in 0 until file.parts) {
            output.write(parts[i] ?: throw Refused("FILE_PART_${i}_MISSING"))
        }
        return output.toByteArray()
    }

    /** Width and height of an image, null when the bytes are none. */
    private fun decodeBounds(bytes: ByteArray): Pair<Int, Int>? {
        val options = BitmapFactory.Options().also { it.inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        return (options.outWidth to options.outHeight).takeIf { it.first > 0 && it.second > 0 }
    }

    private fun photoSize(id: Long, bounds: Pair<Int, Int>) = TLRPC.TL_photoSize().also {
        it.w = bounds.first
        it.h = bounds.second
        it.location = TLRPC.TL_fileLocationToBeDeprecated().also { location ->
            location.volume_id = id
            location.local_id = 1
        }
    }

    private fun newMedia(isPhoto: Boolean, build: (StoredMedia) -> TLRPC.MessageMedia): StoredMedia {
        var id = 0L
        while (id == 0L || media.containsKey(id)) {
            id = random.nextLong()
        }
        return StoredMedia(id, random.nextLong(), isPhoto, build)
    }
}
