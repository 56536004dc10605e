/*
 * Schedules, stores and shows notifications that mini apps request. Entries are saved as JSON in a
 * private SharedPreferences file and loaded into a ScheduledEntries map keyed by mini app id and
 * then by notification id. That map is reached through scheduledEntriesQueue. AlarmHandler sets
 * exact system alarms for the earliest entries, and a fired alarm comes back through
 * onAlarmReceived into processAlarm. Notifications.show posts the notification; on Android O and
 * later the channel is silent, so a MediaPlayer plays the sound under a wake lock until it
 * completes, the notification is dismissed or the mini app is opened.
 */
package org.telegram.messenger

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.telegram.messenger.utils.AsyncQueue
import org.telegram.messenger.utils.GlobalMainScope
import org.telegram.messenger.utils.getInitializedValue
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.LaunchActivity

object MiniAppNotifications {

    /**
     * A permission that is checked first, optionally requested through the handler and then read
     * again, so the result reflects the state after the request returns.
     */
    internal interface Permission {
        suspend fun request(handler: PermissionHandler, interactive: Boolean)
        fun isGranted(): Boolean
        suspend fun check(handler: PermissionHandler, requestIfMissing: Boolean, interactive: Boolean): Boolean {
            if (isGranted()) {
                return true
            }
            if (requestIfMissing) {
                request(handler, interactive)
            }
            return isGranted()
        }

        companion object {
            /**
             * The order matters: checkAll stops at the first failure, so the exact-alarm
             * permission is never requested while notifications are denied.
             */
            private val permissions = listOf(Notification, ScheduleExactAlarm)

            /**
             * Returns false as soon as one permission is still missing after its optional request;
             * returns true only when every listed permission ends up granted.
             */
            suspend fun checkAll(handler: PermissionHandler, requestIfMissing: Boolean, interactive: Boolean): Boolean {
                for (permission in permissions) {
                    if (!permission.check(handler, requestIfMissing, interactive)) {
                        return false
                    }
                }
                return true
            }

            /**
             * Reads the state only and never requests, so it can be used where no handler or user
             * interaction is available.
             */
            fun isAllGranted() = permissions.all { it.isGranted() }
        }

        object Notification : Permission {
            override fun isGranted(): Boolean {
                // Before Android 13 there is no POST_NOTIFICATIONS runtime permission, so the
                // permission counts as granted.
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ApplicationLoader.applicationContext.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED else true
            }

            override suspend fun request(handler: PermissionHandler, interactive: Boolean) = handler.requestNotification(interactive)
        }

        object ScheduleExactAlarm : Permission {
            override fun isGranted() = AlarmHandler.isPermissionGranted()
            override suspend fun request(handler: PermissionHandler, interactive: Boolean) = handler.requestScheduleExactAlarm(interactive)
        }
    }

    /**
     * Supplied by the caller of configure; the interactive flag is passed through unchanged from
     * Permission.check.
     */
    interface PermissionHandler {
        suspend fun requestNotification(interactive: Boolean)

        suspend fun requestScheduleExactAlarm(interactive: Boolean)
    }

    /**
     * Exposes the editor only through the lazy, so an editor is created only if the block actually
     * touches it, and editPreferences can skip apply when nothing was edited.
     */
    @JvmInline
    internal value class PreferencesEditor(private val lazyEditor: Lazy<SharedPreferences.Editor>) {
        val editor: SharedPreferences.Editor
            get() = lazyEditor.value
    }

    internal object Notifications {
        /**
         * Created on the first sound played and reused afterwards; stopSound releases it only
         * while currentSound is set, which happens only after it has been initialized.
         */
        private lateinit var wakeLock: PowerManager.WakeLock

        /**
         * On O and later the channel decides importance, lights and sound, so the builder's
         * priority and defaults are only set on older versions.
         */
        private val useChannel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

