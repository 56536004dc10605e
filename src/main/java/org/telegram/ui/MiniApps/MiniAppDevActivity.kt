/*
 * Provides a screen for editing developer mini-app URLs. Each UrlConfig entry gets a header, a
 * text field and an arrow button. Go, Enter or the arrow stores the URL in SharedConfig, saves it
 * and opens the app, using a MiniApp.Description built from that URL. Leaving the screen stores
 * any unsaved edits without opening anything. A description's id is a name-based UUID of the
 * resolved URL, so findDescription can map an id back to the entry that holds that URL. Changing a
 * URL cancels notifications scheduled under the old id.
 */
package org.telegram.ui.MiniApps

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableStringBuilder
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.ImageView
import android.widget.LinearLayout
import java.util.UUID
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.LocaleController
import org.telegram.messenger.MiniApp
import org.telegram.messenger.MiniAppNotifications
import org.telegram.messenger.R
import org.telegram.messenger.SharedConfig
import org.telegram.ui.ActionBar.ActionBar
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.ActionBar.ThemeDescription
import org.telegram.ui.ActionBar.ThemeView
import org.telegram.ui.Cells.HeaderCell
import org.telegram.ui.Cells.ShadowSectionCell
import org.telegram.ui.Components.EditTextBoldCursor
import org.telegram.ui.Components.LayoutHelper

class MiniAppDevActivity : BaseFragment() {

    /**
     * Each entry pairs a title with a getter and setter for one SharedConfig field. It also holds
     * an extension lambda that presents a fragment for the built description, with the activity as
     * the receiver.
     */
    private enum class UrlConfig(
        val titleRes: Int,
        private val readUrl: () -> String?,
        private val writeUrl: (String?) -> Unit,
        private val openAction: MiniAppDevActivity.(MiniApp.Description) -> Unit
    ) {
        MINI_APP(
            titleRes = R.string.MiniAppDevUrl,
            readUrl = { SharedConfig.miniAppDevUrl },
            writeUrl = { SharedConfig.miniAppDevUrl = it },
            openAction = { presentFragment(MiniAppActivity(it, null)) }
        ),
        MINI_APP_INIT(
            titleRes = R.string.MiniAppDevInitUrl,
            readUrl = { SharedConfig.miniAppDevInitUrl },
            writeUrl = { SharedConfig.miniAppDevInitUrl = it },
            openAction = { presentFragment(MiniAppHubActivity(it)) }
        ),
        ;

        var url: String?
            get() = readUrl()
            set(value) {
                // The old value is read before the write so that onUrlChanged can compare the
                // descriptions of both URLs.
                val oldValue = readUrl()
                writeUrl(value)
                onUrlChanged(oldValue, value)
            }

        fun open(fragment: MiniAppDevActivity) {
            // A null, blank or unresolvable URL gives no description, and then nothing opens.
            val description = createDescription(url) ?: return
            openAction(fragment, description)
        }

        private fun onUrlChanged(oldUrl: String?, newUrl: String?) {
            val oldDescription = createDescription(oldUrl)
            val newDescription = createDescription(newUrl)
            // Scheduled notifications are cancelled only when the old URL produced a description
            // and its id differs from the new one's. This includes a new URL that yields no
            // description. Re-saving the same URL gives the same id, so nothing is cancelled.
            if (oldDescription != null && oldDescription.id != newDescription?.id) {
                MiniAppNotifications.cancelAllScheduled(oldDescription)
            }
        }
    }

    companion object {
        /**
         * The description is rebuilt from the current SharedConfig values on every call. Entries
         * are checked in declaration order, and the first one whose URL produces the requested id
         * wins.
         */
        fun findDescription(id: String): MiniApp.Description? {
            return UrlConfig.entries.firstNotNullOfOrNull { config ->
                createDescription(config.url)?.takeIf { it.id == id }
            }
        }

        private fun createDescription(url: String?): MiniApp.Description? {
            // If any step of the chain yields null, the function returns null. A null, blank or
            // whitespace-only URL stops at the first step.
            val params = url
                ?.takeIf { it.isNotBlank() }
                ?.let { MiniApp.RawUrl(it) }
                ?.resolve(null)
                ?.splitParams()
                ?: return null

            // nameUUIDFromBytes is deterministic, so the same URL kept after splitParams always
            // maps to the same "dev-<uuid>" id. The id is also what findDescription and the
            // notification cancelling compare.
            val id = UUID.nameUUIDFromBytes(params.url.value.toByteArray()).toString().lowercase()
            return MiniApp.Description("dev-$id", "Dev App", params.url, params.params, null)
        }
    }

