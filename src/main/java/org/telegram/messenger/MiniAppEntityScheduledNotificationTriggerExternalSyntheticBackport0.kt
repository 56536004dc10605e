package org.telegram.messenger

/**
 * Declares no members, so subclasses inherit no state or behaviour from it.
 */
abstract class MiniAppEntityScheduledNotificationTriggerExternalSyntheticBackport0 {
}
