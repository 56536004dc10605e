/*
 * Drives scheduled-notification JSON-RPC calls through a real LaunchActivity, whose Mini App page
 * LocalServer serves through the developer URL. Each test opens the screen and sends calls through
 * the page's JavaScript interface with playPage or send. It then checks entries stored in
 * hub-notifications, exact alarms in the shadow AlarmManager, posted notifications and MediaPlayer
 * states. @Before gives the notification ringtone a length so playback can be observed, and @After
 * empties this app's schedule.
 */
package org.telegram.messenger

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.telegram.LocalServer
import org.telegram.idleUntil
import org.telegram.playPage
import org.telegram.ui.LaunchActivity

/** Scheduled notifications, played through a Mini App page's JSON-RPC calls on the real screen. */
@RunWith(RobolectricTestRunner::class)
class MiniAppNotificationsTest {
    /**
     * The server starts on construction and answers every path under /app/ with an empty page.
     */
    private val server = LocalServer().apply { serve("/app/", "<html></html>") }
    private val appUrl = server.url("/app/index.html")
    // The developer screen names its app after the URL; LaunchActivity finds it by that id.
    private val appId = "dev-" + UUID.nameUUIDFromBytes(appUrl.toByteArray())
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("hub-notifications", 0)
    private val alarmManager get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val players = mutableListOf<ShadowMediaPlayer>()
    /**
     * One hour after the test object was created, in epoch milliseconds.
     */
    private val hour = System.currentTimeMillis() + 3_600_000
    private lateinit var controller: ActivityController<LaunchActivity>
    private lateinit var web: WebView

    @Before
    fun sound() {
        // Records every MediaPlayer the app creates, so tests can count players and read their
        // states.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // A 60 s ringtone keeps the player STARTED until something stops it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(60_000, 0))
    }

    @After
    fun finish() {
        // Main-thread work still pending is dropped between tests and the scheduled entries live
        // as long as the process: a queued cancel-all lets the queue finish and clears this app.
        grant()
        web.call("cancel-all")
        server.close()
    }

    private fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    private fun open(intent: Intent = Intent(Intent.ACTION_VIEW, MiniApp.Reference().toUri(appId))) {
        // Set before the activity is built, so the launch intent's id resolves to the developer
        // app.
        SharedConfig.miniAppDevUrl = appUrl
        controller = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup()
        // The page's WebView appears after loading finishes, so the test waits for it anywhere in
        // the view tree.
        idleUntil { controller.get().window.decorView.tree().any { it is WebView } }
        web = controller.get().window.decorView.tree().filterIsInstance<WebView>().single()
    }

