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

    private interface Permission {
        suspend fun request(handler: PermissionHandler, interactive: Boolean)
        fun isGranted(): Boolean
        /**
         * Granted state is read again after a request, because the request itself returns no
         * result.
         */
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
            private val permissions = listOf(Notification, ScheduleExactAlarm)

            /**
             * Permissions are checked in list order and checking stops at the first one missing.
             * The exact-alarm permission is not requested while notifications are denied.
             */
            suspend fun checkAll(handler: PermissionHandler, requestIfMissing: Boolean, interactive: Boolean): Boolean {
                for (permission in permissions) {
                    if (!permission.check(handler, requestIfMissing, interactive)) {
                        return false
                    }
                }
                return true
            }

            fun isAllGranted() = permissions.all { it.isGranted() }
        }

        object Notification : Permission {
            override fun isGranted(): Boolean {
                // Before Tiramisu there is no runtime notification permission, so it counts as
                // granted.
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

    interface PermissionHandler {
        suspend fun requestNotification(interactive: Boolean)

        suspend fun requestScheduleExactAlarm(interactive: Boolean)
    }

    @JvmInline
    private value class PreferencesEditor(private val lazyEditor: Lazy<SharedPreferences.Editor>) {
        val editor: SharedPreferences.Editor
            get() = lazyEditor.value
    }

    private object Notifications {
        private lateinit var wakeLock: PowerManager.WakeLock

        /**
         * Notification channels exist from Android O. Below that, sound, lights and priority are
         * set on each notification.
         */
        private val useChannel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

        private val notificationManager = NotificationManagerCompat.from(ApplicationLoader.applicationContext)
        private val systemNotificationManager = ApplicationLoader.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        private const val NOTIFICATION_ID = 384
        private const val CHANNEL_ID_PREFIX = "hub"
        private const val CHANNEL_ID_EPOCH = "v1"
        private const val DATA_AUTHORITY = "notification"
        private const val DATA_QUERY_MINI_APP_ID = "mini-app-id"
        private var channelId: String = ""

        private var currentSound: CurrentSound? = null

        @RequiresApi(Build.VERSION_CODES.O)
        private fun configureChannel() {
            val settings = MessagesController.getGlobalNotificationsSettings()
            if (channelId.isEmpty()) {
                channelId = settings.getString("hub_notification_channel", null) ?: ""
            }
            var channel: NotificationChannel? = null
            if (channelId.isNotEmpty()) {
                // Stored channel ids without the current "hub-v1-" prefix are deleted and
                // replaced. Changing CHANNEL_ID_EPOCH therefore recreates the channel on every
                // device.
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
                // A fresh channel id with a random UUID is generated whenever no usable channel
                // exists, because a channel's sound, importance, lights and vibration can't be
                // changed once created. The id is saved with commit() so the next call in this
                // process or a later one finds the same channel.
                channelId = "$CHANNEL_ID_PREFIX-$CHANNEL_ID_EPOCH-${UUID.randomUUID()}"
                settings.edit().putString("hub_notification_channel", channelId).commit()
                channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
                channel.enableLights(true)
                channel.enableVibration(true)
                channel.setSound(null, null)
                channel.lightColor = Theme.getDefaultAccent()
                systemNotificationManager.createNotificationChannel(channel)
            }
            // The name is the only setting updated in place. Calling createNotificationChannel
            // again with the same id renames it, for example after a locale change.
            if (channel.name != channelName) {
                channel.name = channelName
                systemNotificationManager.createNotificationChannel(channel)
            }
        }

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
            builder.setWhen(entry.notification.trigger.date)
            builder.setAutoCancel(true)

            run {
                val intent = Intent(context, LaunchActivity::class.java)
                intent.setAction("android.intent.action.VIEW")
                intent.setData(entry.notification.content.reference.toUri(entry.miniAppId))
                // All content intents use request code 0. Different mini apps get separate
                // PendingIntents only through the data URI from the reference.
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

            // A single fixed id means each new notification replaces the one currently shown.
            notificationManager.notify(NOTIFICATION_ID, builder.build())
        }

        private sealed interface MediaDataSource {
            class FromUri(val uri: Uri) : MediaDataSource
            class FromResource(val id: Int) : MediaDataSource
        }

        private class CurrentSound(val miniAppId: String, val player: MediaPlayer)

        private fun playSound(miniAppId: String, sound: ScheduledEntry.Sound): Boolean {
            /**
             * Only one player exists at a time. Any sound already playing, from any mini app, is
             * stopped first.
             */
            stopSound(null)
            val context = ApplicationLoader.applicationContext
            val source = when (sound) {
                is ScheduledEntry.Sound.Default -> {
                    // Without a default notification ringtone nothing is played and false is
                    // returned, so no delete intent is set.
                    val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) ?: return false
                    MediaDataSource.FromUri(uri)
                }
                is ScheduledEntry.Sound.Silent -> return false
                is ScheduledEntry.Sound.Resource -> MediaDataSource.FromResource(sound.id)
            }
            val player = MediaPlayer()
            player.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
            /**
             * prepareAsync is used, so start happens in the prepared callback. A start failure
             * releases the player through stopSound.
             */
            player.setOnPreparedListener {
                try {
                    player.start()
                } catch (e: Exception) {
                    FileLog.e(e)
                    stopSound(miniAppId)
                    Unit
                }
            }
            player.setOnCompletionListener { stopSound(miniAppId) }
            try {
                when (source) {
                    is MediaDataSource.FromUri -> player.setDataSource(context, source.uri)
                    is MediaDataSource.FromResource -> {
                        // The file descriptor may be closed once setDataSource returns, so use
                        // closes it right away.
                        context.resources.openRawResourceFd(source.id).use {
                            player.setDataSource(it)
                        }
                    }
                }
                player.prepareAsync()
            } catch (e: Exception) {
                FileLog.e(e)
                runCatching { player.stop() }
                runCatching { player.release() }
                return false
            }
            if (!::wakeLock.isInitialized) {
                wakeLock = (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MiniApp:NotificationSound")
            }
            /**
             * The wake lock keeps the CPU up while the sound plays. The 60 second timeout bounds
             * it if no completion callback arrives.
             */
            wakeLock.acquire(60_000)
            currentSound = CurrentSound(miniAppId, player)
            return true
        }

        fun stopSound(miniAppId: String?) {
            val sound = currentSound ?: return
            // A null id stops whatever is playing. A given id stops the sound only if it belongs
            // to that mini app.
            if (miniAppId == null || miniAppId == sound.miniAppId) {
                wakeLock.release()
                currentSound = null
                runCatching { sound.player.stop() }
                runCatching { sound.player.release() }
            }
        }

        fun stopSound(intent: Intent) {
            val data = intent.data
            // Only delete intents built by show, with this scheme and the "notification"
            // authority, are acted on.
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

    private class ScheduledEntry(
        val miniAppId: String,
        val miniAppName: String,
        val notification: MiniApp.Entity.ScheduledNotification,
    ) {
        sealed class Sound {
            object Default : Sound()
            object Silent : Sound()
            class Resource(val id: Int) : Sound()
        }

        val sound: Sound
            get() =
                when (val key = notification.content.sound) {
                    "silent" -> Sound.Silent
                    else -> {
                        val id = soundResources[key] ?: 0
                        if (id != 0) Sound.Resource(id) else Sound.Default
                    }
                }

        @Volatile
        var registration = Registration.LOCAL_UNDEFINED

        enum class Registration {
            LOCAL_UNDEFINED,
            FLAGGED_TO_CANCEL,
            NOT_REGISTERED,
        }

        /**
         * The comparison is strict. With a trigger at 1_000_000 ms, now = 1_600_000 is not
         * expired, but 1_600_001 is (DURATION_EXPIRE = 600_000 ms).
         */
        fun isExpired(now: Long) = now - notification.trigger.date > DURATION_EXPIRE

        /**
         * For mini app "app1" and notification "n7" this gives "scheduled-app1-n7", which
         * isValidKey accepts.
         */
        val preferenceKey
            get() = PREFERENCE_KEY + "-" + miniAppId + "-" + notification.id

        val description
            get() = "trigger:date=" + notification.trigger.date

        fun encode(): JSONObject = JSONObject().also {
            it.put("miniAppId", miniAppId)
            it.put("miniAppName", miniAppName)
            it.put("notification", notification.encode())
        }

        companion object {
            private const val DURATION_EXPIRE = 10 * 60_000L

            private val soundResources =
                ApplicationLoader.applicationContext.run {
                    val keysArray = resources.obtainTypedArray(R.array.mini_app_sound_keys)
                    try {
                        val valuesArray = resources.obtainTypedArray(R.array.mini_app_sound_resources)
                        try {
                            val keys = Array(keysArray.length()) { keysArray.getString(it) }
                            val values = Array(valuesArray.length()) { valuesArray.getResourceId(it, 0) }
                            // The key and resource arrays are paired by index. If they are empty
                            // or differ in length, no custom sounds are used and every sound
                            // becomes Default.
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
             * Any parse failure is logged and returns null instead of throwing. The caller then
             * deletes the stored key.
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

    private class ScheduledEntries {
        private val entriesMap = HashMap<String, HashMap<String, ScheduledEntry>>()
        private fun getMutableEntries(id: String): HashMap<String, ScheduledEntry> = entriesMap.getOrPut(id) { HashMap() }
        /**
         * This is a lazy view over the live map, so every iteration sees the current entries. It
         * is only iterated by code already running through scheduledEntriesQueue.
         */
        val allEntries = entriesMap.asSequence().flatMap { it.value.values.asSequence() }

        /**
         * NonCancellable keeps a started read from stopping between the preference edits and the
         * map update.
         */
        suspend fun readPreferences() = withContext(NonCancellable) {
            val now = System.currentTimeMillis()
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
                        // Unreadable or expired entries are deleted from storage. Valid entries
                        // found while a permission is missing stay stored but are not loaded, so
                        // they are not scheduled until the next read.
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

        fun getAll(miniAppId: String) = entriesMap[miniAppId]?.values?.asSequence()?.map { it.notification } ?: emptySequence()

        /**
         * The entry is taken out of the map and marked NOT_REGISTERED before invalidate runs. Its
         * alarm has already fired, so it is neither rescheduled nor cancelled again. An alarm
         * whose ids are no longer in the map is ignored.
         */
        suspend fun processAlarm(data: AlarmHandler.AlarmData) =
            withContext(NonCancellable) {
                val entry = entriesMap[data.miniAppId]?.remove(data.notificationId) ?: return@withContext
                entry.registration = ScheduledEntry.Registration.NOT_REGISTERED
                withContext(Dispatchers.IO) {
                    editPreferences {
                        editor.remove(entry.preferenceKey)
                    }
                    // Alarms delivered more than DURATION_EXPIRE late are dropped silently. The
                    // entry is still removed from storage.
                    if (!entry.isExpired(System.currentTimeMillis())) {
                        Notifications.show(entry)
                    }
                }
                AlarmHandler.invalidate(allEntries)
            }

        sealed interface CancelNotifications {
            object All : CancelNotifications
            class Ids(val ids: Set<String>) : CancelNotifications
        }

        class SetNotifications(
            val miniAppName: String,
            val notifications: List<MiniApp.Entity.ScheduledNotification>,
        )

        suspend fun update(
            miniAppId: String,
            cancel: CancelNotifications?,
            set: SetNotifications?,
        ) = withContext(NonCancellable) {
            /**
             * Cancellations are applied before new notifications are added. Cancelling all and
             * setting in one call therefore leaves exactly the new set.
             */
            val entries = getMutableEntries(miniAppId)
            val removed = mutableListOf<ScheduledEntry>()
            when (cancel) {
                is CancelNotifications.All -> {
                    removed.addAll(entries.values)
                    entries.clear()
                }
                is CancelNotifications.Ids -> {
                    for (id in cancel.ids) {
                        val entry = entries.remove(id)
                        if (entry != null) {
                            removed.add(entry)
                        }
                    }
                }
                null -> {}
            }
            val added = if (set != null) {
                set.notifications.map { ScheduledEntry(miniAppId, set.miniAppName, it) }
            } else {
                emptyList()
            }
            for (entry in added) {
                // A new notification with an id that is already scheduled replaces the old entry.
                // The old one goes into removed so its alarm is cancelled. Both share one
                // preference key, and the remove loop runs before the put loop, so the later
                // putString wins in the shared editor.
                val previous = entries.put(entry.notification.id, entry)
                if (previous != null) {
                    removed.add(previous)
                }
            }
            /**
             * If nothing changed, no storage write and no alarm rescheduling happens.
             */
            if (removed.isEmpty() && added.isEmpty()) {
                return@withContext
            }
            withContext(Dispatchers.IO) {
                // Removed and replaced alarms are cancelled before invalidate re-registers the
                // earliest remaining ones.
                for (entry in removed) {
                    AlarmHandler.unregister(entry)
                }
                editPreferences {
                    for (entry in removed) {
                        editor.remove(entry.preferenceKey)
                    }
                    for (entry in added) {
                        editor.putString(entry.preferenceKey, entry.encode().toString())
                    }
                }
            }
            AlarmHandler.invalidate(allEntries)
        }
    }

    private object AlarmHandler {
        private const val DATA_AUTHORITY = "alarm"
        private const val DATA_QUERY_MINI_APP_ID = "mini-app-id"
        private const val DATA_QUERY_NOTIFICATION_ID = "notification-id"

        /**
         * Only this many alarms are set at a time. Each processed alarm calls invalidate, which
         * moves the next earliest entries into the freed slots.
         */
        private const val MAX_SCHEDULE_COUNT = 10

        private val EXTRA_DESCRIPTION = "${AppInfo.applicationId}.extra.DESCRIPTION"

        private val alarmManager: AlarmManager = ApplicationLoader.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        fun isPermissionGranted(): Boolean {
            // Before S exact alarms need no permission.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) alarmManager.canScheduleExactAlarms() else true
        }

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

        /**
         * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so it looks one up
         * without creating it.
         */
        private fun getPendingIntent(intent: Intent): PendingIntent? {
            val context = ApplicationLoader.applicationContext
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE)
        }

        /**
         * Extras are not part of a PendingIntent's identity. FLAG_UPDATE_CURRENT rewrites the
         * description on an existing alarm intent. Since the request code is always 0, alarms are
         * told apart only by the data URI built in createIntent.
         */
        private fun updatePendingIntent(intent: Intent, entry: ScheduledEntry): PendingIntent {
            val context = ApplicationLoader.applicationContext
            intent.putExtra(EXTRA_DESCRIPTION, entry.description)
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        class AlarmData(val miniAppId: String, val notificationId: String, val description: String?)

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
                    // Without the exact-alarm permission every entry's alarm is cancelled. The
                    // entries stay in memory and storage.
                    for (entry in entries) {
                        unregister(entry)
                    }
                }
            }

        private fun register(entry: ScheduledEntry) {
            val time = entry.notification.trigger.date
            val intent = updatePendingIntent(createIntent(entry.miniAppId, entry.notification.id), entry)
            // LOCAL_UNDEFINED means an alarm may exist, so a later unregister will look it up and
            // cancel it. This also holds when setExact throws below.
            entry.registration = ScheduledEntry.Registration.LOCAL_UNDEFINED
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From M on, setExactAndAllowWhileIdle lets the alarm fire while the device is
                    // idle in Doze.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, intent)
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, intent)
                }
            } catch (e: Exception) {
                FileLog.e(e)
            }
        }

        fun unregister(entry: ScheduledEntry) {
            // NOT_REGISTERED entries are skipped. FLAGGED_TO_CANCEL is handled the same way as
            // LOCAL_UNDEFINED.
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
                intent.cancel()
            }
        }

        fun processReceived(intent: Intent): AlarmData? {
            // The fired PendingIntent is cancelled, so a later unregister lookup for the same ids
            // finds nothing.
            val pi = getPendingIntent(intent)
            pi?.cancel()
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

    private class ConfigureMethod1(miniApp: MiniApp, private val handler: PermissionHandler?) : MiniApp.Method.Asynchronous {
        val enumItemsName = "hubManageNotifications"

        override val js = fixJs(enumItemsName, miniApp, """
            function canSchedule(key) {
                const value = ${'$'}p["$enumItemsName"];
                return value && key in value;
            }
            function checkReference(key) {
                if (typeof key !== "string") {
                    throw new TypeError("invalid reference: '${'$'}{key}'");
                }
                if (!canSchedule(key)) {
                    throw new TypeError("unknown reference: '${'$'}{key}'");
                }
            }
            function checkNotificationContent(content) {
                if (content == null || typeof content !== "object") {
                    throw new TypeError("invalid content: '${'$'}{content}'");
                }
                if (!content.title || typeof content.title !== "string") {
                    throw new TypeError("attribute 'title' must be a non-null string");
                }
                if (!content.body || typeof content.title !== "string") {
                    throw new TypeError("attribute 'body' must be a non-null string");
                }
                if (content.reference) {
                    checkReference(content.reference);
                }
                if (content.sound && content.sound !== "soundDefault" && content.sound !== "soundSilent" && !canSchedule(content.sound)) {
                    throw new TypeError("unrecognized notification sound: '${'$'}{content.sound}'");
                }
            }
            function checkNotification(notification) {
                if (notification == null || typeof notification !== "object") {
                    throw new TypeError("invalid notification: '${'$'}{notification}'");
                }
                if (!notification.id) {
                    throw new TypeError("attribute 'id' must be a non-null string");
                }
                if (!notification.content) {
                    throw new TypeError("attribute 'content' must be a non-null object");
                }
                checkNotificationContent(notification.content);
            }
            Telegram.MiniApp.$enumItemsName = function(params) {
                if (params == null || typeof params !== "object") {
                    throw new TypeError("expected a params object, got: '${'$'}{params}'");
                }
                if (params.set) {
                    if (typeof params.set !== "object") {
                        throw new TypeError("attribute 'set' must be an object");
                    }
                    if (!params.set.notifications || !(Symbol.iterator in params.set.notifications)) {
                        throw new TypeError("attribute 'set.notifications' must be iterable");
                    }
                    for (const item of params.set.notifications) {
                        checkNotification(item);
                    }
                }
                if (params.cancel) {
                    if (typeof params.cancel !== "object" || Object.keys(params.cancel).length !== 1) {
                        throw new TypeError("attribute 'cancel' must be an object with exactly one attribute 'all' or 'ids'");
                    }
                    if (params.cancel.ids) {
                        if (typeof params.cancel.ids !== "object" || !(Symbol.iterator in params.cancel.ids)) {
                            throw new TypeError("attribute 'cancel.ids' must be iterable");
                        }
                        for (const item of params.cancel.ids) {
                            if (!item || typeof item !== "string") {
                                throw new TypeError("item of 'cancel.ids' must be a non-null string");
                            }
                        }
                    } else if ("all" in params.cancel) {
                        if (!params.cancel.all) {
                            throw new TypeError("attribute 'cancel.all' must be true if specified");
                        }
                    } else {
                        throw new TypeError("attribute 'cancel' must contain one of 'all' or 'ids'");
                    }
                }
                if (params.registerDynamicReferences) {
                    if (typeof params.registerDynamicReferences !== "object") {
                        throw new TypeError("attribute 'registerDynamicReferences' must be an object");
                    }
                    const properties = Object.getOwnPropertyNames(params.registerDynamicReferences);
                    if (properties.length === 0) {
                        throw new TypeError("attribute 'registerDynamicReferences' cannot be empty");
                    }
                    const regex = /^[^:]{2,}:.+$/;
                    for (const key in params.registerDynamicReferences) {
                        if (!regex.test(key)) {
                            throw new TypeError("invalid reference: '${'$'}{key}'");
                        }
                        const value = params.registerDynamicReferences[key];
                        if (value == null || typeof value !== "object") {
                            throw new TypeError("invalid dynamic reference definition: '${'$'}{value}'");
                        }
                        if (!value.sounds) {
                            continue;
                        }
                        if (typeof value.sounds !== "object" || !(Symbol.iterator in value.sounds)) {
                            throw new TypeError("attribute 'sounds' must be iterable in dynamic reference definition");
                        }
                        for (const item of value.sounds) {
                            if (!item || typeof item !== "object" || typeof item.name !== "string" || !item.name || typeof item.resource !== "string" || !item.resource) {
                                throw new TypeError("item of 'sounds' must be an object with string attributes 'name' and 'resource'");
                            }
                        }
                    }
                }
                return MiniAppHost.$enumItemsName(params);
            }
        """.trimIndent())

        override suspend fun use(miniApp: MiniApp, params: JSONObject, call: MiniApp.Call, callback: MiniApp.Async.Callback) {
            // Permissions are checked, and requested non-interactively if missing, before params
            // are read. A refusal fails the call with code 1000.
            checkPermissionCall(handler ?: throw MiniApp.CallException(MiniApp.Call.STATUS_CODE_INTERNAL_ERROR, "Handler not implemented"))

            val set = if (params.has("set")) {
                val set = params.getJSONObject("set")
                val notifications = set.getJSONArray("notifications")
                ScheduledEntries.SetNotifications(
                    miniAppName = miniApp.name,
                    notifications = run {
                        Array(notifications.length()) {
                            MiniApp.Entity.ScheduledNotification.extract(notifications.getJSONObject(it))
                        }.run {
                            // postDropDuplicates defaults to true, and then a later notification
                            // with the same id overwrites an earlier one. For ids [a, b, a], two
                            // notifications remain and the second "a" wins, in HashMap order. With
                            // false, any repeated id fails the call as malformed.
                            if (set.optBoolean("postDropDuplicates", true)) {
                                HashMap<String, MiniApp.Entity.ScheduledNotification>().apply {
                                    for (notification in this@run) {
                                        put(notification.id, notification)
                                    }
                                }.values.toList()
                            } else {
                                apply {
                                    HashSet<String>().apply {
                                        for (notification in this@run) {
                                            if (!add(notification.id)) {
                                                throw MiniApp.CallException(MiniApp.Call.STATUS_CODE_MALFORMED_REQUEST, "Duplicate notification id: '${notification.id}'")
                                            }
                                        }
                                    }
                                }.toList()
                            }
                        }
                    },
                )
            } else {
                null
            }
            val cancel = if (params.has("cancel")) {
                val cancel = params.getJSONObject("cancel")
                // Unless cancel.all is true, an "ids" array is required, and getJSONArray throws
                // when it is missing.
                if (cancel.optBoolean("all")) {
                    ScheduledEntries.CancelNotifications.All
                } else {
                    val ids = cancel.getJSONArray("ids")
                    ScheduledEntries.CancelNotifications.Ids(
                        buildSet {
                            repeat(ids.length()) {
                                add(ids.getString(it))
                            }
                        },
                    )
                }
            } else {
                null
            }
            // The only ScheduledEntries instance lives inside scheduledEntriesQueue, so every read
            // and change of it goes through the queue.
            scheduledEntriesQueue { update(miniApp.entity.id, cancel, set) }

            if (!params.has("registerDynamicReferences")) {
                return
            }

            miniApp.references.withAddLock {
                val dynamicReferences = params.getJSONObject("registerDynamicReferences")
                for (key in dynamicReferences.keys()) {
                    val info = dynamicReferences.getJSONObject(key)
                    // force = true lets a registered dynamic reference overwrite an existing one
                    // with the same key.
                    references.addLocked(
                        MiniApp.Reference(reference = key, name = info.optString("name", null as String?)),
                        force = true,
                    )
                }
                references.commitLocked()
                dynamicReferences
            }
        }
    }

    private class ConfigureMethod2(private val handler: PermissionHandler?) : MiniApp.Method.Asynchronous {
        override val js = """Telegram.MiniApp.hubRequestManageNotificationsAccess = function() {
            return window.MiniAppHost.hubRequestManageNotificationsAccess();
        }"""

        override suspend fun use(miniApp: MiniApp, params: JSONObject, call: MiniApp.Call, callback: MiniApp.Async.Callback) = try {
            // A missing handler throws here and is reported as the same 1000 failure as a refused
            // request.
            handler!!.requestNotification(false)
        } catch (_: Exception) {
            throw MiniApp.CallException(1000, "Permission request failed.")
        }
    }

    private class ConfigureMethod3(miniApp: MiniApp, private val handler: PermissionHandler?) : MiniApp.Method.Asynchronous {
        val enumItemClearName = "hubClearNotifications"

        override val js =
            fixJs(
                enumItemClearName,
                miniApp,
                "Telegram.MiniApp.$enumItemClearName = function() { return MiniAppHost.$enumItemClearName(); }",
            )

        override suspend fun use(miniApp: MiniApp, params: JSONObject, call: MiniApp.Call, callback: MiniApp.Async.Callback) {
            handler ?: throw MiniApp.CallException(MiniApp.Call.STATUS_CODE_INTERNAL_ERROR, "Handler not implemented")
            return when (call.method) {
                enumItemClearName -> {
                    scheduledEntriesQueue {
                        update(
                            miniApp.entity.id,
                            cancel = ScheduledEntries.CancelNotifications.All,
                            set = null,
                        )
                    }
                }
                else -> throw MiniApp.CallException(MiniApp.Call.STATUS_CODE_INTERNAL_ERROR, "Method handler mismatch!")
            }
        }
    }

    private class ConfigureMethod4(miniApp: MiniApp, private val handler: PermissionHandler?) : MiniApp.Method.Asynchronous {
        val enumItemAlarmAccessName = "hubRequestManageAlarmsAccess"

        override val js =
            fixJs(
                enumItemAlarmAccessName,
                miniApp,
                "Telegram.MiniApp.$enumItemAlarmAccessName = function() { return MiniAppHost.$enumItemAlarmAccessName(); }",
            )

        override suspend fun use(miniApp: MiniApp, params: JSONObject, call: MiniApp.Call, callback: MiniApp.Async.Callback) {
            handler ?: throw MiniApp.CallException(MiniApp.Call.STATUS_CODE_INTERNAL_ERROR, "Handler not implemented")

            try {
                handler.requestScheduleExactAlarm(false)
            } catch (_: Exception) {
                throw MiniApp.CallException(1000, "Failed to fulfill alarm permission request")
            }
        }
    }

    private const val PREFERENCE_KEY = "scheduled"

    private val scheduledEntriesQueue = AsyncQueue(ScheduledEntries())

    private val preferences = ApplicationLoader.applicationContext.getSharedPreferences("hub-notifications", 0)

    private class EditorInitializer : Function0<SharedPreferences.Editor> {
        override fun invoke() = preferences.edit()
    }

    // The editor is only created on first use and applied afterwards
    private inline fun <T> editPreferences(function: PreferencesEditor.() -> T): T {
        val lazyEditor = lazy(EditorInitializer())
        try {
            return PreferencesEditor(lazyEditor).function()
        } finally {
            // The editor is applied only if the block used it, and also when the block threw.
            // Edits made before the exception are kept.
            lazyEditor.getInitializedValue()?.apply()
        }
    }

    fun configure(miniApp: MiniApp, handler: PermissionHandler?) {
        miniApp.methods += ConfigureMethod1(miniApp, handler)
        miniApp.methods += ConfigureMethod2(handler)
        miniApp.methods += ConfigureMethod3(miniApp, handler)
        miniApp.methods += ConfigureMethod4(miniApp, handler)
    }

    init {
        // On first use of this object, stored entries are loaded and their alarms rescheduled
        // through the queue.
        GlobalMainScope.launch {
            scheduledEntriesQueue { readPreferences() }
        }
    }

    private suspend fun checkPermissionCall(handler: PermissionHandler) {
        // Notification access is requested first. Exact alarms are requested only once
        // notifications are granted.
        if (!Permission.checkAll(handler, true, false)) {
            throw MiniApp.CallException(1000, "Permission denied")
        }
    }

    fun cancelAllScheduled(description: MiniApp.Description) {
        GlobalMainScope.launch {
            scheduledEntriesQueue {
                update(description.id, ScheduledEntries.CancelNotifications.All, null)
            }
        }
    }

    fun onAlarmReceived(intent: Intent) {
        GlobalMainScope.launch {
            // Alarm intents that don't carry this scheme, authority and both ids are ignored.
            val data = AlarmHandler.processReceived(intent) ?: return@launch
            scheduledEntriesQueue { processAlarm(data) }
        }
    }

    fun init() {
    }

    fun onMiniAppIntent(miniAppId: String) {
        Notifications.stopSound(miniAppId)
    }

    fun onMiniAppDeleteIntent(intent: Intent) {
        Notifications.stopSound(intent)
    }
}