        private val notificationManager = NotificationManagerCompat.from(ApplicationLoader.applicationContext)
        private val systemNotificationManager = ApplicationLoader.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        /**
         * One fixed id, so each new notification replaces the one shown before, whichever mini app
         * it came from.
         */
        private const val NOTIFICATION_ID = 384
        private const val CHANNEL_ID_PREFIX = "hub"
        /**
         * Stored channel ids without the "hub-v1-" prefix are deleted by configureChannel, so
         * changing this value makes every existing channel be replaced by a new one.
         */
        private const val CHANNEL_ID_EPOCH = "v1"
        private const val DATA_AUTHORITY = "notification"
        private const val DATA_QUERY_MINI_APP_ID = "mini-app-id"
        /**
         * Empty means the id has not been read from settings yet in this process; it is filled
         * from settings or by creating a new channel.
         */
        private var channelId: String = ""

        /**
         * At most one sound plays at a time; playSound stops the previous one before starting
         * another.
         */
        private var currentSound: CurrentSound? = null

        /**
         * Ensures a usable silent channel exists: a stored id with a stale prefix is deleted, a
         * current one is reused unless it still has a sound, and otherwise a new channel with a
         * random UUID suffix is created and its id saved. A new id is needed because a channel's
         * sound cannot be changed after it is created.
         */
        @RequiresApi(Build.VERSION_CODES.O)
        private fun configureChannel() {
            val settings = MessagesController.getGlobalNotificationsSettings()
            if (channelId.isEmpty()) {
                channelId = settings.getString("hub_notification_channel", null) ?: ""
            }
            var channel: NotificationChannel? = null
            if (channelId.isNotEmpty()) {
                if (!channelId.startsWith("$CHANNEL_ID_PREFIX-$CHANNEL_ID_EPOCH-")) {
                    systemNotificationManager.deleteNotificationChannel(channelId)
                } else {
                    channel = systemNotificationManager.getNotificationChannel(channelId)
                    // Sound is played manually, so channels that still carry a sound are recreated
                    if (channel != null && channel.sound != null) {
                        systemNotificationManager.deleteNotificationChannel(channelId)
                        channel = null
                    }
                }
            }
            val channelName = LocaleController.getString(R.string.MiniAppHub)
            if (channel == null) {
                channelId = "$CHANNEL_ID_PREFIX-$CHANNEL_ID_EPOCH-${UUID.randomUUID()}"
                // commit writes synchronously, so the new id is stored before the channel is
                // created and later calls find it.
                settings.edit().putString("hub_notification_channel", channelId).commit()
                channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
                channel.enableLights(true)
                channel.enableVibration(true)
                channel.setSound(null, null)
                channel.lightColor = Theme.getDefaultAccent()
                systemNotificationManager.createNotificationChannel(channel)
            }
            // Keeps the visible name in step with the current locale; createNotificationChannel on
            // an existing id updates its name.
            if (channel.name != channelName) {
                channel.name = channelName
                systemNotificationManager.createNotificationChannel(channel)
            }
        }

        /**
         * Builds and posts the notification for a fired entry; on O and later it also configures
         * the channel and starts the sound.
         */
        fun show(entry: ScheduledEntry) {
            if (BuildVars.LOGS_ENABLED) {
                FileLog.d("show notification app=${entry.miniAppId} id=${entry.notification.id}")
            }
            if (useChannel) {
                configureChannel()
            }

            val context = ApplicationLoader.applicationContext
            val builder = NotificationCompat.Builder(context, channelId)
            builder.setContentTitle(entry.notification.content.title)
            builder.setContentText(entry.notification.content.body)
            builder.setSubText(entry.miniAppName)
            builder.setTicker(entry.notification.content.body)
            builder.setSmallIcon(R.drawable.notification)
            builder.setColor(Theme.getDefaultAccent())
            // The trigger date is shown as the notification time, not the moment it is actually
            // posted.
            builder.setWhen(entry.notification.trigger.date)
            builder.setAutoCancel(true)

            run {
                val intent = Intent(context, LaunchActivity::class.java)
                intent.setAction(Intent.ACTION_VIEW)
                intent.setData(entry.notification.content.reference.toUri(entry.miniAppId))
                // All content intents share request code 0, and FLAG_UPDATE_CURRENT makes a
                // pending intent with equal action and data pick up the current intent.
                builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            }

            if (!useChannel) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                builder.setLights(Theme.getDefaultAccent(), 1000, 1000)
                val defaults = when (val sound = entry.sound) {
                    is ScheduledEntry.Sound.Default -> NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE
                    is ScheduledEntry.Sound.Silent -> NotificationCompat.DEFAULT_VIBRATE
                    is ScheduledEntry.Sound.Resource -> {
                        builder.setSound(
                            Uri.Builder()
                                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                                .authority(context.packageName)
                                .path(sound.id.toString())
                                .build(),
                        )
                        NotificationCompat.DEFAULT_VIBRATE
                    }
                }
                builder.setDefaults(defaults)
            } else if (playSound(entry.miniAppId, entry.sound)) {
                val intent = Intent(context, MiniAppReceiver::class.java)
                intent.setAction(MiniAppReceiver.ACTION_DELETE_NOTIFICATION)
                intent.setData(
                    Uri.Builder()
                        .scheme(AppInfo.urlScheme)
                        .authority(DATA_AUTHORITY)
                        .appendQueryParameter(DATA_QUERY_MINI_APP_ID, entry.miniAppId)
                        .build(),
                )
                builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            }