    /**
     * Builds the header, input row and shadow for one entry and appends them to the layout in the
     * init block. The properties are initialised in declaration order, so cell must exist before
     * editText, which adds itself to cell.
     */
    private inner class UrlConfigBinding(
        private val urlConfig: UrlConfig,
        layout: LinearLayout,
        isLast: Boolean,
    ) {
        val header = HeaderCell(context).apply {
            setText(LocaleController.getString(urlConfig.titleRes))
            theme.add(Theme.key_windowBackgroundWhite) { setBackgroundColor(color) }
            theme.add(Theme.key_windowBackgroundWhiteBlueHeader) { textView.setTextColor(color) }
        }

        val cell = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isBaselineAligned = false
            theme.add(Theme.key_windowBackgroundWhite) { setBackgroundColor(color) }
        }

        val editText: EditTextBoldCursor = object : EditTextBoldCursor(context) {
            override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
                val ic = super.onCreateInputConnection(outAttrs)
                // TextView sets IME_FLAG_NO_ENTER_ACTION for multi-line inputs. Clearing it lets
                // the keyboard show the Go action instead of a plain newline key.
                outAttrs.imeOptions = outAttrs.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION.inv()
                return ic
            }
        }.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
            theme.add(Theme.key_windowBackgroundWhiteBlackText) { setTextColor(color) }
            theme.add(Theme.key_windowBackgroundWhiteHintText) { setHintTextColor(color) }
            theme.add(Theme.key_windowBackgroundWhiteBlackText) { setCursorColor(color) }
            background = null
            setPadding(0, 0, 0, 0)
            gravity = Gravity.LEFT
            // The multi-line flag lets long URLs wrap, while the filter below keeps the text free
            // of line breaks.
            inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            imeOptions = EditorInfo.IME_ACTION_GO
            // Strips newlines from the input; a trailing one triggers opening the app.
            val filter = InputFilter { source, start, end, _, _, _ ->
                removeCallbacks(updateUrlAndOpen)

                val firstNewlineAt = source.indexOf('\n', start)
                // If the inserted range holds no newline, null tells the framework to keep the
                // input unchanged.
                if (firstNewlineAt !in start..<end) {
                    return@InputFilter null
                }

                // Builds a copy of only the inserted range, with every '\n' removed.
                val result = SpannableStringBuilder(source, start, end)
                while (true) {
                    val newlineAt = result.indexOf('\n')
                    if (newlineAt < 0) {
                        break
                    }
                    result.delete(newlineAt, newlineAt + 1)
                }

                // The app opens only when exactly one newline was removed and it was the last
                // inserted character. Typing Enter inserts "\n" with start 0 and end 1, so the
                // result length is 0 == 1 - 0 - 1 and it opens. Pasting "a\nb" ends in 'b', and
                // pasting "a\n\n" removes two newlines, so neither opens.
                if (result.length == end - start - 1 &&
                    source[end - 1] == '\n' // Enter in any form.
                ) {
                    // The open is posted rather than run, so the filtered text is already
                    // committed when updateUrl reads editText.
                    post(updateUrlAndOpen)
                }

                return@InputFilter result
            }
            // The filter is appended to any existing filters. LengthFilter runs after the newline
            // filter and caps the text at 250 characters.
            filters = (filters ?: arrayOf()) + filter + InputFilter.LengthFilter(250)
            hint = "https://"
            setCursorSize(AndroidUtilities.dp(19f))
            setCursorWidth(1.5f)
            // The Go action opens at once. Any other action returns false, leaving it to default
            // handling.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    updateUrlAndOpen.run()
                    return@setOnEditorActionListener true
                }
                return@setOnEditorActionListener false
            }
        }.also {
            // The field starts with the stored URL, or empty when there is none, with the cursor
            // at the end.
            val url = urlConfig.url.orEmpty()
            it.setText(url)
            it.setSelection(url.length)
        }.also {
            cell.addView(
                it,
                LayoutHelper.createLinear(
                    0,
                    LayoutHelper.WRAP_CONTENT,
                    1F,
                    21,
                    15,
                    0,
                    15
                )
            )
        }

        val imageView = ImageView(context).apply {
            // The arrow icon is tinted with the text colour and gets a selector background from
            // the theme.
            theme.add(Theme.key_windowBackgroundWhiteBlackText) { colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY) }
            theme.add(Theme.key_listSelector) { background = Theme.createSelectorDrawable(color, 1) }
            scaleType = ImageView.ScaleType.CENTER
            setImageResource(R.drawable.msg_arrow_forward)
            // The arrow does the same as Go: it stores the URL and then opens it.
            setOnClickListener { updateUrlAndOpen.run() }
        }.also {
            cell.addView(
                it,
                LayoutHelper.createLinear(
                    LayoutHelper.WRAP_CONTENT,
                    LayoutHelper.WRAP_CONTENT,
                    8F,
                    0F,
                    15F,
                    0F
                )
            )
        }

        private val shadow = ShadowSectionCell(context).apply {
            // The shadow draws a bottom edge only when this is not the last entry.
            setTopBottom(true, !isLast)
        }

        init {
            layout.addView(header, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT))
            layout.addView(cell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT))
            layout.addView(shadow, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT))
        }

        /**
         * The config is saved only when the URL actually changed, but the app is opened either
         * way.
         */
        private val updateUrlAndOpen = Runnable {
            if (updateUrl()) {
                SharedConfig.saveDebugConfig()
            }
            urlConfig.open(this@MiniAppDevActivity)
        }

        fun updateUrl(): Boolean {
            // Blank or whitespace-only text is stored as null, which clears the URL. Assigning a
            // different value goes through the UrlConfig setter, which may cancel notifications.
            val newValue = editText.text.toString().ifBlank { null }
            val oldValue = urlConfig.url
            if (oldValue != newValue) {
                urlConfig.url = newValue
                return true
            }
            return false
        }

    }

    private val theme = ThemeView.Delegate()
    private val urlConfigBindings = mutableListOf<UrlConfigBinding>()

    override fun createView(context: Context): View {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back)
        actionBar.setAllowOverlayTitle(true)
        actionBar.setTitle(LocaleController.getString(R.string.MiniAppDev))
        actionBar.setActionBarMenuOnItemClick(object : ActionBar.ActionBarMenuOnItemClick() {
            override fun onItemClick(id: Int) {
                if (id == -1) {
                    finishFragment()
                }
            }
        })

        // Clearing the theme callbacks and, below, the bindings keeps a repeated createView from
        // leaving entries that point at discarded views.
        theme.clear()

        val layout = LinearLayout(context).also { fragmentView = it }
        layout.setOrientation(LinearLayout.VERTICAL)
        // Touches that no child handles are consumed here.
        layout.setOnTouchListener { _, _ -> true }
        theme.add(Theme.key_windowBackgroundGray) { layout.setBackgroundColor(color) }

        urlConfigBindings.clear()
        // Only the last entry is flagged, so only its shadow omits the bottom edge.
        UrlConfig.entries.forEachIndexed { i, urlConfig ->
            urlConfigBindings += UrlConfigBinding(urlConfig, layout, i == UrlConfig.entries.size - 1)
        }

        return fragmentView
    }

    /**
     * Pending edits are written back when the screen is destroyed, without opening any app.
     */
    override fun onFragmentDestroy() {
        super.onFragmentDestroy()

        // Every binding is updated, even after a change has been found.
        val hasChanges = urlConfigBindings.fold(false) { acc, bind -> bind.updateUrl() || acc }
        if (hasChanges) {
            SharedConfig.saveDebugConfig()
        }
    }

    override fun getThemeDescriptions(): ArrayList<ThemeDescription> {
        val themeDescriptions = super.getThemeDescriptions()
        themeDescriptions += ThemeDescription(actionBar, ThemeDescription.FLAG_BACKGROUND, null, null, null, null, Theme.key_actionBarDefault)
        themeDescriptions += ThemeDescription(actionBar, ThemeDescription.FLAG_AB_ITEMSCOLOR, null, null, null, null, Theme.key_actionBarDefaultIcon)
        themeDescriptions += ThemeDescription(actionBar, ThemeDescription.FLAG_AB_TITLECOLOR, null, null, null, null, Theme.key_actionBarDefaultTitle)
        themeDescriptions += ThemeDescription(actionBar, ThemeDescription.FLAG_AB_SELECTORCOLOR, null, null, null, null, Theme.key_actionBarDefaultSelector)
        // The delegate adds descriptions for the colour callbacks registered through theme.add.
        // The action bar entries above are added separately.
        theme.addDescriptions(themeDescriptions)
        return themeDescriptions
    }
}
