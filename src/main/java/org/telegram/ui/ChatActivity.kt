/*
 * Cannot be instantiated: its only member is a static helper that appends one view-less
 * ThemeDescription per ChatActivityEnterView colour key to a caller's list, and every change goes
 * through the caller's delegate.
 */
package org.telegram.ui

import org.telegram.ui.ActionBar.ThemeDescription
import org.telegram.ui.Components.ChatActivityEnterView

/**
 * Holds only what other screens borrow from the chat screen: the theme descriptions of its input
 * panel.
 */
class ChatActivity private constructor() {

    companion object {
        /**
         * Adds one description per colour the input panel uses. They carry no view: on a theme
         * change the delegate runs, and the screen repaints the panel through it (the panel reads
         * its colours in updateColors). Without an input nothing is added.
         */
        @JvmStatic
        fun getInputThemeDescriptions(
            list: MutableList<ThemeDescription>,
            delegate: ThemeDescription.ThemeDescriptionDelegate,
            enterView: ChatActivityEnterView?,
        ) {
            enterView ?: return
            // Keys come from ChatActivityEnterView.colorKeys, so a colour added there gets a
            // description here.
            for (key in ChatActivityEnterView.colorKeys) {
                list.add(ThemeDescription(null, 0, null, null, null, delegate, key))
            }
        }
    }
}