            notificationManager.notify(NOTIFICATION_ID, builder.build())
        }

        private sealed interface MediaDataSource {
            class FromUri(val uri: Uri) : MediaDataSource
            class FromResource(val id: Int) : MediaDataSource
        }

        /**
         * Ties the player to the mini app that scheduled it, so an intent for another mini app
         * leaves it playing.
         */
        private class CurrentSound(val miniAppId: String, val player: MediaPlayer)

        /**
         * Returns true only when playback was set up; Silent, a missing default ringtone uri or a
         * data source error return false, and the caller then adds no delete intent. Preparation
         * is asynchronous: the prepared listener starts playback, and completion or a start
         * failure releases everything through stopSound.
         */
        private fun playSound(miniAppId: String, sound: ScheduledEntry.Sound): Boolean {
            stopSound(null)
            val context = ApplicationLoader.applicationContext
            val source = when (sound) {
                is ScheduledEntry.Sound.Default -> {
                    val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) ?: return false
                    MediaDataSource.FromUri(uri)
                }
                is ScheduledEntry.Sound.Silent -> return false
                is ScheduledEntry.Sound.Resource -> MediaDataSource.FromResource(sound.id)
            }
            val player = MediaPlayer()
            player.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
            player.setOnPreparedListener {
                try {
                    player.start()
                } catch (e: Exception) {
                    FileLog.e(e)
                    // The id guard keeps this callback from stopping a sound that another mini app
                    // started in the meantime.
                    stopSound(miniAppId)
                }
            }
            player.setOnCompletionListener { stopSound(miniAppId) }
            try {
                when (source) {
                    is MediaDataSource.FromUri -> player.setDataSource(context, source.uri)
                    is MediaDataSource.FromResource -> {
                        // The resource descriptor is closed as soon as setDataSource returns.
                        context.resources.openRawResourceFd(source.id).use {
                            player.setDataSource(it)
                        }
                    }
                }
                player.prepareAsync()
            } catch (e: Exception) {
                FileLog.e(e)
                // Each call is wrapped on its own so a failing stop still lets release run.
                runCatching { player.stop() }
                runCatching { player.release() }
                return false
            }
            /**
             * A partial wake lock keeps the CPU running while the screen is off; the 60_000 ms
             * timeout caps how long it is held if stopSound never runs.
             */
            if (!::wakeLock.isInitialized) {
                wakeLock = (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MiniApp:NotificationSound")
            }
            wakeLock.acquire(60_000)
            currentSound = CurrentSound(miniAppId, player)
            return true
        }

        /**
         * A null id stops whatever is playing; otherwise only the sound of that mini app is
         * stopped. currentSound is cleared before the player calls, so a failure there cannot
         * leave a stale entry.
         */
        fun stopSound(miniAppId: String?) {
            val sound = currentSound ?: return
            if (miniAppId == null || miniAppId == sound.miniAppId) {
                wakeLock.release()
                currentSound = null
                runCatching { sound.player.stop() }
                runCatching { sound.player.release() }
            }
        }

