package org.telegram.messenger

import android.text.TextUtils
import android.view.View
import java.util.Locale

object LocaleController {

    fun getInstance(): LocaleController = this

    /** The locale of the app's resources. */
    @get:JvmName("currentLocaleValue")
    val currentLocale: Locale
        get() = ApplicationLoader.applicationContext.resources.configuration.locales[0]

    fun getCurrentLocale(): Locale = currentLocale

    /** Whether the current locale is written right to left. */
    val isRTL: Boolean
        get() = TextUtils.getLayoutDirectionFromLocale(currentLocale) == View.LAYOUT_DIRECTION_RTL

    fun getString(res: Int): String = ApplicationLoader.applicationContext.getString(res)
}
