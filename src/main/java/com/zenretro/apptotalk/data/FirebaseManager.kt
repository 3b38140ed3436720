/*
 * Sends user feedback in two dependent steps. The log file is uploaded to Firebase Storage under
 * logs/, and only after that succeeds is a document added to the Firestore feedback collection
 * that names the uploaded file. Every path ends in exactly one callback: onFailure when the file
 * is missing or either step fails, and onSuccess only after the document is written. Both remote
 * outcomes also log an analytics event.
 */
package com.zenretro.apptotalk.data

import android.net.Uri
import android.os.Build
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.zenretro.apptotalk.AppAnalytics
import java.io.File
import timber.log.Timber

object FirebaseManager {

    fun sendFeedback(content: String, file: File, callback: Callback) {
        if (!file.exists()) {
            Timber.d("Failed to upload the logs. Logs file not exist.")
            callback.onFailure()
            return
        }

        // For example, "log.txt" with millis 12345 becomes
        // "log_<MANUFACTURER>_<MODEL>_<DEVICE>_12345.txt", so repeated uploads from one device get
        // distinct names.
        var fileName = file.name.removeSuffix(".txt")
        fileName = "${fileName}_${Build.MANUFACTURER}_${Build.MODEL}_${Build.DEVICE}_${System.currentTimeMillis()}.txt"
        val storageRef = Firebase.storage.reference.child("logs/${fileName}")
        val uri = Uri.fromFile(file)

        Timber.d("Uploading logs: $fileName")
        storageRef.putFile(uri)
            .addOnSuccessListener {
                Timber.d("Logs uploaded successfully")

                val db = Firebase.firestore
                // createdAt is filled in by the server when the write lands, not by the device
                // clock.
                val feedback = hashMapOf(
                    "content" to content,
                    "fileName" to fileName,
                    "createdAt" to FieldValue.serverTimestamp()
                )
                Timber.d("Send feedback: $feedback")
                db.collection("feedback")
                    .add(feedback)
                    .addOnSuccessListener {
                        Timber.d("Feedback sent successfully")
                        AppAnalytics.logEvent(AppAnalytics.Event.SEND_FEEDBACK_SUCCESS)
                        callback.onSuccess()
                    }
                    .addOnFailureListener{
                        Timber.d("Failed to send the feedback. Error: $it")
                        AppAnalytics.logEvent(AppAnalytics.Event.SEND_FEEDBACK_FAILURE)
                        callback.onFailure()
                    }
            }
            .addOnFailureListener {
                Timber.d("Failed to upload the logs. Error: $it")
                AppAnalytics.logEvent(AppAnalytics.Event.SEND_FEEDBACK_FAILURE)
                callback.onFailure()
            }
    }

    /**
     * Each sendFeedback call delivers exactly one of these two calls, from the task listeners or
     * from the missing-file check.
     */
    interface Callback {
        fun onSuccess()
        fun onFailure()
    }
}