    private fun View.tree(): Sequence<View> = sequenceOf(this) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).tree() } } ?: emptySequence())

    private fun message(method: String, params: String) =
        """{"jsonrpc":"2.0","id":1,"method":"scheduled-notification:$method","params":$params}"""

    /**
     * The app answers by evaluating a function call with a JSON argument. For example,
     * f({"result":true}) becomes {"result":true}.
     */
    private fun reply(script: String) = JSONObject(script.substringAfter('(').removeSuffix(")"))

    private fun WebView.call(method: String, params: String = "{}") = reply(playPage(message(method, params)))

    /** Sends a call whose answer waits for the user; the returned function reads the answer. */
    private fun WebView.send(method: String, params: String = "{}"): () -> JSONObject {
        val shadow = shadowOf(this)
        val before = shadow.lastEvaluatedJavascript
        val proxy = shadow.getJavascriptInterface("tkaMiniAppProxy")
        proxy.javaClass.getDeclaredMethod("handleMessage", String::class.java).apply { isAccessible = true }.invoke(proxy, message(method, params))
        // The answer is read later, so the test can answer permission prompts and dialogs before
        // waiting for it.
        return { idleUntil { shadow.lastEvaluatedJavascript !== before }; reply(shadow.lastEvaluatedJavascript) }
    }

    private fun note(id: String?, date: Long, content: String = "") =
        """{${id?.let { "\"id\":\"$it\"," }.orEmpty()}"content":{"title":"Title $id","body":"Body $id"$content},"trigger":{"date":$date}}"""

    /**
     * Keeps only alarms whose intent carries this app's id, ignoring any others the shadow manager
     * holds.
     */
    private fun alarms() = alarmManager.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.data?.getQueryParameter("mini-app-id") == appId }

    private fun alarm(id: String) = alarms().single { shadowOf(it.operation).savedIntent.data?.getQueryParameter("notification-id") == id }

    private fun alarmTimes() = alarms().map { it.triggerAtTime }.toSet()

    private fun getAll() = web.call("get-all").getJSONArray("result").let { all -> List(all.length()) { all.getJSONObject(it) } }

    private fun key(id: String) = "scheduled-$appId-$id"

    /** Answers the system's permission prompt the way the system delivers it. */
    private fun answerPermission(granted: Boolean) {
        val activity = shadowOf(controller.get())
        idleUntil { activity.peekNextStartedActivityForResult() != null }
        val request = activity.nextStartedActivityForResult.intent
        // The app must request exactly one permission, POST_NOTIFICATIONS.
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), names.toList())
        if (granted) shadowOf(app).grantPermissions(*names)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
    }

    private fun press(button: Int) {
        // Dialog buttons show their labels in upper case, so the label is matched as shown.
        val label = LocaleController.getString(button).uppercase()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().window!!.decorView.tree().filterIsInstance<TextView>().single { it.text == label }.performClick()
    }

    @Test
    fun setStoresNotificationAndSetsExactAlarm() {
        grant()
        open()
        val id = web.call("set", note(null, hour)).getString("result")
        // Throws, failing the test, if the generated id is not a UUID.
        UUID.fromString(id)
        assertEquals("given", web.call("set", note("given", hour + 1000)).getString("result"))

        assertEquals(setOf(key(id), key("given")), prefs.all.keys)
        assertEquals(setOf(hour, hour + 1000), alarmTimes())
        assertTrue(alarms().all { it.type == AlarmManager.RTC_WAKEUP && it.allowWhileIdle })
        val all = getAll().associate { it.getString("id") to it.getJSONObject("content").getString("body") }
        assertEquals(mapOf(id to "Body null", "given" to "Body given"), all)
    }

    @Test
    fun onlyTenEarliestHaveAlarmsThroughResetCancelAndCancelAll() {
        grant()
        open()
        web.call("set", note("old", hour))
        // Eleven dates 1 to 11 minutes ahead. reset-all replaces "old", and only the ten earliest
        // get alarms.
        val dates = (1..11).map { System.currentTimeMillis() + it * 60_000L }
        val notes = dates.mapIndexed { i, date -> note("n$i", date) }.joinToString(",")
        assertEquals(11, web.call("reset-all", """{"notifications":[$notes]}""").getJSONArray("result").length())
        assertEquals((0..10).map { key("n$it") }.toSet(), prefs.all.keys)
        assertEquals(dates.take(10).toSet(), alarmTimes())

        web.call("cancel", """{"id":"n0"}""")
        assertFalse(key("n0") in prefs.all)
        // Cancelling n0 frees a slot, so n10 gets its alarm and the times become minutes 2 to 11.
        assertEquals(dates.drop(1).toSet(), alarmTimes())

        web.call("cancel-all")
        assertEquals(emptySet<String>(), prefs.all.keys)
        assertEquals(emptySet<Long>(), alarmTimes())
    }

    @Test
    fun permissionsAreCheckedAndRequestedThroughDialogs() {
        open()
        // No permissions are granted in this test, so the check answers false.
        assertEquals(false, web.call("check-permission").get("result"))

        val denied = web.send("set", note("a", hour))
        answerPermission(false)
        press(R.string.ContactsPermissionAlertNotNow)
        // Denying the prompt and choosing "not now" makes set fail with code 1000 and store
        // nothing.
        assertEquals(1000, denied().getJSONObject("error").getInt("code"))
        assertTrue(prefs.all.isEmpty())

        val requested = web.send("check-permission", """{"request":true}""")
        answerPermission(true)
        // Notifications are granted, but exact alarms are still not allowed, so the dialog offers
        // the schedule-exact-alarm settings.
        press(R.string.PermissionOpenSettings)
        idleUntil { shadowOf(controller.get()).nextStartedActivity?.action == Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM }
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The answer comes only after pause and resume, once exact alarms have been allowed.
        controller.pause().resume()
        assertEquals(true, requested().get("result"))
    }

    @Test
    fun badInputFailsWithInvalidParams() {
        grant()
        open()
        val content = """"content":{"title":"t","body":"b"}"""
        // In order, these lack content, title, body and date, then give a non-number date and a
        // negative one. Each must fail with JSON-RPC's invalid-params code -32602.
        listOf(
            """{"trigger":{"date":$hour}}""",
            """{"content":{"body":"b"},"trigger":{"date":$hour}}""",
            """{"content":{"title":"t"},"trigger":{"date":$hour}}""",
            """{$content,"trigger":{}}""",
            """{$content,"trigger":{"date":"soon"}}""",
            """{$content,"trigger":{"date":-5}}""",
        ).forEach { assertEquals(it, -32602, web.call("set", it).getJSONObject("error").getInt("code")) }
    }

    @Test
    fun alarmShowsNotificationAndPlaysSoundUntilDismissed() {
        grant()
        open()
        web.call("set", note("a", hour))
        web.call("set", note("s", hour + 1000, ""","sound":"silent""""))
        alarmManager.fireAlarm(alarm("a"))
        idleUntil { notifications.isNotEmpty() }

        val shown = notifications.single()
        assertEquals("Title a", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Body a", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Dev App", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())
        // The fired entry is removed from storage, leaving only "s".
        assertEquals(setOf(key("s")), prefs.all.keys)
        idleUntil { players.singleOrNull()?.state == ShadowMediaPlayer.State.STARTED }

        // The delete intent is sent when the notification is dismissed. It must stop and release
        // the ringtone player.
        shown.deleteIntent.send()
        idleUntil { players.single().state == ShadowMediaPlayer.State.END }

        alarmManager.fireAlarm(alarm("s"))
        idleUntil { notifications.single().extras.getCharSequence(Notification.EXTRA_TITLE) == "Title s" }
        // The silent notification replaces the shown one but creates no new player.
        assertEquals(1, players.size)
    }

    @Test
    fun lateAlarmIsDroppedAndStaleAlarmIsSetAgain() {
        grant()
        open()
        // About ten minutes in the past plus 3 s, so it is still scheduled when set.
        val late = System.currentTimeMillis() - 600_000 + 3000
        web.call("set", note("late", late))
        web.call("set", note("moved", hour))
        // A copy of the first alarm intent for "moved", taken before moved is set again, is sent
        // later as a stale alarm.
        val stale = Intent(shadowOf(alarm("moved").operation).savedIntent)
        web.call("set", note("moved", hour + 1000))
        assertEquals(setOf(late, hour + 1000), alarmTimes())

        // Sleeps until the late entry is just over 600 s past its date (about 3 s here), so firing
        // it drops it without a notification.
        Thread.sleep(maxOf(0, late + 600_001 - System.currentTimeMillis()))
        // The live operation is kept, so its replacement can be detected by identity.
        val moved = alarm("moved").operation
        alarmManager.fireAlarm(alarm("late"))
        app.sendBroadcast(stale)
        // The stale alarm cancels the live one, which is then set again.
        idleUntil { key("late") !in prefs.all && alarm("moved").operation !== moved }

        assertTrue(notifications.isEmpty())
        assertEquals(setOf(key("moved")), prefs.all.keys)
        assertEquals(setOf(hour + 1000), alarmTimes())
        assertFalse(shadowOf(alarm("moved").operation).isCanceled)
    }

    @Test
    fun appStartReloadsStoredNotifications() {
        grant()
        fun stored(id: String, date: Long) = JSONObject().put("miniAppId", appId).put("miniAppName", "Dev App")
            .put("notification", JSONObject(note(id, date))).toString()
        prefs.edit()
            .putString(key("kept"), stored("kept", hour))
            .putString(key("expired"), stored("expired", System.currentTimeMillis() - 700_000))
            .putString(key("unreadable"), "{}")
            .commit()
        // Runs Application.onCreate again, which is where stored entries are reloaded.
        app.onCreate()
        open()

        assertEquals(listOf("kept"), getAll().map { it.getString("id") })
        assertEquals(setOf(key("kept")), prefs.all.keys)
        assertEquals(setOf(hour), alarmTimes())
    }

    @Test
    fun tappingNotificationOpensMiniAppWithItsUrlAndData() {
        grant()
        open()
        // The url is relative to the app page, and data is handed to the page when the
        // notification is tapped.
        web.call("set", note("t", hour, ""","url":"next.html?x=1","data":"d1""""))
        alarmManager.fireAlarm(alarm("t"))
        idleUntil { notifications.isNotEmpty() && players.singleOrNull()?.state == ShadowMediaPlayer.State.STARTED }

        notifications.single().contentIntent.send()
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(LaunchActivity::class.java.name, tap.component?.className)
        // Opening with the tap intent goes through handleIntent, which also stops the ringtone.
        open(tap)
        val loaded = shadowOf(web).lastLoadedUrl
        // The relative url resolves against /app/, and a fragment follows it.
        assertTrue(loaded, loaded.startsWith(server.url("/app/next.html?x=1#")))
        assertTrue(loaded, "tkaData=d1" in loaded)
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
    }
}
