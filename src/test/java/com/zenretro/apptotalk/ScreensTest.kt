/*
 * Checks the About, Feedback and Logs screens. feedbackScreen points the property
 * firebase.local.dir at a fresh temporary folder before building the activity. Uploaded logs then
 * land under logs and stored documents under feedback, where the tests read them back. todaysLog
 * names the file the app logs to today, which the feedback upload and the Logs screen both read.
 */
package com.zenretro.apptotalk

import com.zenretro.apptotalk.databinding.ActivityAboutBinding
import com.zenretro.apptotalk.databinding.ActivityFeedbackBinding
import com.zenretro.apptotalk.databinding.ActivityLogsBinding
import com.zenretro.apptotalk.ui.AboutActivity
import com.zenretro.apptotalk.ui.FeedbackActivity
import com.zenretro.apptotalk.ui.LogsActivity
import java.io.File
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * This is a new folder for each test, so each test sees only its own uploads.
     */
    @get:Rule
    val firebaseFolder = TemporaryFolder()

    private fun todaysLog() = LogTree.getFileFromTimeText(app, LogTree.getCurrentDay(Date()))

    private fun feedbackScreen(): ActivityFeedbackBinding {
        // The storage folder is read from this property each time it is used, so it must be set
        // before the send.
        System.setProperty("firebase.local.dir", firebaseFolder.root.path)
        val activity = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        return ReflectionHelpers.getField(activity, "binding")
    }

    @Test
    fun aboutShowsTheVersionAndItsLinkOpensTheBrowser() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val binding: ActivityAboutBinding = ReflectionHelpers.getField(activity, "binding")
        assertEquals("1.2.1-9-612ff50-release", binding.textVersion.text)
        binding.textLink.performClick()
        assertEquals("https://www.app-maker.example/blog/walkie-talkie-app", startedActivity()!!.dataString)

        // Intents that no activity handles now throw, and the screen must catch that and toast
        // instead.
        shadowOf(app).checkActivities(true) // no browser
        binding.textLink.performClick()
        assertEquals("Failed to open https://www.app-maker.example/blog/walkie-talkie-app. Browser app not found.", latestToast())
    }

    @Test
    fun feedbackUploadsTodaysLogAndAddsTheDocument() {
        val binding = feedbackScreen()
        binding.buttonSendFeedback.performClick()
        // An empty box sets an error on the field and sends nothing.
        assertEquals("Cannot be empty!", binding.editFeedbackDetails.error)

        // The surrounding spaces must be trimmed; the document's content is expected without them.
        binding.editFeedbackDetails.setText("  Plays twice  ")
        binding.buttonSendFeedback.performClick()
        // Idling the main looper lets the send's completion run before the toast and uploads are
        // checked.
        idleMainLooper()
        assertEquals("Feedback sent. Thank you!", latestToast())
        assertEquals("", binding.editFeedbackDetails.text.toString())

        val uploaded = File(firebaseFolder.root, "logs").listFiles()!!.single()
        // The upload keeps the log's name without .txt, followed by an underscore and a suffix.
        // The document's fileName must name exactly that upload.
        assertTrue(uploaded.name.startsWith(todaysLog().name.removeSuffix(".txt") + "_"))
        assertTrue(uploaded.readText().contains("Initiate AppToTalk..."))
        val document = JSONObject(File(firebaseFolder.root, "feedback").listFiles()!!.single().readText())
        assertEquals("Plays twice", document.getString("content"))
        assertEquals(uploaded.name, document.getString("fileName"))
        // A server timestamp is stored as the time of storing, in milliseconds, so it must be
        // under a minute old.
        assertTrue(System.currentTimeMillis() - document.getLong("createdAt") < 60_000)
    }

    @Test
    fun feedbackWithoutTodaysLogFailsAndKeepsTheText() {
        val binding = feedbackScreen()
        // With no tree planted, no log line can re-create the file deleted next, so the upload
        // finds nothing.
        Timber.uprootAll()
        todaysLog().delete()
        binding.editFeedbackDetails.setText("Plays twice")
        binding.buttonSendFeedback.performClick()
        idleMainLooper()
        assertEquals("Failed to send your feedback. Please check your internet connection, and try again later.", latestToast())
        assertEquals("Plays twice", binding.editFeedbackDetails.text.toString())
        assertTrue(binding.buttonSendFeedback.isEnabled)
        // The feedback folder is never created, so listFiles returns null.
        assertEquals(null, File(firebaseFolder.root, "feedback").listFiles())
    }

    @Test
    fun hiddenReadLogsLinkOpensTheLogsScreenWhichShowsTodaysLog() {
        // performClick does not check visibility, so a hidden link can still be clicked.
        feedbackScreen().textReadLogs.performClick()
        val intent = startedActivity()!!
        assertEquals(LogsActivity::class.java.name, intent.component!!.className)

        // This is written before the Logs screen is built, so the screen must read the file when
        // it is created.
        Timber.d("A line for the logs screen")
        val logs = Robolectric.buildActivity(LogsActivity::class.java, intent).setup().get()
        val text = ReflectionHelpers.getField<ActivityLogsBinding>(logs, "binding").textLogs.text.toString()
        assertEquals(todaysLog().readText(), text)
        assertTrue(text.contains("A line for the logs screen"))
    }
}
