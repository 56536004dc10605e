package org.telegram.messenger

import org.telegram.messenger.MiniAppNotifications.AlarmHandler
import org.telegram.messenger.MiniAppNotifications.ScheduledEntry
import org.telegram.messenger.MiniAppNotifications.ScheduledEntry.Registration

private class AlarmInvalidation(private val entries: Sequence<ScheduledEntry>) {
    operator fun invoke() {
        val scheduled = HashSet<ScheduledEntry>()

        // The sequence is lazy, so this filter rechecks `scheduled` on every pass. Each repeat
        // therefore picks the next earliest entry that has no alarm yet.
        val remaining = entries.filter { it !in scheduled }

        // register alarms for up to 10 of the earliest notifications
        repeat(10) {
            // With fewer than ten entries, the extra passes find nothing and register nothing.
            val next = remaining.minByOrNull { it.notification.trigger.date } ?: return@repeat
            scheduled += next
            AlarmHandler.register(next)
        }

        entries.forEach {
            when (it.registration) {
                Registration.FLAGGED_TO_CANCEL -> AlarmHandler.unregister(it)
                Registration.NOT_REGISTERED, Registration.LOCAL_UNDEFINED -> {}
            }
        }
    }
}