        fun stopSound(intent: Intent) {
            val data = intent.data
            // Only intents carrying this app's url scheme and the "notification" authority are
            // handled; any other intent is ignored.
            if (
                data != null &&
                data.scheme == AppInfo.urlScheme &&
                data.authority == DATA_AUTHORITY
            ) {
                val id = data.getQueryParameter(DATA_QUERY_MINI_APP_ID)
                if (id != null) {
                    stopSound(id)
                }
            }
        }
    }

    /**
     * One scheduled notification of one mini app, with its in-memory alarm registration state and
     * its JSON form for preferences.
     */
    internal class ScheduledEntry(
        val miniAppId: String,
        val miniAppName: String,
        val notification: MiniApp.Entity.ScheduledNotification,
    ) {
        sealed class Sound {
            object Default : Sound()
            object Silent : Sound()
            class Resource(val id: Int) : Sound()
        }

        /**
         * Recomputed on each read: "silent" maps to Silent, a key found in soundResources with a
         * nonzero id maps to Resource, and any other key falls back to Default.
         */
        val sound: Sound
            get() =
                when (val key = notification.content.sound) {
                    "silent" -> Sound.Silent
                    else -> {
                        val id = soundResources[key] ?: 0
                        if (id != 0) Sound.Resource(id) else Sound.Default
                    }
                }

        /**
         * Marked volatile because register and unregister change it from the IO dispatcher.
         * register sets LOCAL_UNDEFINED, meaning an alarm may exist; NOT_REGISTERED makes
         * unregister return at once; FLAGGED_TO_CANCEL is treated by unregister like
         * LOCAL_UNDEFINED.
         */
        @Volatile
        var registration = Registration.LOCAL_UNDEFINED

        enum class Registration {
            LOCAL_UNDEFINED,
            FLAGGED_TO_CANCEL,
            NOT_REGISTERED,
        }

        /**
         * Expired once more than 10 minutes have passed since the trigger: with a trigger at
         * 12:00:00, 12:10:00 is not expired (600000 is not greater than 600000), but 12:10:01 is.
         */
        fun isExpired(now: Long) = now - notification.trigger.date > DURATION_EXPIRE

        /**
         * Gives "scheduled-<miniAppId>-<notificationId>", which isValidKey accepts because of its
         * "scheduled-" prefix.
         */
        val preferenceKey
            get() = PREFERENCE_KEY + "-" + miniAppId + "-" + notification.id

        /**
         * Only the trigger date goes into the description, so a changed date makes it differ from
         * the one stored in an already pending alarm intent.
         */
        val description
            get() = "trigger:date=" + notification.trigger.date

        /**
         * The field names must match those read by extractChecked.
         */
        fun encode(): JSONObject = JSONObject().also {
            it.put("miniAppId", miniAppId)
            it.put("miniAppName", miniAppName)
            it.put("notification", notification.encode())
        }

        companion object {
            private const val DURATION_EXPIRE = 10 * 60_000L

            private val soundResources =
                ApplicationLoader.applicationContext.run {
                    // Built once from two parallel resource arrays, paired by index. If either
                    // array is empty or their lengths differ the map is empty, so every key other
                    // than "silent" plays Default; a value of 0 from getResourceId also falls back
                    // to Default.
                    val keysArray = resources.obtainTypedArray(R.array.mini_app_sound_keys)
                    try {
                        val valuesArray = resources.obtainTypedArray(R.array.mini_app_sound_resources)
                        try {
                            val keys = Array(keysArray.length()) { keysArray.getString(it) }
                            val values = Array(valuesArray.length()) { valuesArray.getResourceId(it, 0) }
                            if (keys.isNotEmpty() && keys.size == values.size) keys.zip(values).toMap() else emptyMap()
                        } finally {
                            valuesArray.recycle()
                        }
                    } finally {
                        keysArray.recycle()
                    }
                }

            fun isValidKey(key: String) = key.startsWith("$PREFERENCE_KEY-")

            /**
             * Returns null, after logging, when a field is missing or the notification cannot be
             * extracted, so one bad stored entry does not stop the others from loading.
             */
            fun extractChecked(scheduled: JSONObject): ScheduledEntry? {
                return try {
                    val notification = scheduled.getJSONObject("notification")
                    ScheduledEntry(
                        miniAppId = scheduled.getString("miniAppId"),
                        miniAppName = scheduled.getString("miniAppName"),
                        notification = MiniApp.Entity.ScheduledNotification.extract(notification, false),
                    )
                } catch (e: Exception) {
                    FileLog.e(e)
                    null
                }
            }
        }
    }

    internal class ScheduledEntries {
        /**
         * Outer key is the mini app id, inner key the notification id.
         */
        val entriesMap = HashMap<String, HashMap<String, ScheduledEntry>>()
        fun getMutableEntries(id: String): HashMap<String, ScheduledEntry> = entriesMap.getOrPut(id) { HashMap() }
        /**
         * Built over the live map, so each iteration sees the entries present at that moment
         * rather than a copy.
         */
        val allEntries = entriesMap.asSequence().flatMap { it.value.values.asSequence() }

        /**
         * Runs under NonCancellable so a started load finishes. Invalid, unparsable or expired
         * keys are removed from preferences. Valid entries are loaded only when all permissions
         * are granted; otherwise they stay stored but are not put in the map. All loaded entries
         * then go through AlarmHandler.invalidate.
         */
        suspend fun readPreferences() = withContext(NonCancellable) {
            val now = System.currentTimeMillis()
            // Read once before the loop, so every entry in this pass is judged by the same
            // permission state.
            val permitted = Permission.isAllGranted()
            withContext(Dispatchers.IO) {
                editPreferences {
                    val result = mutableListOf<ScheduledEntry>()
                    for ((key, value) in preferences.all) {
                        if (!ScheduledEntry.isValidKey(key)) {
                            continue
                        }
                        val entry = try {
                            ScheduledEntry.extractChecked(JSONObject(value as String))
                        } catch (e: Exception) {
                            FileLog.e(e)
                            null
                        }
                        if (entry == null || entry.isExpired(now)) {
                            editor.remove(key)
                        } else if (permitted) {
                            result.add(entry)
                        }
                    }
                    result
                }
            }.forEach {
                getMutableEntries(it.miniAppId)[it.notification.id] = it
            }
            AlarmHandler.invalidate(allEntries)
        }

        /**
         * A mini app without entries gets an empty list, not null.
         */
        fun getAll(miniAppId: String) = entriesMap[miniAppId]?.values?.map { it.notification } ?: emptyList()

        /**
         * The entry is taken out of the map and marked NOT_REGISTERED before invalidate runs. Its
         * alarm has already fired, so it is neither rescheduled nor cancelled again. An alarm
         * whose ids are no longer in the map is ignored.
         * An alarm whose description no longer matches its entry is set again, not shown.
         */
        suspend fun processAlarm(data: AlarmHandler.AlarmData) =
            withContext(NonCancellable) {
                AlarmProcessing(data, this@ScheduledEntries)()
            }

        /**
         * All cancels every entry of the mini app; Ids cancels only the listed notification ids.
         */
        sealed interface CancelNotifications {
            object All : CancelNotifications
            class Ids(val ids: Set<String>) : CancelNotifications
        }

        class SetNotifications(
            val miniAppName: String,
            val notifications: List<MiniApp.Entity.ScheduledNotification>,
        )

        /**
         * A null cancel becomes an empty id set, so ScheduledEntriesUpdate always gets a non-null
         * cancel value; NonCancellable lets a started update run to its end.
         */
        suspend fun update(
            miniAppId: String,
            cancel: CancelNotifications?,
            set: SetNotifications?,
        ) = withContext(NonCancellable) {
            ScheduledEntriesUpdate(set, cancel ?: CancelNotifications.Ids(emptySet()), this@ScheduledEntries, miniAppId).run()
        }
    }

    internal object AlarmHandler {
        private const val DATA_AUTHORITY = "alarm"
        private const val DATA_QUERY_MINI_APP_ID = "mini-app-id"
        private const val DATA_QUERY_NOTIFICATION_ID = "notification-id"

        /**
         * Upper bound on alarms registered at once; invalidate unregisters the later entries
         * beyond it.
         */
        private const val MAX_SCHEDULE_COUNT = 10

        /**
         * The extra name is prefixed with the application id.
         */
        private val EXTRA_DESCRIPTION = "${AppInfo.applicationId}.extra.DESCRIPTION"

        /**
         * Fetched from the context on each access, not cached.
         */
        private val alarmManager: AlarmManager get() = ApplicationLoader.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        fun isPermissionGranted(): Boolean {
            // Exact alarms need a grant only from Android 12 on; earlier versions always allow
            // them.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) alarmManager.canScheduleExactAlarms() else true
        }

        /**
         * The pending intent's identity comes from the component, action and data uri, not the
         * extras, so the same mini app and notification id always match the same PendingIntent.
         */
        private fun createIntent(miniAppId: String, notificationId: String): Intent {
            val context = ApplicationLoader.applicationContext
            val intent = Intent(context, MiniAppReceiver::class.java)
            intent.setAction(MiniAppReceiver.ACTION_ALARM)
            intent.setData(
                Uri.Builder()
                    .scheme(AppInfo.urlScheme)
                    .authority(DATA_AUTHORITY)
                    .appendQueryParameter(DATA_QUERY_MINI_APP_ID, miniAppId)
                    .appendQueryParameter(DATA_QUERY_NOTIFICATION_ID, notificationId)
                    .build(),
            )
            return intent
        }

        private fun getPendingIntent(intent: Intent): PendingIntent? {
            val context = ApplicationLoader.applicationContext
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists instead of
            // creating one, so unregister can skip cancelling.
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE)
        }

        private fun updatePendingIntent(intent: Intent, entry: ScheduledEntry): PendingIntent {
            val context = ApplicationLoader.applicationContext
            intent.putExtra(EXTRA_DESCRIPTION, entry.description)
            // FLAG_UPDATE_CURRENT replaces the description extra on an existing PendingIntent, so
            // re-registering with a new date updates it.
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        class AlarmData(val miniAppId: String, val notificationId: String, val description: String?)

        /**
         * Runs on the IO dispatcher. With the permission, entries are sorted by trigger date and
         * the first ten registered; with twelve entries, the ten earliest get alarms and the two
         * latest are unregistered. Without the permission every entry is unregistered.
         */
        suspend fun invalidate(entries: Sequence<ScheduledEntry>) =
            withContext(Dispatchers.IO) {
                if (isPermissionGranted()) {
                    // Only the earliest entries get a system alarm
                    var count = 0
                    for (entry in entries.sortedBy { it.notification.trigger.date }) {
                        if (count < MAX_SCHEDULE_COUNT) {
                            register(entry)
                            count++
                        } else {
                            unregister(entry)
                        }
                    }
                } else {
                    for (entry in entries) {
                        unregister(entry)
                    }
                }
            }

        /**
         * Resetting the state to LOCAL_UNDEFINED makes a later unregister cancel the alarm again.
         * Setting an alarm with an existing PendingIntent replaces that alarm. On M and later
         * setExactAndAllowWhileIdle also fires in Doze. A failure is only logged.
         */
        private fun register(entry: ScheduledEntry) {
            val time = entry.notification.trigger.date
            val intent = updatePendingIntent(createIntent(entry.miniAppId, entry.notification.id), entry)
            entry.registration = ScheduledEntry.Registration.LOCAL_UNDEFINED
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, intent)
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, intent)
                }
            } catch (e: Exception) {
                FileLog.e(e)
            }
        }

        /**
         * Returns at once for NOT_REGISTERED, so repeated calls cancel nothing twice. The state is
         * set before the lookup, so an entry whose PendingIntent no longer exists still counts as
         * unregistered.
         */
        fun unregister(entry: ScheduledEntry) {
            when (entry.registration) {
                ScheduledEntry.Registration.NOT_REGISTERED -> return
                ScheduledEntry.Registration.LOCAL_UNDEFINED,
                ScheduledEntry.Registration.FLAGGED_TO_CANCEL,
                -> {}
            }
            entry.registration = ScheduledEntry.Registration.NOT_REGISTERED
            val intent = getPendingIntent(createIntent(entry.miniAppId, entry.notification.id))
            if (intent != null) {
                try {
                    alarmManager.cancel(intent)
                } catch (e: Exception) {
                    FileLog.e(e)
                }
                // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups return
                // null for it.
                intent.cancel()
            }
        }

        /**
         * Cancels the PendingIntent matching the received intent, then returns the ids from its
         * data. Returns null for a missing or foreign uri or a missing id; the description is null
         * when the extra is absent.
         */
        fun processReceived(intent: Intent): AlarmData? {
            getPendingIntent(intent)?.cancel()
            val data = intent.data ?: return null
            if (data.scheme == AppInfo.urlScheme && data.authority == DATA_AUTHORITY) {
                val miniAppId = data.getQueryParameter(DATA_QUERY_MINI_APP_ID) ?: return null
                val notificationId = data.getQueryParameter(DATA_QUERY_NOTIFICATION_ID) ?: return null
                val description = intent.getStringExtra(EXTRA_DESCRIPTION)
                return AlarmData(miniAppId, notificationId, description)
            }
            return null
        }
    }

    private const val PREFERENCE_KEY = "scheduled"

    /**
     * A single ScheduledEntries instance, reached only through this queue.
     */
    internal val scheduledEntriesQueue = AsyncQueue(ScheduledEntries())

    /**
     * Looked up on each access; entries live in the private "hub-notifications" file.
     */
    internal val preferences get() = ApplicationLoader.applicationContext.getSharedPreferences("hub-notifications", Context.MODE_PRIVATE)

    // The editor is only created on first use and applied afterwards
    private inline fun <T> editPreferences(function: PreferencesEditor.() -> T): T {
        // apply runs in finally, so edits made before an exception in the block are still written,
        // and when no editor was created nothing is applied.
        val lazyEditor = lazy { preferences.edit() }
        try {
            return PreferencesEditor(lazyEditor).function()
        } finally {
            lazyEditor.getInitializedValue()?.apply()
        }
    }

    /**
     * Without a handler no methods are added; otherwise four methods are added to the mini app,
     * each built with the handler.
     */
    fun configure(miniApp: MiniApp, handler: PermissionHandler?) {
        handler ?: return
        miniApp.methods += ConfigureCancel(miniApp, handler)
        miniApp.methods += ConfigureCheckPermission(handler)
        miniApp.methods += ConfigureGetAll(miniApp, handler)
        miniApp.methods += ConfigureSetAll(miniApp, handler)
    }

    /**
     * Missing permissions are requested non-interactively; if any is still missing afterwards the
     * call fails with code 1000.
     */
    internal suspend fun checkPermissionCall(handler: PermissionHandler) {
        if (!Permission.checkAll(handler, true, false)) {
            throw MiniApp.CallException(1000, "Permission denied")
        }
    }

    /**
     * The extension and the function it wraps would have the same JVM signature, since the
     * receiver becomes the first parameter, so this one gets a different JVM name.
     */
    @JvmName("checkPermissionCallOf")
    internal suspend fun PermissionHandler.checkPermissionCall() = checkPermissionCall(this)

    /**
     * Returns at once; the cancellation runs later in a coroutine through the queue.
     */
    fun cancelAllScheduled(description: MiniApp.Description) {
        GlobalMainScope.launch {
            scheduledEntriesQueue {
                update(description.id, ScheduledEntries.CancelNotifications.All, null)
            }
        }
    }

    /**
     * Intents that processReceived rejects end the coroutine without touching the queue.
     */
    fun onAlarmReceived(intent: Intent) {
        GlobalMainScope.launch {
            val data = AlarmHandler.processReceived(intent) ?: return@launch
            scheduledEntriesQueue { processAlarm(data) }
        }
    }

    fun init() {
        // On each app start, stored entries are loaded and their alarms rescheduled through the
        // queue.
        GlobalMainScope.launch {
            scheduledEntriesQueue { ScheduledEntriesLoader(this)() }
        }
    }

    /**
     * Opening a mini app stops any notification sound that app started.
     */
    fun onMiniAppIntent(miniAppId: String) {
        Notifications.stopSound(miniAppId)
    }

    /**
     * Stops the sound named in the deleted notification's intent data.
     */
    fun onMiniAppDeleteIntent(intent: Intent) {
        Notifications.stopSound(intent)
    }
}
