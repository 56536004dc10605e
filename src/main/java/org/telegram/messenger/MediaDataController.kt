package org.telegram.messenger

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.CharacterStyle
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import org.telegram.tgnet.TLRPC

class MediaDataController(account: Int) : BaseController(account) {
    companion object : ControllerCompanion<MediaDataController>(::MediaDataController)

    /**
     * The entities of message[0]'s styling: bold, italic, underline, monospace as code, links as
     * text URLs, and strikethrough when allowStrike. The text itself is left as it is. Null when
     * there are none.
     */
    fun getEntities(message: Array<out CharSequence?>, allowStrike: Boolean): ArrayList<TLRPC.MessageEntity>? {
        val text = message.firstOrNull() as? Spanned ?: return null
        val entities = ArrayList<TLRPC.MessageEntity>()
        for (span in text.getSpans(0, text.length, CharacterStyle::class.java)) {
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            if (start < 0 || end <= start) {
                continue
            }
            val spanEntities = when (span) {
                is StyleSpan -> listOfNotNull(
                    TLRPC.TL_messageEntityBold().takeIf { span.style and Typeface.BOLD != 0 },
                    TLRPC.TL_messageEntityItalic().takeIf { span.style and Typeface.ITALIC != 0 },
                )
                is UnderlineSpan -> listOf(TLRPC.TL_messageEntityUnderline())
                is StrikethroughSpan -> listOfNotNull(TLRPC.TL_messageEntityStrike().takeIf { allowStrike })
                is TypefaceSpan -> listOfNotNull(TLRPC.TL_messageEntityCode().takeIf { span.family == "monospace" })
                is URLSpan -> listOf(TLRPC.TL_messageEntityTextUrl().also { it.url = span.url })
                else -> emptyList()
            }
            for (entity in spanEntities) {
                entity.offset = start
                entity.length = end - start
                entities.add(entity)
            }
        }
        entities.sortBy { it.offset }
        return entities.takeIf { it.isNotEmpty() }
    }
}
