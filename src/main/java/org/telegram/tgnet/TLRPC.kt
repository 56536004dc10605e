/*
 * Abstract classes hold the fields, and nearly every concrete TL_ subclass adds none, so the class
 * alone tells which kind a value is. Requests such as TL_social_sendPost embed InputMedia, which
 * in turn points at InputFile, InputPhoto or InputDocument. Answers come back as Message, Photo,
 * Document or Updates objects. All fields are mutable and start at zero, an empty string, an empty
 * list or null.
 */
package org.telegram.tgnet

/**
 * The server's types: requests, answers and the data they carry, with the fields the app uses.
 */
object TLRPC {

    // Errors

    class TL_error : TLObject() {
        /**
         * ConnectionsManager fills this with the failure's message, or with "INTERNAL" when the
         * exception has none.
         */
        var text: String = ""
    }

    // Bool

    class TL_boolTrue : TLObject()

    // Peers and users

    abstract class Peer : TLObject() {
        /**
         * All three ids start at 0, and nothing here ties one of them to TL_peerUser or
         * TL_peerChat; the subclass is the only marker of kind.
         */
        var user_id = 0L
        var chat_id = 0L
        var channel_id = 0L
    }

    class TL_peerUser : Peer()
    class TL_peerChat : Peer()

    abstract class UserFull : TLObject() {
        var id = 0L
    }

    class TL_userFull : UserFull()

    // Message entities

    abstract class MessageEntity : TLObject() {
        /**
         * Every entity subclass below shares these three fields, including url, and adds none of
         * its own.
         */
        var offset = 0
        var length = 0
        var url: String = ""
    }

    // Files

    abstract class InputFile : TLObject() {
        /**
         * id is a Long and parts an Int; TL_inputFile and TL_inputFileBig differ only by class.
         */
        var id = 0L
        var parts = 0
    }

    class TL_inputFile : InputFile()
    class TL_inputFileBig : InputFile()

    abstract class FileLocation : TLObject() {
        var volume_id = 0L
        var local_id = 0
    }

    class TL_fileLocationToBeDeprecated : FileLocation()

    // Photos

    abstract class PhotoSize : TLObject() {
        /**
         * location stays null unless it is set; w and h start at 0.
         */
        var location: FileLocation? = null
        var w = 0
        var h = 0
    }

    class TL_photoSize : PhotoSize()
    class TL_photoStrippedSize : PhotoSize()
    class TL_photoSizeEmpty : PhotoSize()

    abstract class Photo : TLObject() {
        var id = 0L
        var access_hash = 0L
        /**
         * On Photo and Document this may be null, while InputPhoto and InputDocument hold a
         * non-null empty array, so copying one into the other needs a fallback for null.
         */
        var file_reference: ByteArray? = null
        /**
         * A mutable list that starts empty; the var lets a whole list be swapped in.
         */
        var sizes = ArrayList<PhotoSize>()
    }

    class TL_photo : Photo()

    abstract class InputPhoto : TLObject() {
        var id = 0L
        var access_hash = 0L
        var file_reference: ByteArray = ByteArray(0)
    }

    class TL_inputPhoto : InputPhoto()

    // Documents

    abstract class DocumentAttribute : TLObject() {
        var w = 0
        var h = 0
        var file_name: String = ""
    }

    class TL_documentAttributeVideo : DocumentAttribute()
    class TL_documentAttributeFilename : DocumentAttribute()

    abstract class Document : TLObject() {
        var id = 0L
        var access_hash = 0L
        var file_reference: ByteArray? = null
        var mime_type: String = ""
        /**
         * A Long, unlike the Int size fields elsewhere.
         */
        var size = 0L
        var thumbs = ArrayList<PhotoSize>()
        var attributes = ArrayList<DocumentAttribute>()
    }

    class TL_document : Document()

    abstract class InputDocument : TLObject() {
        var id = 0L
        var access_hash = 0L
        var file_reference: ByteArray = ByteArray(0)
    }

    class TL_inputDocument : InputDocument()

    // Media to send

    abstract class InputMedia : TLObject() {
        var flags = 0
        /**
         * Every InputMedia subclass inherits file and thumb, including TL_inputMediaPhoto and
         * TL_inputMediaDocument, which add an id reference as well.
         */
        var file: InputFile? = null
        var thumb: InputFile? = null
        var mime_type: String = ""
        var attributes = ArrayList<DocumentAttribute>()
    }

    class TL_inputMediaUploadedPhoto : InputMedia()
    class TL_inputMediaUploadedDocument : InputMedia()

    class TL_inputMediaPhoto : InputMedia() {
        /**
         * Never null: it defaults to a fresh TL_inputPhoto with a zero id and an empty
         * file_reference.
         */
        var id: InputPhoto = TL_inputPhoto()
    }

