/*
 * Receives accessibility events and splits them by type. Notification-state changes from
 * WhatsAppUtils.PACKAGE_NAME are handed to WhatsAppUtils.proceedNotification when their parcelable
 * data is a Notification. Window-state changes keep the shared UiState flags isOnWhatsApp and
 * isOnWhatsAppChatRoom current. VoiceObserverService reads the chat-room flag before it decides
 * whether to play a voice note. Events of other types are looked at only while the chat-room flag
 * is set.
 */
package com.zenretro.apptotalk.service

import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.view.accessibility.AccessibilityEvent
import com.zenretro.apptotalk.UiState
import com.zenretro.apptotalk.WhatsAppUtils
import timber.log.Timber

class MyAccService : AccessibilityService() {

    override fun onCreate() {
        super.onCreate()
        Timber.d("onCreate")
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        Timber.d("onServiceConnected")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {

        if (event == null) return

        if (event.eventType == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {

            // Notifications from other apps are logged and dropped before their data is read.
            if (event.packageName != WhatsAppUtils.PACKAGE_NAME) {
                Timber.d("Notification not from WhatsApp, but: ${event.packageName}")
                return
            }

            Timber.d("onAccessibilityEvent, event: $event")
            val data = event.parcelableData
            Timber.d("$data")

            if (data is Notification) {
                WhatsAppUtils.proceedNotification(data)

            } else {
                Timber.d("Data is not Notification.....")
            }


        } else if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {

            Timber.d("onAccessibilityEvent, event: $event")

            if (event.packageName == WhatsAppUtils.PACKAGE_NAME) {

                // isOnWhatsAppChatRoom follows WhatsApp's own windows, and is also cleared when a
                // window from another non-systemui package comes to the front.
                UiState.isOnWhatsApp = true

                // Only the window class com.whatsapp.Conversation counts as a chat room, and any
                // other WhatsApp window sets the flag back to false.
                if (event.className == "com.whatsapp.Conversation") {
                    Timber.d("Screen is on WhatsApp: Chat room")
                    UiState.isOnWhatsAppChatRoom = true
                } else {
                    Timber.d("Screen is on WhatsApp: NOT Chat room")
                    UiState.isOnWhatsAppChatRoom = false
                }

            } else if (event.packageName != "com.android.systemui") {

                // Windows from com.android.systemui never reach this branch, so they leave both
                // flags as they were.
                Timber.d("Screen is NOT on WhatsApp")

                UiState.isOnWhatsApp = false
                UiState.isOnWhatsAppChatRoom = false

            }

        } else if (UiState.isOnWhatsAppChatRoom) {
            event.source
        }
    }

    override fun onInterrupt() {
        Timber.d("onInterrupt")
    }

}
