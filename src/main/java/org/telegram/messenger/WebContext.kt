/*
 * Builds a context for a WebView whose theme can switch between light and dark. When the given
 * context's wrapper chain holds an Activity, the base is an Activity subclass that serves that
 * activity's window but takes theme and system services from its own ThemeWrapper; otherwise the
 * base is a plain ThemeWrapper over the given context. from walks a WebView's context chain back
 * to its WebContext.
 */
package org.telegram.messenger

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.view.ContextThemeWrapper
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView

class WebContext(context: Context) : ContextWrapper(null) {
    
    init {
        context.unwrap<Activity>()?.let {
            attachBaseContext(ActivityWrapper(context, it))
        } ?: run {
            attachBaseContext(ThemeWrapper().also { it.init(context) })
        }
    }
    
    fun setDark(dark: Boolean) {
        // ContextWrapper passes this to the base, and ActivityWrapper passes it on to its
        // ThemeWrapper.
        setTheme(if (dark) themeDark else themeDefault)
    }
    
    companion object {
        /**
         * Returns the first T in the baseContext chain, or null on reaching a context that is not
         * a wrapper.
         */
        private inline fun <reified T : ContextWrapper> Context.unwrap(): T? {
            var ctx: Context? = this
            while (true) {
                if (ctx is T) return ctx
                else if (ctx is ContextWrapper) {
                    ctx = ctx.baseContext
                } else return null
            }
        }
        
        fun from(webView: WebView): WebContext? {
            var ctx: Context? = webView.context
            while (ctx != null) {
                when (ctx) {
                    is WebContext -> return ctx
                    is ContextWrapper -> ctx = ctx.baseContext
                    else -> return null
                }
            }
            return null
        }
        
        private val themeDefault = R.style.Theme_TMessages
        private val themeDark = R.style.Theme_TMessages_Dark
    }
    
    /**
     * Activity stand-in handed to the WebView: window access goes to the
     * real activity, while theme and system services come from a ThemeWrapper.
     */
    private class ActivityWrapper(context: Context, private val activity: Activity)
        : Activity() {
        private val wrapper = ThemeWrapper()
        
        init {
            // the wrapper has no base context yet, so this may throw
            try {
                super.attachBaseContext(wrapper)
            } catch (e: Throwable) { }
            wrapper.init(context)
            // Attaches again only if the first try left no base; by now the wrapper holds the
            // given context.
            if (baseContext == null) {
                super.attachBaseContext(wrapper)
            }
            // try to hook the window as well
            tryApplyWindow()
        }
        
        private fun tryApplyWindow() {
            val window = window ?: return
            try {
                // Sets Activity's private mWindow field by reflection to the real activity's
                // window, so code reading the field instead of getWindow sees the same window; a
                // failure is only logged.
                val mWindow = Activity::class.java.getDeclaredField("mWindow")
                mWindow.isAccessible = true
                mWindow.set(this, window)
            } catch (e: Exception) {
                FileLog.e(e)
            }
        }
        
        override fun getWindow(): Window? {
            return activity.window
        }

        override fun getWindowManager(): WindowManager? {
            // Resolved through the wrapper's system services rather than the real activity's own
            // window manager.
            return getSystemService(WINDOW_SERVICE) as? WindowManager
        }
    
        override fun getSystemService(name: String): Any? {
            return wrapper.getSystemService(name)
        }
    
        override fun setTheme(resid: Int) {
            wrapper.setTheme(resid)
        }
        override fun setTheme(theme: Resources.Theme?) {
            wrapper.setTheme(theme)
        }
        override fun getTheme(): Resources.Theme? {
            return wrapper.theme
        }
    }
    
    private class ThemeWrapper : ContextThemeWrapper(null, themeDefault) {
        // outside attaches re-attach the current base; init() sets the real one
        override fun attachBaseContext(newBase: Context) {
            super.attachBaseContext(baseContext)
        }
        /**
         * The only path that attaches the given context; the wrapper's resources and services come
         * from it once set.
         */
        fun init(newBase: Context) {
            super.attachBaseContext(newBase)
        }
    }
}
