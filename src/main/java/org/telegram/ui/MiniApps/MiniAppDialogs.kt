/*
 * Asks the user for camera, microphone, location, notification and exact-alarm permissions on
 * behalf of mini apps, suspending until the system or the user answers. Each kind of request is
 * wrapped in a CooldownRequest, which runs its block through a companion-level queue inside this
 * object's scope and then turns away unforced repeats for ten seconds. A block first asks the
 * system; if that is refused it shows an alert offering Settings and waits for the activity to
 * resume. Answers arrive through SuspendEvents fed by the host: notificationObserver for
 * permission results, onResume and onTransitionEnd. onCreate must run first, so that the observer
 * is registered and the scope is fresh; onDestroy cancels pending work.
 */
package org.telegram.ui.MiniApps

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import java.util.EnumSet
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.suspendCancellableCoroutine
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.FileLog
import org.telegram.messenger.LocaleController
import org.telegram.messenger.MiniApp
import org.telegram.messenger.MiniAppNotifications
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.R
import org.telegram.messenger.WebClient
import org.telegram.messenger.utils.AsyncQueue
import org.telegram.messenger.utils.SuspendEvent
import org.telegram.ui.ActionBar.AlertDialog
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.Theme

class MiniAppDialogs(private val fragment: BaseFragment) :
    MiniApp.PermissionHandler,
    MiniAppNotifications.PermissionHandler
{

    companion object {
        /**
         * Shared by every MiniAppDialogs instance, so requests from different fragments go through
         * this same queue.
         */
        private val permissionQueue = AsyncQueue(Unit)
    }

    // Request coroutines run here rather than in the caller's scope, so they are tied to this
    // object's lifecycle instead of the caller's.
    private var scope = MainScope()

    // Fed by notificationObserver with true only when every permission in the result was granted.
    private val onPermissionResultEvent = SuspendEvent<Boolean>()
    private val onTransitionEndEvent = SuspendEvent<Unit>()
    private val onResumeEvent = SuspendEvent<Unit>()

    // Returns true without prompting if the permission is already granted. Otherwise it returns
    // the state after the prompt, or null through discard.
    private val cameraCheckRequest = CooldownRequest {
        checkRequestPermission(
            R.string.PermissionNoCameraWithHint,
            R.raw.permission_request_camera,
            Manifest.permission.CAMERA
        )
    }
    private val microphoneCheckRequest = CooldownRequest {
        checkRequestPermission(
            R.string.PermissionNoAudioWithHint,
            R.raw.permission_request_microphone,
            Manifest.permission.RECORD_AUDIO
        )
    }
    // Location counts as granted only when both coarse and fine are granted, because
    // checkPermission requires all of them.
    private val locationCheckRequest = CooldownRequest {
        checkRequestPermission(
            R.string.PermissionNoLocationNavigation,
            R.raw.permission_request_location,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }
    // These blocks return Unit, so their value is ignored; only the permission state they leave
    // behind matters.
    private val notificationRequest = CooldownRequest {
        requestPermission(
            R.string.NotificationsPermissionAlertSubtitle,
            R.raw.permission_request_apk,
            Manifest.permission.POST_NOTIFICATIONS
        )
    }
    private val scheduleExactAlarmRequest = CooldownRequest {
        showPermissionAlert(R.string.PermissionScheduleExactAlarm, R.raw.permission_request_apk)
        // ^^^ unlike other permissions, it opens the Settings app immediately!
        awaitSettings(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
    }

    // Permissions are handled in enum order, not request order. The first null result stops the
    // loop and returns what was granted so far. For example, if CAMERA and LOCATION are requested
    // and the camera alert gets "not now", the result is an empty set and location is never asked.
    override suspend fun checkRequest(requested: Set<WebClient.Permission>): Set<WebClient.Permission> {
        val granted = EnumSet.noneOf(WebClient.Permission::class.java)
        for (permission in WebClient.Permission.entries) {
            if (permission !in requested) continue

            // force is true here, so the cooldown never suppresses these checks.
            val result = when (permission) {
                WebClient.Permission.CAMERA -> cameraCheckRequest
                WebClient.Permission.MICROPHONE -> microphoneCheckRequest
                WebClient.Permission.LOCATION -> locationCheckRequest
            }(scope, true) as Boolean? ?: return granted
            // ^^^ got canceled or discarded

            if (result) {
                granted.add(permission)
            }
        }
        return granted
    }

    // Throws DiscardException when the fragment has no activity, which runWithDiscard turns into
    // null.
    private fun Request.getActivity() = fragment.parentActivity ?: discard()

    override suspend fun requestNotification(force: Boolean) { notificationRequest(scope, force) }
    override suspend fun requestScheduleExactAlarm(force: Boolean) { scheduleExactAlarmRequest(scope, force) }

    // Below API 23 permissions are granted at install time, so this reports them as granted.
    private fun Request.checkPermission(vararg permissions: String) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissions.all { getActivity().checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        } else true

    private suspend fun Request.checkRequestPermission(
        messageRes: Int, animationRes: Int, vararg permissions: String
    ): Boolean {
        if (checkPermission(*permissions)) return true
        requestPermission(messageRes, animationRes, *permissions)
        // Checks again instead of trusting the event value, since the user may have granted the
        // permission in Settings.
        return checkPermission(*permissions)
    }

    private suspend fun Request.requestPermission(
        messageRes: Int, animationRes: Int, vararg permissions: String
    ) {
        // If the system dialog grants everything, the request ends here. Otherwise the alert is
        // shown, then Settings is opened and the call returns when the activity resumes.
        if (awaitRequestPermission(*permissions)) return
        showPermissionAlert(messageRes, animationRes)
        awaitSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    }

    // The request code 384 must match the one notificationObserver filters on.
    private suspend fun Request.awaitRequestPermission(vararg permissions: String) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        awaitCatching(onPermissionResultEvent) {
            getActivity().requestPermissions(permissions, 384)
        }
    } else true

    private suspend fun Request.awaitSettings(action: String) {
        awaitCatching(onResumeEvent) {
            with(Intent(action)) {
                // The package URI opens the settings page of this app.
                data = Uri.parse("package:${getActivity().packageName}")
                getActivity().startActivity(this)
            }
        }
    }

    private suspend fun Request.showPermissionAlert(message: Int, animation: Int) {
        val messageText = AndroidUtilities.replaceTags(LocaleController.getString(message))
        val buttonText = LocaleController.getString(R.string.PermissionOpenSettings)
        val notNowText = LocaleController.getString(R.string.ContactsPermissionAlertNotNow)
        // The default false covers dismissal and dialogs that cannot be shown, so anything other
        // than the positive button ends in discard.
        val result = showDialog(false) {
            AlertDialog.Builder(getActivity())
                .setTopAnimation(animation, 72, false, Theme.getColor(Theme.key_dialogTopBackground))
                .setMessage(messageText)
                .setPositiveButton(buttonText) { _, _ -> it.onResult(true) }
                .setNegativeButton(notNowText, null)
                .create()
        }
        if (!result) discard()
    }

    // Returns defaultResult at once when there is no parentLayout, and waits for a running
    // fragment transition before showing anything.
    private suspend fun <R : Any?> showDialog(defaultResult: R, builder: (DialogCallback<R>) -> Dialog): R {
        val parentLayout = fragment.parentLayout ?: return defaultResult
        if (parentLayout.isTransitionAnimationInProgress) {
            onTransitionEndEvent.await()
        }
        return suspendCancellableCoroutine { continuation ->
            var finished = false
            val callback = object : DialogCallback<R> {
                override fun onResult(result: R) {
                    if (finished) return
                    finished = true
                    continuation.resume(result)
                }
            }
            val dialog = fragment.showDialog(builder(callback)) { callback.onResult(defaultResult) }
            if (dialog == null) {
                callback.onResult(defaultResult)
            } else {
                // Sets finished before dismissing, so the callback fired by the dismiss cannot
                // resume a cancelled continuation.
                continuation.invokeOnCancellation {
                    finished = true
                    runCatching { dialog.dismiss() }
                }
            }
        }
    }

    private class CooldownRequest(val block: suspend Request.() -> Any?) : Request {
        /**
         * -1 means the block has never run; otherwise this holds an elapsedRealtime deadline in
         * milliseconds.
         */
        private var disallowedUntil = -1L

        suspend operator fun invoke(scope: CoroutineScope, force: Boolean): Any? {
            if (!force) {
                val disallowedUntil = disallowedUntil
                // Inside the window, unforced calls return null, which callers treat as discarded.
                // For example, a run that ends at 50000 ms sets 60000; an unforced call at 55000
                // gets null, while one at 60001 runs.
                if (disallowedUntil >= 0 && SystemClock.elapsedRealtime() <= disallowedUntil) return null
            }
            return permissionQueue {
                // The async below runs in the instance scope, so the caller's cancellation would
                // not reach it. The observer passes that cancellation on to the async job.
                val job = coroutineContext[Job]
                scope.async {
                    val selfJob = coroutineContext[Job]
                    val observer = job?.invokeOnCompletion {
                        if (it is CancellationException && selfJob != null) {
                            selfJob.cancel(it)
                        }
                    }
                    try {
                        runWithDiscard(block)
                    } finally {
                        observer?.dispose()
                        // Set in finally, so the cooldown also starts after cancelled, discarded
                        // or failed runs.
                        disallowedUntil = SystemClock.elapsedRealtime() + 10 * 1000
                    }
                }.await()
            }
        }
    }

    private interface DialogCallback<in R : Any?> {
        fun onResult(result: R)
    }

    private interface Request {
        class DiscardException : Exception()

        fun discard(): Nothing {
            throw DiscardException()
        }

        /**
         * Only discards become null; every other exception propagates.
         */
        suspend fun runWithDiscard(block: suspend Request.() -> Any?): Any? {
            return try {
                block()
            } catch (_: DiscardException) {
                null
            }
        }

        /**
         * Cancellation and discard pass straight through. Any other failure from the block or the
         * wait, such as startActivity finding no handler for the intent, is logged and turned into
         * a discard.
         */
        suspend fun <T : Any?> awaitCatching(event: SuspendEvent<T>, block: () -> Unit): T {
            return try {
                event.await(block)
            } catch (e: CancellationException) {
                throw e
            } catch (e: DiscardException) {
                throw e
            } catch (e: Exception) {
                FileLog.e(e)
                discard()
            }
        }
    }

    private val notificationObserver = NotificationCenter.NotificationCenterDelegate { id, _, args ->
        if (id == NotificationCenter.onRequestPermissionResultReceived) {
            // args[0] holds the request code and args[2] the grant results; a missing or empty
            // array counts as denied.
            val req = args[0] as Int
            if (req == 384) {
                val permissions = args[2] as? IntArray
                val response =
                    if (permissions == null || permissions.isEmpty())
                        false else permissions.all { it == PackageManager.PERMISSION_GRANTED }
                onPermissionResultEvent.send(response)
            }
        }
    }

    fun onCreate() {
        NotificationCenter.getGlobalInstance().addObserver(notificationObserver, NotificationCenter.onRequestPermissionResultReceived)
        // Cancels the previous scope before replacing it, so jobs from an earlier lifecycle do not
        // keep running.
        scope.cancel()
        scope = MainScope()
    }

    fun onDestroy() {
        NotificationCenter.getGlobalInstance().removeObserver(notificationObserver, NotificationCenter.onRequestPermissionResultReceived)
        // Cancelling the scope cancels pending async requests, so their awaiting callers get a
        // CancellationException.
        scope.cancel()
    }

    fun onTransitionEnd() {
        // Releases showDialog when it is waiting for a transition to end.
        onTransitionEndEvent.send(Unit)
    }

    fun onResume() {
        // Releases awaitSettings once the user comes back from Settings.
        onResumeEvent.send(Unit)
    }

}