    class TL_inputMediaDocument : InputMedia() {
        /**
         * Never null: it defaults to a fresh TL_inputDocument with a zero id and an empty
         * file_reference.
         */
        var id: InputDocument = TL_inputDocument()
    }

    class TL_inputSingleMedia : TLObject() {
        var media: InputMedia? = null
    }

    // Messages

    abstract class MessageMedia : TLObject() {
        var photo: Photo? = null
        var document: Document? = null
    }

    class TL_messageMediaPhoto : MessageMedia()
    class TL_messageMediaDocument : MessageMedia()

    abstract class Message : TLObject() {
        /**
         * An Int, the same type as TL_updateMessageID.id and TL_inputMessageID.id.
         */
        var id = 0
        var message: String = ""
        var peer_id: Peer? = null
        var media: MessageMedia? = null
        var entities = ArrayList<MessageEntity>()
        var attachPath: String = ""
        /**
         * Stays null unless it is set.
         */
        var reply_to: TL_messageReplyHeader? = null
    }

    class TL_message : Message()

    // Updates

    abstract class Update : TLObject()

    /** The id that the server gave to the message sent with random_id. */
    class TL_updateMessageID : Update() {
        var id = 0
        /**
         * A Long, the same as the random_id of TL_social_sendPost and TL_social_sendComment.
         */
        var random_id = 0L
    }

    abstract class Updates : TLObject() {
        var updates = ArrayList<Update>()
    }

    class TL_updates : Updates()

    // Social

    class TL_social_sendPost : TLObject() {
        var random_id = 0L
        var message: String = ""
        var entities = ArrayList<MessageEntity>()
        var media = ArrayList<InputMedia>()
    }

    class TL_social_sendComment : TLObject() {
        var random_id = 0L
        var original_post_author_id = 0L
        /**
         * A Long, so a Message.id, which is an Int, has to be widened to fill it.
         */
        var original_post_id = 0L
        var message: String = ""
        var entities = ArrayList<MessageEntity>()
        var media = ArrayList<InputMedia>()
    }

    // Account

    class TL_account_requestApiToken : TLObject()

    class TL_account_apiToken : TLObject() {
        var token: String = ""
    }

    // Sign-in

    class TL_auth_sentCodeTypeCaptcha : TLObject() {
        /**
         * All three are nullable and default to null.
         */
        var captcha_type: String? = null
        var captcha_key: String? = null
        var captcha_host: String? = null
    }

    // JSON

    abstract class JSONValue : TLObject()

    class TL_jsonObjectValue : TLObject() {
        /**
         * TL_jsonObjectValue extends TLObject, not JSONValue, so it can only appear as an entry in
         * TL_jsonObject.value and never as a value itself.
         */
        var key: String = ""
        var value: JSONValue? = null
    }

    class TL_jsonObject : JSONValue() {
        var value = ArrayList<TL_jsonObjectValue>()
    }

    class TL_jsonString : JSONValue() {
        var value: String = ""
    }

    class TL_jsonNumber : JSONValue() {
        /**
         * A Double, so a whole number such as 5 arrives as 5.0.
         */
        var value = 0.0
    }

    // Uploads

    class TL_upload_saveFilePart : TLObject() {
        var file_id = 0L
        var file_part = 0
        var bytes: ByteArray = ByteArray(0)
    }

    class TL_upload_saveBigFilePart : TLObject() {
        var file_id = 0L
        var file_part = 0
        /**
         * Only the big-part request carries the total part count; both requests default bytes to
         * an empty array.
         */
        var file_total_parts = 0
        var bytes: ByteArray = ByteArray(0)
    }

    // Sending (SEND): messages by id, new messages, the entities of a text

    abstract class InputMessage : TLObject()

    class TL_inputMessageID : InputMessage() {
        var id = 0
    }

    class TL_messages_getMessages : TLObject() {
        /**
         * Takes InputMessage values, such as TL_inputMessageID, which wrap a message's Int id.
         */
        var id = ArrayList<InputMessage>()
    }

    abstract class messages_Messages : TLObject() {
        var messages = ArrayList<Message>()
    }

    class TL_messages_messages : messages_Messages()

    class TL_updateNewMessage : Update() {
        /**
         * Nullable; it stays null unless it is set.
         */
        var message: Message? = null
    }

    /** The post a comment answers, by id. */
    class TL_messageReplyHeader : TLObject() {
        var reply_to_msg_id = 0
    }

    /**
     * The style subclasses add no fields, so the class alone carries the style; only
     * TL_messageEntityTextUrl is likely to fill the shared url.
     */
    class TL_messageEntityBold : MessageEntity()
    class TL_messageEntityItalic : MessageEntity()
    class TL_messageEntityUnderline : MessageEntity()
    class TL_messageEntityStrike : MessageEntity()
    class TL_messageEntityCode : MessageEntity()
    class TL_messageEntityTextUrl : MessageEntity()
}
