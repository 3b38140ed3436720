/*
 * Receives posted status-bar notifications and forwards only those whose package is
 * WhatsAppUtils.PACKAGE_NAME to WhatsAppUtils.proceedNotification. MyAccService uses the same
 * handler for its notification events, so either service can feed it.
 */
package com.zenretro.apptotalk.service

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.zenretro.apptotalk.WhatsAppUtils
import timber.log.Timber

class MyNotificationListenerService : NotificationListenerService() {

    override fun onNotificationPosted(notification: StatusBarNotification?) {
        super.onNotificationPosted(notification)

        // A null notification is ignored without logging.
        if (notification == null) return

        if (notification.packageName != WhatsAppUtils.PACKAGE_NAME) {
            Timber.d("Notification not from whatsapp, but: ${notification.packageName}")
            return
        }

        val noti: Notification = notification.notification
        Timber.d(noti.toString())

        WhatsAppUtils.proceedNotification(noti)
    }

}
