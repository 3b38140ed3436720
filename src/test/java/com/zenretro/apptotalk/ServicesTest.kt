/*
 * Checks the parts that react to WhatsApp: the voice-note folder observer, the notification
 * listener and the accessibility service. Before each test the phone has one note recorded as
 * played, the app active, and no voice-message time stored. The observer's FileObserver fields are
 * reached by reflection and given ATTRIB events by hand. Notifications are built here and passed
 * to the listener, to WhatsAppUtils.proceedNotification, or inside an accessibility event; a
 * changed stored time shows that one counted.
 */
package com.zenretro.apptotalk

import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.FileObserver
import android.os.Process
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.text.SpannableString
import android.view.accessibility.AccessibilityEvent
import com.zenretro.apptotalk.data.PrefsManager
import com.zenretro.apptotalk.service.MyAccService
import com.zenretro.apptotalk.service.MyNotificationListenerService
import com.zenretro.apptotalk.service.VoiceObserverService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ServicesTest {

    /**
     * This note is already recorded as played, and tests compare the stored path against it.
     */
    private lateinit var previous: File

    @Before
    fun phoneWithAPlayedVoiceNote() {
        android10()
        previous = voiceNote("202650", "PTT-20261217-WA0001.opus")
        PrefsManager.setLastVoiceNotePath(previous.absolutePath)
        PrefsManager.setActive(true)
        // 0 means no voice-message notification has been seen; tests look for a change from it.
        PrefsManager.setLastVoiceNoteNotificationTime(0)
    }

    /** The app's service that Android would bind for this action, guarded by the system's permission. */
    private inline fun <reified T : Service> declaredService(action: String, permission: String): Class<out T> {
        // Finds the one service this package declares for the action; single fails if there are
        // none or several.
        val info = app.packageManager.queryIntentServices(Intent(action).setPackage(app.packageName), 0).single().serviceInfo
        assertEquals(permission, info.permission)
        // The class comes from the manifest entry, so the test builds what Android would bind.
        return Class.forName(info.name).asSubclass(T::class.java)
    }

    private fun observerService() = Robolectric.buildService(VoiceObserverService::class.java).create().get()

    /** The host delivers no ATTRIB event, so it is handed to the observer as Android would. */
    private fun attrib(service: VoiceObserverService, observer: String, name: String) {
        // Calls onEvent on the service's private observer directly, then runs the work it posts to
        // the main looper.
        ReflectionHelpers.getField<FileObserver>(service, observer).onEvent(FileObserver.ATTRIB, name)
        idleMainLooper()
    }

    /**
     * Reads the one directory that weeklyVoicesObserver's shadow is watching; single fails on none
     * or several.
     */
    private fun watchedDir(service: VoiceObserverService) = File(ReflectionHelpers.getField<Map<String, Any>>(
        Shadow.extract(ReflectionHelpers.getField(service, "weeklyVoicesObserver")), "watchedDirectories").keys.single())

    @Test
    fun observerServicePlaysANewVoiceNoteInTheForeground() {
        val service = observerService()
        // Creating the service puts it in the foreground with a notification titled AppToTalk.
        assertEquals("AppToTalk", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        val incoming = voiceNote("202650", "PTT-20261217-WA0002.opus")
        // A new file name in the week's folder is played and its path recorded.
        attrib(service, "weeklyVoicesObserver", incoming.name)
        assertEquals(incoming.absolutePath, PrefsManager.getLastVoiceNotePath())
        assertEquals("Playing voice note...", latestToast())
    }

    @Test
    fun observerPlaysNothingWhenInactiveOrAlreadyPlayed() {
        val service = observerService()
        // The note already played gets no toast at all.
        attrib(service, "weeklyVoicesObserver", previous.name)
        assertEquals(0, ShadowToast.shownToastCount())

        // While the app is inactive, a new note is neither played nor recorded.
        PrefsManager.setActive(false)
        val incoming = voiceNote("202650", "PTT-20261217-WA0002.opus")
        attrib(service, "weeklyVoicesObserver", incoming.name)
        assertEquals(previous.absolutePath, PrefsManager.getLastVoiceNotePath())
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun newSubfolderPlaysItsNewestNoteAndMovesTheWatch() {
        val service = observerService()
        // The weekly watch starts on the folder of the newest note.
        assertEquals(previous.parentFile, watchedDir(service))
        val incoming = voiceNote("202651", "PTT-20261221-WA0001.opus")
        // The all-voices observer reports a new weekly folder. Its newest note must play, and the
        // weekly watch moves there.
        attrib(service, "allVoicesObserver", "202651")
        assertEquals(incoming.absolutePath, PrefsManager.getLastVoiceNotePath())
        assertEquals(incoming.parentFile, watchedDir(service))
    }

    /** A notification as a listener receives it: its texts are Strings, or SpannableStrings when styled. */
    private fun whatsAppNotification(text: CharSequence? = null, lines: Array<CharSequence>? = null, title: CharSequence = "Alice") =
        Notification.Builder(app, "chats")
            .setContentIntent(PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE))
            .build().apply {
                // The extras are set after build, so the code sees exactly these values. A null
                // text still puts the key.
                extras.putCharSequence(Notification.EXTRA_TITLE, title)
                extras.putCharSequence(Notification.EXTRA_TEXT, text)
                // Lines are added only when given; otherwise the bundle has no EXTRA_TEXT_LINES
                // key.
                if (lines != null) extras.putCharSequenceArray(Notification.EXTRA_TEXT_LINES, lines)
            }

    private fun recorded(notification: Notification): Boolean {
        // Resetting first stops a time left by an earlier call from making this one look recorded.
        PrefsManager.setLastVoiceNoteNotificationTime(0)
        WhatsAppUtils.proceedNotification(notification)
        return PrefsManager.getLastVoiceNoteNotificationTime() != 0L
    }

    @Test
    fun notificationListenerRecordsTheTimeOfAWhatsAppVoiceMessage() {
        val service = Robolectric.buildService(declaredService<MyNotificationListenerService>(
            NotificationListenerService.SERVICE_INTERFACE, "android.permission.BIND_NOTIFICATION_LISTENER_SERVICE")).create().get()
        val voice = whatsAppNotification("\ud83c\udfa4 Voice message (0:05)")
        // The same notification from another package records nothing.
        service.onNotificationPosted(StatusBarNotification("org.telegram", "org.telegram", 1, null, 0, 0, voice, Process.myUserHandle(), null, 0))
        assertEquals(0L, PrefsManager.getLastVoiceNoteNotificationTime())
        // Taken before posting, so a time stored while posting is at least this.
        val before = System.currentTimeMillis()
        service.onNotificationPosted(StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 0, 0, voice, Process.myUserHandle(), null, 0))
        assertTrue(PrefsManager.getLastVoiceNoteNotificationTime() >= before)
    }

    @Test
    fun onlyTheLatestLineCountsAsAVoiceMessage() {
        // A WhatsApp status text does not count. With lines, only the last one is judged, so the
        // order decides. A sender prefix or styled text still counts, plain text without the
        // prefix does not, and a bare notification with text only counts.
        assertFalse(recorded(whatsAppNotification("Checking for new messages", title = "WhatsApp")))
        assertTrue(recorded(whatsAppNotification(lines = arrayOf("Hi", "\ud83c\udfa4 Voice message (0:05)"))))
        assertFalse(recorded(whatsAppNotification(lines = arrayOf("\ud83c\udfa4 Voice message (0:05)", "Hi"))))
        assertTrue(recorded(whatsAppNotification(SpannableString("Bob: \ud83c\udfa4 Voice message (0:07)"))))
        assertFalse(recorded(whatsAppNotification("Voice message")))
        assertTrue(recorded(whatsAppNotification("\ud83c\udfa4 Voice message (0:05)", title = SpannableString("Alice"))))
        assertTrue(recorded(Notification.Builder(app, "chats").build().apply {
            extras.putCharSequence(Notification.EXTRA_TEXT, "\ud83c\udfa4 Voice message (0:05)")
        }))
    }

    @Test
    fun accessibilityServiceKeepsTheWhatsAppScreenState() {
        val service = Robolectric.buildService(declaredService<MyAccService>(
            AccessibilityService.SERVICE_INTERFACE, "android.permission.BIND_ACCESSIBILITY_SERVICE")).create().get()
        // Sends a window change as if this package and class came to the front.
        fun window(pkg: String, cls: String) = service.onAccessibilityEvent(
            AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg; className = cls })

        window("com.whatsapp", "com.whatsapp.Conversation")
        assertTrue(UiState.isOnWhatsApp && UiState.isOnWhatsAppChatRoom)
        // A system UI window keeps the earlier WhatsApp state.
        window("com.android.systemui", "android.widget.FrameLayout")
        assertTrue(UiState.isOnWhatsApp && UiState.isOnWhatsAppChatRoom)
        // Another WhatsApp screen keeps isOnWhatsApp but leaves the chat room.
        window("com.whatsapp", "com.whatsapp.HomeActivity")
        assertTrue(UiState.isOnWhatsApp && !UiState.isOnWhatsAppChatRoom)
        window("com.whatsapp", "com.whatsapp.Conversation")
        // A launcher window clears both flags.
        window("com.android.launcher3", "com.android.launcher3.Launcher")
        assertFalse(UiState.isOnWhatsApp || UiState.isOnWhatsAppChatRoom)

        // A notification event from WhatsApp carries the notification as parcelable data, and its
        // voice-message text is recorded as the listener would record it.
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED).apply {
            packageName = "com.whatsapp"; parcelableData = whatsAppNotification("\ud83c\udfa4 Voice message (0:05)")
        })
        assertTrue(PrefsManager.getLastVoiceNoteNotificationTime() != 0L)
    }
}
