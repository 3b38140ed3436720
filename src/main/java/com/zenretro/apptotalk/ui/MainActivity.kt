/*
 * Serves as the app's main screen: it checks the Android version, storage read permission and
 * whether WhatsApp is installed, then shows exactly one of four top-level layouts. onStart and
 * onRequestPermissionsResult run the same three steps in order: cache the last voice note path
 * when permission is held, refresh the layouts, and start VoiceObserverService once every
 * precondition holds. The status switch stores its state through PrefsManager, and
 * showAppropriateLayout reads that state back into the switch. Buttons and menu items send the
 * user to system settings, the store, WhatsApp, other screens or a share chooser, and most of them
 * log an analytics event first.
 */
package com.zenretro.apptotalk.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zenretro.apptotalk.AppAnalytics
import com.zenretro.apptotalk.BuildConfig
import com.zenretro.apptotalk.CommonUtils
import com.zenretro.apptotalk.R
import com.zenretro.apptotalk.WhatsAppUtils
import com.zenretro.apptotalk.data.PrefsManager
import com.zenretro.apptotalk.databinding.ActivityMainBinding
import com.zenretro.apptotalk.service.VoiceObserverService
import timber.log.Timber

class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate and read by every click handler and by showAppropriateLayout, so none
     * of them may run before onCreate has inflated the layout.
     */
    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("onCreate")
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Lets the user ask again after denying the prompt that onCreate shows; the answer arrives
        // in onRequestPermissionsResult.
        binding.buttonGrantStoragePermission.setOnClickListener {
            AppAnalytics.logEvent(AppAnalytics.Event.CLICK_GRANT_PERMISSION_BUTTON)
            requestPermission()
        }
        binding.buttonInstallWhatsapp.setOnClickListener {
            AppAnalytics.logEvent(AppAnalytics.Event.CLICK_INSTALL_WHATSAPP_BUTTON)
            WhatsAppUtils.openInGooglePlay(this)
        }
        // Both settings buttons only open the system page; the new state is picked up when onStart
        // runs again as the user returns.
        binding.buttonGrantAccessibilityService.setOnClickListener {
            Timber.d("Click: buttonGrantAccessibilityService")
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        binding.buttonEnableNotificationAccess.setOnClickListener {
            Timber.d("Click: buttonEnableNotificationAccess")
            startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        }
        // Also fires when showAppropriateLayout calls setChecked with a value that differs from
        // the switch's current state, so restoring the stored flag can log this event and write
        // the same value back.
        binding.switchStatus.setOnCheckedChangeListener { _, isChecked ->
            AppAnalytics.logEvent(AppAnalytics.Event.CLICK_TOGGLE_BUTTON)
            PrefsManager.setActive(isChecked)
            updateActiveStatusView(isChecked)
        }
        binding.buttonPlayVoiceNote.setOnClickListener {
            AppAnalytics.logEvent(AppAnalytics.Event.CLICK_PLAY_BUTTON)
            playLastVoiceNote()
        }
        binding.layoutVoiceping.setOnClickListener {
            AppAnalytics.logEvent(AppAnalytics.Event.CLICK_VOICEPING_LINK)
            openVoicePingLink()
        }
        // Only checks on creation; later changes are handled in onStart.
        if (!isPermissionGranted()) {
            requestPermission()
        }
    }

    /**
     * Runs on every return to the foreground, so permissions, accessibility or notification access
     * granted in another screen are re-read and the layout and service catch up without a restart.
     */
    override fun onStart() {
        super.onStart()
        Timber.d("onStart")
        if (isPermissionGranted()) {
            saveLastVoiceNotePathIfNeeded()
        }
        showAppropriateLayout()
        startVoiceObserverServiceIfAllowed()
    }

    override fun onResume() {
        super.onResume()
        Timber.d("onResume")
    }

    override fun onPause() {
        super.onPause()
        Timber.d("onPause")
    }

    override fun onStop() {
        super.onStop()
        Timber.d("onStop")
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.d("onDestroy")
    }

    /**
     * Ignores requestCode and the result arrays and re-checks the permission directly, so the
     * outcome does not depend on which request produced this callback.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Timber.d("onRequestPermissionsResult, code: $requestCode")
        if (isPermissionGranted()) {
            saveLastVoiceNotePathIfNeeded()
        }
        showAppropriateLayout()
        startVoiceObserverServiceIfAllowed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Handled items return true to consume the selection, and unknown ids go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_about -> {
                AppAnalytics.logEvent(AppAnalytics.Event.CLICK_ABOUT_MENU)
                startActivity(Intent(this, AboutActivity::class.java))
                true
            }
            R.id.action_feedback -> {
                AppAnalytics.logEvent(AppAnalytics.Event.CLICK_FEEDBACK_MENU)
                startActivity(Intent(this, FeedbackActivity::class.java))
                true
            }
            R.id.action_open_whatsapp -> {
                AppAnalytics.logEvent(AppAnalytics.Event.CLICK_WHATSAPP_MENU)
                openWhatsApp()
                true
            }
            R.id.action_share -> {
                AppAnalytics.logEvent(AppAnalytics.Event.CLICK_SHARE_MENU)
                shareText()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Layout picks below R: permission missing shows only layoutPermissionNotGranted; permission
     * granted but WhatsApp missing shows only layoutWhatsappNotInstalled; both present shows only
     * layoutMainContent. From R upward, only the incompatible layout is shown.
     */
    private fun showAppropriateLayout() {
        Timber.d("showAppropriateLayout")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Device is incompatible
            binding.layoutDeviceIncompatible.visibility = View.VISIBLE
            binding.layoutPermissionNotGranted.visibility = View.GONE
            binding.layoutWhatsappNotInstalled.visibility = View.GONE
            binding.layoutMainContent.visibility = View.GONE
        } else {
            // Device is compatible
            val isPermissionGranted = isPermissionGranted()
            val isWhatsAppInstalled = WhatsAppUtils.isInstalled(this)
            binding.layoutDeviceIncompatible.visibility = View.GONE
            binding.layoutPermissionNotGranted.visibility = if (isPermissionGranted) View.GONE else View.VISIBLE
            binding.layoutWhatsappNotInstalled.visibility = if (!isPermissionGranted || isWhatsAppInstalled) View.GONE else View.VISIBLE
            binding.layoutMainContent.visibility = if (!isPermissionGranted || !isWhatsAppInstalled) View.GONE else View.VISIBLE
            if (isPermissionGranted && isWhatsAppInstalled) {
                // Free users skip both setup prompts and always see the status block.
                if (CommonUtils.isFreeUser()) {
                    binding.textGrantAccessibilityService.visibility = View.GONE
                    binding.buttonGrantAccessibilityService.visibility = View.GONE
                    binding.textEnableNotificationAccess.visibility = View.GONE
                    binding.buttonEnableNotificationAccess.visibility = View.GONE
                    binding.layoutActiveStatus.visibility = View.VISIBLE
                } else {
                    // A low-RAM device is asked for the accessibility service and any other device
                    // for notification access, but the status block appears when either one is
                    // enabled. Example: not low-RAM, accessibility on, notification access off
                    // shows the notification prompt and the status block together.
                    val isLowRamDevice = CommonUtils.isLowRamDevice(this)
                    val isAccessibilityServiceEnabled = CommonUtils.isAccessibilityServiceEnabled(this)
                    val isNotificationAccessEnabled = CommonUtils.isNotificationAccessEnabled(this)
                    binding.textGrantAccessibilityService.visibility = if (isLowRamDevice && !isAccessibilityServiceEnabled) View.VISIBLE else View.GONE
                    binding.buttonGrantAccessibilityService.visibility = if (isLowRamDevice && !isAccessibilityServiceEnabled) View.VISIBLE else View.GONE
                    binding.textEnableNotificationAccess.visibility = if (!isLowRamDevice && !isNotificationAccessEnabled) View.VISIBLE else View.GONE
                    binding.buttonEnableNotificationAccess.visibility = if (!isLowRamDevice && !isNotificationAccessEnabled) View.VISIBLE else View.GONE
                    binding.layoutActiveStatus.visibility = if (isAccessibilityServiceEnabled || isNotificationAccessEnabled) View.VISIBLE else View.GONE
                }
                // Checks the visibility set just above, so the switch and its text are synced with
                // the stored flag only when the status block is actually shown.
                if (binding.layoutActiveStatus.visibility == View.VISIBLE) {
                    val isActive = PrefsManager.isActive()
                    binding.switchStatus.setChecked(isActive)
                    updateActiveStatusView(isActive)
                }
            }
        }
    }

    /**
     * Changes only the two text views; the switch's checked state is set by the caller or by the
     * user.
     */
    private fun updateActiveStatusView(isActive: Boolean) {
        Timber.d("updateActiveStatusView, isActive: $isActive")
        binding.textStatusTitle.text = if (isActive) "Active" else "Inactive"
        binding.textStatusDescription.text = if (isActive) "Listening for incoming WhatsApp's voice note" else "Click the toggle button above to activate this app"
    }

    /**
     * Below M the permission is granted at install time, so nothing is asked. From M up to Q,
     * READ_EXTERNAL_STORAGE is requested with request code 100. From R upward, only a log line is
     * written, since showAppropriateLayout shows the incompatible layout there.
     */
    private fun requestPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Run-time permission is not needed
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            Timber.d("Request permission: $permissions")
            requestPermissions(permissions, 100)
        } else {
            Timber.d("Device is incompatible. SDK version is ${Build.VERSION.SDK_INT}.")
        }
    }

    /**
     * Opens this package's all-files access page in system settings and shows a toast if no
     * activity can handle that intent.
     */
    private fun requestManageAllFilesPermission() {
        val uri: Uri = Uri.parse("package:${BuildConfig.APPLICATION_ID}")
        try {
            val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri)
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            showToast("Error: ActivityNotFoundException")
        }
    }

    /**
     * From R upward this reports all-files access. startVoiceObserverServiceIfAllowed relies on
     * this result alone, so on those versions the service can start when that access is held even
     * though the incompatible layout is shown.
     */
    private fun isPermissionGranted(): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            true
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            checkSelfPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        } else {
            Environment.isExternalStorageManager()
        }
    }

    /**
     * Stores a path only when none is stored yet, so an existing value is never overwritten. If no
     * file is found, the preference stays blank and a later call tries again.
     */
    private fun saveLastVoiceNotePathIfNeeded() {
        if (PrefsManager.getLastVoiceNotePath().isNotBlank()) {
            return
        }
        val lastVoiceFile = WhatsAppUtils.getLastVoiceFile() ?: return
        Timber.d("Save lastVoiceNotePath to SharedPrefs: ${lastVoiceFile.absolutePath}")
        PrefsManager.setLastVoiceNotePath(lastVoiceFile.absolutePath)
    }

    /**
     * Looks up the newest file on each tap instead of using the stored path. The analytics event
     * and the playing toast only happen when playVoiceNote reports success.
     */
    private fun playLastVoiceNote() {
        val lastVoiceFile = WhatsAppUtils.getLastVoiceFile()
        if (lastVoiceFile == null) {
            showToast("Cannot find WhatsApp's last voice note")
            Timber.d("Cannot find WhatsApp's last voice note")
            return
        }
        val result = WhatsAppUtils.playVoiceNote(this, lastVoiceFile)
        if (result) {
            AppAnalytics.logEvent(AppAnalytics.Event.PLAY_VOICE_NOTE_MANUALLY)
            showToast("Playing voice note...")
        } else {
            showToast("Cannot play WhatsApp's last voice note")
        }
    }

    /**
     * Tries the store app's market URI first and falls back to a web page in the browser when no
     * installed app handles that scheme.
     */
    private fun openVoicePingLink() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.media2359.voiceping.store")))
            Timber.d("Open VoicePing on Google Play")
        } catch (e: ActivityNotFoundException) {
            Timber.d("Open VoicePing on www.pushtotalk.example")
            CommonUtils.openBrowser(this, "https://www.pushtotalk.example")
        }
    }

    /**
     * Checks run in order, and the first one that fails logs and returns: permission, then
     * WhatsApp installed, then the voice notes folder exists, then it is a directory. Because this
     * is called from onStart and from the permission result, it may run many times, and starting a
     * service that is already running delivers another start command rather than a second
     * instance.
     */
    private fun startVoiceObserverServiceIfAllowed() {
        val isPermissionGranted = isPermissionGranted()
        val isWhatsAppInstalled = WhatsAppUtils.isInstalled(this)
        if (!isPermissionGranted) {
            Timber.d("Error: cannot start VoiceObserverService, permission not granted")
            return
        }
        if (!isWhatsAppInstalled) {
            Timber.d("Error: cannot start VoiceObserverService, WhatsApp is not installed")
            return
        }
        val dir = WhatsAppUtils.getLastVoiceNotesDir()
        if (dir == null || !dir.exists()) {
            Timber.e("Error: cannot start VoiceObserverService, lastVoiceDir is null or not exist")
            return
        }
        if (!dir.isDirectory) {
            Timber.e("Error: cannot start VoiceObserverService, lastVoiceDir is not a directory")
            return
        }
        Timber.d("Start VoiceObserverService")
        val intent = Intent(this, VoiceObserverService::class.java)
        // From O onward the platform restricts background service starts, so
        // startForegroundService is used, and the started service must then call startForeground
        // within a short time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    /**
     * getLaunchIntentForPackage gives null when the package has no launchable activity, and then
     * the store page opens instead. A launch that fails at start time also falls back to the
     * store.
     */
    private fun openWhatsApp() {
        val launchIntent = packageManager.getLaunchIntentForPackage(WhatsAppUtils.PACKAGE_NAME)
        if (launchIntent == null) {
            WhatsAppUtils.openInGooglePlay(this)
        } else {
            try {
                startActivity(launchIntent)
            } catch (e: ActivityNotFoundException) {
                WhatsAppUtils.openInGooglePlay(this)
            }
        }
    }

    /**
     * The message ends with a store link built from this build's application id, and the chooser
     * lets the user pick any app that accepts plain text.
     */
    private fun shareText() {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            val text = "Auto-play all of your WhatsApp's voice messages without the need to touch any button or unlock your phone with this app.\n\nDownload AppToTalk now!\n\nhttps://play.google.com/store/apps/details?id=${BuildConfig.APPLICATION_ID}"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        try {
            startActivity(Intent.createChooser(shareIntent, "Share with"))
        } catch (e: ActivityNotFoundException) {
            Timber.e(e)
            showToast("Cannot share text")
        }
    }

    /**
     * Every user-facing message on this screen goes through here and uses the short duration.
     */
    private fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    private fun getVisibility(boolean: Boolean): Int {
        return if (boolean) View.VISIBLE else View.GONE
    }
}
