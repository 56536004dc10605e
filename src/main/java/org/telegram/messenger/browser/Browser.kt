package org.telegram.messenger.browser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.telegram.messenger.AppInfo
import org.telegram.messenger.FileLog
import org.telegram.messenger.MiniApp
import org.telegram.ui.LaunchActivity

object Browser {

    /** Work started by opening a link, which the user may cancel. */
    interface Progress {
        fun isCancelled(): Boolean
        fun onCancel(callback: Runnable)
        fun init()
        fun end()
    }

    /**
     * A link the app opens itself: a Mini App reference in the app's scheme, or with all, any
     * link in the app's scheme or to the app's web hosts.
     */
    fun isInternalUri(uri: Uri, all: Boolean, forceBrowser: BooleanArray?): Boolean {
        when (uri.scheme?.lowercase()) {
            AppInfo.urlScheme -> return all || SchemeUrl(uri.toString()).matches(MiniApp.Reference.AUTHORITY)
            "http", "https" -> {
                val host = uri.host?.lowercase() ?: return false
                return all && (host == AppInfo.urlHostLong || host == AppInfo.urlHostShort)
            }
        }
        return false
    }

    fun openUrl(context: Context, url: String) {
        openUrl(context, Uri.parse(url), true, true)
    }

    /**
     * An internal link goes to LaunchActivity as a VIEW intent, any other to the system. There is
     * no in-app browser tab, so allowCustom changes nothing.
     */
    fun openUrl(context: Context, uri: Uri, allowCustom: Boolean, tryInternal: Boolean) {
        val intent = if (tryInternal && isInternalUri(uri, true, null)) {
            Intent(context, LaunchActivity::class.java).setAction(Intent.ACTION_VIEW).setData(uri)
        } else {
            Intent(Intent.ACTION_VIEW, uri)
        }
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            FileLog.e(e)
        }
    }
}
