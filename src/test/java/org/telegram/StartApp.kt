/*
 * Writes account 0's hub and Social URLs and the developer settings from system properties,
 * launches LaunchActivity with an optional VIEW intent, and lets the main looper run for two
 * seconds. It then renders the window's decor view to a PNG. All settings are saved before the
 * activity is built, so the launch sees them.
 */
package org.telegram

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.telegram.messenger.SharedConfig
import org.telegram.ui.LaunchActivity

/**
 * Starts the app under Robolectric and draws its window to target/start.png (README: "Start").
 * Properties: start.uri (a VIEW intent's data), start.hubUrl, start.socialUrl, start.devUrl,
 * start.devInitUrl (the settings that point the app at a web server).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        // mainconfig0 is account 0's preference file; MessagesControllerTest reads mainconfig1 for
        // account 1.
        val account = RuntimeEnvironment.getApplication().getSharedPreferences("mainconfig0", Context.MODE_PRIVATE).edit()
        System.getProperty("start.hubUrl")?.let { account.putString("miniAppHubUrl", it) }
        System.getProperty("start.socialUrl")?.let { account.putString("socialAppUrl", it) }
        // commit writes synchronously, so the values are stored before the activity starts.
        account.commit()
        System.getProperty("start.devUrl")?.let { SharedConfig.miniAppDevUrl = it }
        System.getProperty("start.devInitUrl")?.let { SharedConfig.miniAppDevInitUrl = it }
        SharedConfig.saveDebugConfig()

        // Without start.uri the intent is null, the activity gets a default intent, and
        // handleIntent returns at once.
        val intent = System.getProperty("start.uri")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
        val activity = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()
        // Advances the looper's clock by two seconds and runs the tasks that fall due, giving
        // loads and layout time to settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val view = activity.window.decorView
        // With the qualifiers w360dp-h640dp-xhdpi (2x), the window is about 720 x 1280 px.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument of 100 has no effect.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
