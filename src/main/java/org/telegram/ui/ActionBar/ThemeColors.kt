/*
 * Builds the default colour tables for Theme once, when the class is first used. Each put call
 * records a key's name in a lookup map, and its light and dark ARGB values at the key's index.
 * Theme takes a copy of one table at a time, so edits made through Theme.setColor never reach
 * these defaults; a colour name can also be mapped back to its key.
 */
package org.telegram.ui.ActionBar

/** The name and the light and dark default of every [Theme] colour key. */
object ThemeColors {
    /**
     * Maps a name to its key; if a name were repeated, the last put would win.
     */
    private val names = HashMap<String, Int>()
    /**
     * Sized by colorsCount, so a key at or beyond it makes put throw an index exception during
     * initialisation.
     */
    private val light = IntArray(Theme.colorsCount)
    private val dark = IntArray(Theme.colorsCount)

    /**
     * Values are Longs so that literals such as 0xff527da3, which exceed Int.MAX_VALUE, compile.
     * toInt keeps the low 32 bits, which are the same ARGB bits stored as a negative Int.
     */
    private fun put(key: Int, name: String, light: Long, dark: Long) {
        names[name] = key
        this.light[key] = light.toInt()
        this.dark[key] = dark.toInt()
    }

    /**
     * A key that gets no put stays 0, fully transparent, in both sets.
     */
    init {
        put(Theme.key_actionBarDefault, "actionBarDefault", 0xff527da3, 0xff212d3b)
        put(Theme.key_actionBarDefaultIcon, "actionBarDefaultIcon", 0xffffffff, 0xffffffff)
        put(Theme.key_actionBarDefaultSelector, "actionBarDefaultSelector", 0xff406d94, 0xff2b3a4a)
        put(Theme.key_actionBarDefaultTitle, "actionBarDefaultTitle", 0xffffffff, 0xffffffff)
        put(Theme.key_avatar_backgroundArchivedHidden, "avatar_backgroundArchivedHidden", 0xff66bffa, 0xff3e6b8f)
        put(Theme.key_changephoneinfo_image2, "changephoneinfo_image2", 0xff50a5e6, 0xff5fa3de)
        put(Theme.key_chat_messagePanelBackground, "chat_messagePanelBackground", 0xffffffff, 0xff1d2733)
        put(Theme.key_chats_actionBackground, "chats_actionBackground", 0xff65a9e0, 0xff4f8fcb)
        put(Theme.key_chats_actionIcon, "chats_actionIcon", 0xffffffff, 0xffffffff)
        put(Theme.key_chats_actionPressedBackground, "chats_actionPressedBackground", 0xff569dd6, 0xff4783bd)
        put(Theme.key_chats_archivePullDownBackground, "chats_archivePullDownBackground", 0xffc6c9cc, 0xff2c3844)
        put(Theme.key_chats_archivePullDownBackgroundActive, "chats_archivePullDownBackgroundActive", 0xff66a9e0, 0xff3c6d9b)
        put(Theme.key_checkbox, "checkbox", 0xff5ec245, 0xff4f8fcb)
        put(Theme.key_checkboxCheck, "checkboxCheck", 0xffffffff, 0xffffffff)
        put(Theme.key_contextProgressInner2, "contextProgressInner2", 0xffbfdff6, 0xff3a4e63)
        put(Theme.key_contextProgressOuter2, "contextProgressOuter2", 0xffffffff, 0xffffffff)
        put(Theme.key_dialogBackground, "dialogBackground", 0xffffffff, 0xff1d2733)
        put(Theme.key_dialogButton, "dialogButton", 0xff4991cc, 0xff5fa3de)
        put(Theme.key_dialogTextBlack, "dialogTextBlack", 0xff222222, 0xfff0f0f0)
        put(Theme.key_dialogTopBackground, "dialogTopBackground", 0xff6fb2e5, 0xff4f8fcb)
        put(Theme.key_featuredStickers_addButton, "featuredStickers_addButton", 0xff50a8eb, 0xff5da7e4)
        put(Theme.key_featuredStickers_buttonText, "featuredStickers_buttonText", 0xffffffff, 0xffffffff)
        // These selector colours have alpha 0x0f (about 6%): black in the light set and white in
        // the dark set.
        put(Theme.key_listSelector, "listSelector", 0x0f000000, 0x0fffffff)
        put(Theme.key_text_RedBold, "text_RedBold", 0xffcc2929, 0xffef5350)
        put(Theme.key_undo_background, "undo_background", 0xea272f38, 0xf01b2430)
        put(Theme.key_undo_cancelColor, "undo_cancelColor", 0xff85caff, 0xff85caff)
        put(Theme.key_undo_infoColor, "undo_infoColor", 0xffffffff, 0xffffffff)
        put(Theme.key_windowBackgroundGray, "windowBackgroundGray", 0xfff0f0f0, 0xff151e27)
        put(Theme.key_windowBackgroundWhite, "windowBackgroundWhite", 0xffffffff, 0xff1d2733)
        put(Theme.key_windowBackgroundWhiteBlackText, "windowBackgroundWhiteBlackText", 0xff222222, 0xfff0f0f0)
        put(Theme.key_windowBackgroundWhiteBlueHeader, "windowBackgroundWhiteBlueHeader", 0xff3a95d5, 0xff5fa3de)
        put(Theme.key_windowBackgroundWhiteGrayText2, "windowBackgroundWhiteGrayText2", 0xff8a8a8a, 0xff7e8a96)
        put(Theme.key_windowBackgroundWhiteHintText, "windowBackgroundWhiteHintText", 0xffa8a8a8, 0xff6c7883)
    }

    /** The key of a colour name, e.g. "windowBackgroundWhite"; -1 for a name that is no colour. */
    fun stringKeyToInt(key: String): Int = names[key] ?: -1

    /** A copy of the light or the dark set, indexed by key. */
    fun createDefaultColors(dark: Boolean): IntArray = (if (dark) this.dark else light).copyOf()
}
