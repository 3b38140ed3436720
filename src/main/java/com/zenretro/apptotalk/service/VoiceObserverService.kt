/*
 * Runs as a foreground service that watches WhatsApp's voice-note storage and plays the newest
 * voice note when one arrives. One FileObserver watches the top voice-notes directory. When an
 * ATTRIB event arrives there, with the directory bit removed, it plays the last note and
 * re-creates a second observer on the directory from WhatsAppUtils.getLastVoiceNotesDir. ATTRIB
 * events in that directory pass checks on the active setting, the user type and the enabled system
 * access. For paid users, a one-second delayed check of the shared UiState chat-room flag and the
 * last notification time comes before playback.
 */
package com.zenretro.apptotalk.service

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.FileObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.Toast
import com.zenretro.apptotalk.AppAnalytics
import com.zenretro.apptotalk.BuildConfig
import com.zenretro.apptotalk.CommonUtils
import com.zenretro.apptotalk.R
import com.zenretro.apptotalk.UiState
import com.zenretro.apptotalk.WhatsAppUtils
import com.zenretro.apptotalk.data.PrefsManager
import com.zenretro.apptotalk.ui.MainActivity
import java.io.File
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class VoiceObserverService: Service() {

    /**
     * Watches the top voice-notes directory; its ATTRIB events trigger playback and a re-creation
     * of weeklyVoicesObserver.
     */
    private var allVoicesObserver: FileObserver? = null
    /**
     * Watches the latest subdirectory and is replaced each time allVoicesObserver reports an
     * ATTRIB event, after the old one stops watching.
     */
    private var weeklyVoicesObserver: FileObserver? = null
    /**
     * Set only by initWatchService, a java.nio way of watching a directory beside the
     * FileObservers above.
     */
    private var watchService: WatchService? = null

    /**
     * Flag bit that is added to the event codes of a subdirectory (inotify's IN_ISDIR).
     * proceedAllVoicesEvent removes it before comparing.
     */
    private val isDirectoryFlag = 0x40000000
    /**
     * Main-thread handler that shows toasts and runs the delayed chat-room check, because
     * FileObserver callbacks arrive on a background thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * IO dispatcher scope that runs the blocking WatchService.take loop.
     */
    private val coroutineScope = CoroutineScope(Job() + Dispatchers.IO)


    override fun onCreate() {
        super.onCreate()

        Timber.d("onCreate")

        // Foreground promotion happens before the observers are set up, so it is already in place
        // if a directory check stops the service.
        initForeground()

        // start watching the first directory: Voice Notes
        initAllVoicesObserver()
        // Needs the directory from getLastVoiceNotesDir to exist; if it is missing, the service
        // stops itself.
        initWeeklyVoicesObserver()

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        Timber.d("onStartCommand")
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Start-only service; binding returns no interface.
        return null
    }

    override fun onDestroy() {
        super.onDestroy()

        Timber.d("onDestroy")

        allVoicesObserver?.stopWatching()
        weeklyVoicesObserver?.stopWatching()
    }

    private fun initAllVoicesObserver() {
        val path = WhatsAppUtils.getVoiceNotesDir()
        // A missing or non-directory path stops the service, and no observer is created.
        if (!isValidDirectory(path)) {
            stopSelf()
            return
        }

        Timber.d("initAllVoicesObserver, path: $path")

        allVoicesObserver = createFileObserver(path, object : FileObserverListener {
            override fun onEvent(event: Int, path: String?) {
                proceedAllVoicesEvent(event, path)
            }
        })

        Timber.d("initAllVoicesObserver, start watching...")
        allVoicesObserver?.startWatching()
    }

    private fun initWeeklyVoicesObserver() {
        val path = WhatsAppUtils.getLastVoiceNotesDir()
        if (!isValidDirectory(path)) {
            stopSelf()
            return
        }

        Timber.d("initWeeklyVoicesObserver, path: $path")

        // The !! holds because isValidDirectory returned true, which rules out null.
        weeklyVoicesObserver = createFileObserver(path!!, object : FileObserverListener {
            override fun onEvent(event: Int, path: String?) {
                proceedWeeklyVoicesEvent(event, path)
            }
        })

        Timber.d("initWeeklyVoicesObserver, start watching...")
        weeklyVoicesObserver?.startWatching()
    }

    /**
     * Returns false for null, missing or non-directory paths; only the non-directory case calls
     * stopSelf here, and both callers also call it on false.
     */
    private fun isValidDirectory(file: File?): Boolean {

        if (file == null || !file.exists()) {
            Timber.e("Error: File not existed. Path: $file")
            return false
        }

        if (!file.isDirectory) {
            Timber.e("Error: File not a directory. Path: $file")
            stopSelf()
            return false
        }

        return true
    }

    /**
     * interface to support implementation of create object
     */
    interface FileObserverListener {
        fun onEvent(event: Int, path: String?)
    }

    /**
     * Wraps the listener in a FileObserver for MODIFY, ATTRIB and CREATE; API level Q and above
     * use the File constructor, older levels the String-path one.
     */
    private fun createFileObserver(file: File, listener: FileObserverListener): FileObserver {

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
             object : FileObserver(file, FileObserver.MODIFY or FileObserver.ATTRIB or FileObserver.CREATE) {
                override fun onEvent(event: Int, path: String?) {
                    listener.onEvent(event, path)
                }
            }

        } else {
            val path = file.absolutePath

            object : FileObserver(path, FileObserver.MODIFY or FileObserver.ATTRIB or FileObserver.CREATE) {
                override fun onEvent(event: Int, path: String?) {
                    listener.onEvent(event, path)
                }
            }

        }
    }

    private fun proceedAllVoicesEvent(event: Int, path: String?) {
        var normalizedEvent = event

        // Example: isDirectoryFlag + ATTRIB becomes ATTRIB. An event exactly equal to
        // isDirectoryFlag is left unchanged.
        if (normalizedEvent > isDirectoryFlag) {
            normalizedEvent -= isDirectoryFlag
        }

        Timber.d("proceedAllVoicesEvent, onEvent: $event, normalized event: $normalizedEvent, path: $path")

        // Events without a file name are dropped.
        path ?: return

        if (normalizedEvent == FileObserver.ATTRIB) {
            Timber.d("New directory is just created. Play the last voice note.")
            playLastVoiceNote()

            // re-init service to watch the new directory path
            Timber.d("Re-init weeklyVoicesObserver to observe the new path")
            weeklyVoicesObserver?.stopWatching() // stop previous weeklyVoicesObserver
            initWeeklyVoicesObserver() // init new weeklyVoicesObserver with new directory path

            return
        }

        // ignore other events.
    }

    /**
     * Runs its gates in order: ATTRIB only, then the active setting, then free users play at once,
     * then paid users need accessibility or notification access, and last the delayed selective
     * play.
     */
    private fun proceedWeeklyVoicesEvent(event: Int, path: String?) {

        Timber.d("proceedWeeklyVoicesEvent, onEvent: $event, path: $path")

        path ?: return

        if (event != FileObserver.ATTRIB) return // ignore other events

        if (!PrefsManager.isActive()) {
            Timber.d("Not playing incoming voice note, status: Inactive")
            // Status is stopped. Don't play the incoming voice note.
            return
        }

        // Free users get playback straight away, without the chat-room check.
        if (CommonUtils.isFreeUser()) {
            playLastVoiceNote()
            return
        }

        Timber.d("proceedWeeklyVoicesEvent, This is a paid user")

        // One enabled access out of the two is enough to continue.
        if (!CommonUtils.isAccessibilityServiceEnabled(this@VoiceObserverService)
            && !CommonUtils.isNotificationAccessEnabled(this@VoiceObserverService)) {

            // it is paid user, but both Accessibility Service and Notification Access are disabled.
            // No further process
            Timber.d("proceedWeeklyVoicesEvent, no further process. Accessibility Service and Notification Access are disabled.")
            return
        }

        playLastVoiceNoteSelectively()
    }

    /**
     * Plays WhatsAppUtils.getLastVoiceFile unless it is missing or its absolute path equals
     * PrefsManager.getLastVoiceNotePath. A note whose path matches the saved one is therefore not
     * played again.
     */
    private fun playLastVoiceNote() {

        val lastWhatsAppVoiceFile = WhatsAppUtils.getLastVoiceFile()
        if (lastWhatsAppVoiceFile == null) {
            Timber.d("Cannot find Whatsapp's last voice note")
            return
        }

        val lastSavedVoiceNote = PrefsManager.getLastVoiceNotePath()

        if (lastWhatsAppVoiceFile.absolutePath == lastSavedVoiceNote) {
            Timber.d("Whatsapp's last voice note is same with the saved voice note. Don't play it.")
            return
        }

        Timber.d("Play voice note: $lastWhatsAppVoiceFile")

        val res = WhatsAppUtils.playVoiceNote(this, lastWhatsAppVoiceFile)

        // Analytics and the toast happen only when playVoiceNote reports success.
        if (res) {
            AppAnalytics.logEvent(AppAnalytics.Event.PLAY_VOICE_NOTE_AUTOMATICALLY)

            // The toast is posted to the main looper because this may run on the FileObserver
            // thread.
            handler.post {
                Toast.makeText(this, "Playing voice note...", Toast.LENGTH_SHORT).show()
            }

        }
    }

    private fun playLastVoiceNoteSelectively() {

        // delay before checking whether the screen is on WhatsApp's chat room
        handler.postDelayed({

            // Read after the delay, so the flag reflects window changes MyAccService recorded
            // during that second.
            if (UiState.isOnWhatsAppChatRoom) {

                // a voice note notification posted within the last second means the voice note is from another chat room
                if (System.currentTimeMillis() - PrefsManager.getLastVoiceNoteNotificationTime() > 1000L) {

                    Timber.d("Play voice note, because the screen is assumed to be inside WhatsApp's chat room.")

                    Timber.d("Screen is on WhatsApp's chat room. There is new voice note inside the chat room. Play it.")
                    playLastVoiceNote()

                } else {
                    Timber.d("Screen is on WhatsApp's chat room. New voice note is from another chat room. Ignore it.")
                }

            } else {
                Timber.d("Screen is NOT on WhatsApp's chat room. Play the last voice note.")
                playLastVoiceNote()
            }

        }, 1000L)
    }

    private fun initForeground() {

        // Request code 0 and flags 0; tapping the notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), 0)
        val builder: Notification.Builder

        // Channels exist from API level O; the application id serves both as channel id and as the
        // builder's channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(BuildConfig.APPLICATION_ID, "VoiceObserverService", NotificationManager.IMPORTANCE_DEFAULT)
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)

            builder = Notification.Builder(this, BuildConfig.APPLICATION_ID)
        } else {
            builder = Notification.Builder(this)
        }

        val noti = builder.setContentTitle("AppToTalk")
            .setContentText("Listening for incoming WhatsApp's voice note")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .build()
        // Id 100 identifies this ongoing notification.
        startForeground(100, noti)
    }

    /**
     * Watches one directory with java.nio WatchService. A background loop logs every event until
     * its key becomes invalid. Then it cancels the key and stops the service on the main thread.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun initWatchService(dir: File) {

        Timber.d("Initiate WatchService. Path: $dir")

        watchService = FileSystems.getDefault().newWatchService()

        // register
        try {
            val watchKey = dir.toPath().register(watchService,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_MODIFY,
                StandardWatchEventKinds.OVERFLOW,
                StandardWatchEventKinds.ENTRY_DELETE)


            coroutineScope.launch {
                Timber.d("Run inside background coroutine")
                while (true) {

                    // take blocks the IO thread until a registered key is signalled.
                    val key = watchService?.take() ?: continue

                    for (event in key.pollEvents()) {
                        Timber.d("WatchEvent: kind: ${event.kind()}, context: ${event.context()}")
                    }

                    // reset must follow draining the events or the key gets no further events;
                    // false means the key is no longer valid.
                    if (!key.reset()) {
                        // leave the loop once the key is no longer valid
                        key.cancel()
                        break
                    }
                }

                // explicitly use main thread scope
                withContext(Dispatchers.Main) {
                    Timber.d("Run inside main coroutine")

                    watchKey.cancel()

                    // stop the service
                    stopSelf()
                }
            }

        } catch (e: IllegalArgumentException) {
            // Both registration failures are only logged, and no loop is started.
            Timber.e(e)
        } catch (e: IOException) {
            Timber.e(e)
        }
    }
}
