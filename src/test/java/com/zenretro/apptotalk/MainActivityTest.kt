/*
 * Drives MainActivity through Robolectric. Each test sets up the phone with android10 and
 * voiceNote, launches a fresh activity, and reads its views through the private binding field. It
 * then checks the section shown, the intents started, the toasts, the stored prefs or the
 * analytics log lines. startedActivity takes recorded intents off the queue one at a time, so each
 * check reads the intent its own click made.
 */
package com.zenretro.apptotalk

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import com.zenretro.apptotalk.data.PrefsManager
import com.zenretro.apptotalk.databinding.ActivityMainBinding
import com.zenretro.apptotalk.service.VoiceObserverService
import com.zenretro.apptotalk.ui.AboutActivity
import com.zenretro.apptotalk.ui.FeedbackActivity
import com.zenretro.apptotalk.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup runs create, start, resume and visible, so the checks see the screen as it is after
     * onResume.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * The binding is read by reflection from the field named binding, so renaming that field
     * breaks every test here.
     */
    private fun binding(activity: MainActivity): ActivityMainBinding = ReflectionHelpers.getField(activity, "binding")

    /**
     * Inflates the real options menu into a RoboMenu, so items can be looked up by id and handed
     * to onOptionsItemSelected as a tap would.
     */
    private fun menuOf(activity: MainActivity) = RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }

    /**
     * Lists the visible sections in a fixed order. An empty list means none shows; two names mean
     * the screen shows more than one.
     */
    private fun shownSections(activity: MainActivity) = with(binding(activity)) {
        mapOf("incompatible" to layoutDeviceIncompatible, "permission" to layoutPermissionNotGranted,
            "whatsapp" to layoutWhatsappNotInstalled, "main" to layoutMainContent)
            .filterValues { it.visibility == View.VISIBLE }.keys.toList()
    }

    @Test
    fun mainScreenShowsExactlyOneSection() {
        ShadowEnvironment.addExternalDir("emulated") // an Android 15 phone's shared storage
        // Before android10 sets SDK 29, only the incompatible section shows.
        assertEquals(listOf("incompatible"), shownSections(launch().get()))
        // Each step removes one cause and launches again, in the order the screen checks them:
        // SDK, then storage, then WhatsApp.
        android10(storage = false, whatsApp = false)
        assertEquals(listOf("permission"), shownSections(launch().get()))
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        assertEquals(listOf("whatsapp"), shownSections(launch().get()))
        android10()
        assertEquals(listOf("main"), shownSections(launch().get()))
    }

    @Test
    fun grantButtonAsksForStorageAndTheAnswerStartsTheObserver() {
        android10(storage = false)
        voiceNote("202650", "PTT-20261217-WA0001.opus")
        val activity = launch().get()
        // The activity may already request at creation, so the click's request is told apart by
        // identity, not by being non-null.
        val atCreation = shadowOf(activity).lastRequestedPermission
        binding(activity).buttonGrantStoragePermission.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertNotSame(atCreation, request)
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // No service may start before the answer comes back.
        assertNull(shadowOf(app).nextStartedService)

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // The grant is applied before the result is delivered, as Android does. 0 is
        // PERMISSION_GRANTED for the one permission asked.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        assertEquals(listOf("main"), shownSections(activity))
        assertEquals(VoiceObserverService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun installWhatsAppOpensTheStoreOrItsWebPage() {
        android10(whatsApp = false)
        val activity = launch().get()
        binding(activity).buttonInstallWhatsapp.performClick()
        // Robolectric records intents without resolving them until checkActivities is on, so the
        // first click shows the store intent.
        assertEquals("market://details?id=com.whatsapp", startedActivity()!!.dataString)

        // Now only the browser resolves the web page and any other intent throws, so the click
        // must fall back to it.
        onlyBrowserFor("https://play.google.com/store/apps/details?id=com.whatsapp")
        binding(activity).buttonInstallWhatsapp.performClick()
        assertEquals("https://play.google.com/store/apps/details?id=com.whatsapp", startedActivity()!!.dataString)
    }

    @Test
    fun openWhatsAppMenuLaunchesWhatsAppElseTheStore() {
        android10()
        val activity = launch().get()
        val menu = menuOf(activity)
        // While WhatsApp has no launcher activity, the item falls back to the store link.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_open_whatsapp))
        assertEquals("market://details?id=com.whatsapp", startedActivity()!!.dataString)

        val main = ComponentName("com.whatsapp", "com.whatsapp.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        // Registers a MAIN/LAUNCHER activity for com.whatsapp, so WhatsApp now has a screen to
        // launch.
        shadowOf(app.packageManager).addIntentFilterForActivity(main,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        activity.onOptionsItemSelected(menu.findItem(R.id.action_open_whatsapp))
        assertEquals(main, startedActivity()!!.component)
    }

    @Test
    fun statusSwitchIsStoredShownAndRestored() {
        android10()
        // The pref is stored before launch, so the first screen reads it.
        PrefsManager.setActive(true)
        val first = binding(launch().get())
        assertEquals("Active", first.textStatusTitle.text)
        first.switchStatus.toggle()
        // The toggle's work is run on the main looper before the pref and texts are checked.
        idleMainLooper()
        assertFalse(PrefsManager.isActive())
        assertEquals("Inactive", first.textStatusTitle.text)
        assertEquals("Click the toggle button above to activate this app", first.textStatusDescription.text)

        // A second launch must read the stored off state back.
        val next = binding(launch().get())
        assertFalse(next.switchStatus.isChecked)
        assertEquals("Inactive", next.textStatusTitle.text)
    }

    @Test
    fun playButtonPlaysTheNewestVoiceNote() {
        android10()
        val activity = launch().get()
        // No voice note exists yet, so the click can only toast the error.
        binding(activity).buttonPlayVoiceNote.performClick()
        assertEquals("Cannot find WhatsApp's last voice note", latestToast())

        voiceNote("202649", "PTT-20261210-WA0031.opus")
        voiceNote("202650", "PTT-20261217-WA0002.opus")
        // Three notes across two weekly folders. The newest is WA0010 in 202650, the bigger
        // folder, where it beats WA0002.
        val newest = voiceNote("202650", "PTT-20261217-WA0010.opus")
        var player: ShadowMediaPlayer? = null
        // Keeps the shadow of the player that the click creates, so its final state can be
        // checked.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        binding(activity).buttonPlayVoiceNote.performClick()
        assertEquals("Playing voice note...", latestToast())
        assertEquals(newest.absolutePath, PrefsManager.getLastVoiceNotePath())
        idleMainLooper()
        // voiceNote gives the clip 1000 ms and no preparation delay, so two idle seconds let it
        // finish. END means the player was released.
        assertEquals(ShadowMediaPlayer.State.END, player!!.state)
    }

    @Test
    fun voicePingLinkOpensTheStoreElseTheBrowser() {
        android10()
        val activity = launch().get()
        binding(activity).layoutVoiceping.performClick()
        assertEquals("market://details?id=com.media2359.voiceping.store", startedActivity()!!.dataString)

        onlyBrowserFor("https://www.pushtotalk.example")
        binding(activity).layoutVoiceping.performClick()
        assertEquals("https://www.pushtotalk.example", startedActivity()!!.dataString)
    }

    @Test
    fun menuOpensAboutFeedbackAndShares() {
        android10()
        val activity = launch().get()
        val menu = menuOf(activity)
        // There are exactly four items, in this order.
        assertEquals(listOf("About", "Feedback", "Open WhatsApp", "Share"), (0 until menu.size()).map { menu.getItem(it).title.toString() })

        activity.onOptionsItemSelected(menu.findItem(R.id.action_about))
        assertEquals(AboutActivity::class.java.name, startedActivity()!!.component!!.className)
        activity.onOptionsItemSelected(menu.findItem(R.id.action_feedback))
        assertEquals(FeedbackActivity::class.java.name, startedActivity()!!.component!!.className)
        activity.onOptionsItemSelected(menu.findItem(R.id.action_share))
        // Share goes through a chooser; the wrapped intent carries the text.
        val chooser = startedActivity()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Download AppToTalk now!"))
    }

    @Test
    fun trackedClicksSendTheirAnalyticsEvents() {
        android10()
        val activity = launch().get()
        binding(activity).buttonPlayVoiceNote.performClick()
        binding(activity).layoutVoiceping.performClick()
        val menu = menuOf(activity)
        activity.onOptionsItemSelected(menu.findItem(R.id.action_share))
        val sent = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        for (event in listOf("click_play_button", "click_voiceping_link", "click_share_menu")) {
            // Logged events read "logEvent: name, params: ...". The trailing comma keeps
            // click_play_button from matching a longer event name.
            assertTrue(event, sent.any { it.startsWith("logEvent: $event,") })
        }
    }
}
