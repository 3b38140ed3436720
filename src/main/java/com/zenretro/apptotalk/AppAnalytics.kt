/*
 * Sends named custom events to Firebase Analytics. Callers pass one of the string constants in
 * Event to logEvent, which writes a Timber debug line and then forwards the bare name with no
 * parameters. The Firebase instance is fetched once, when the object is first used.
 */
package com.zenretro.apptotalk

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import timber.log.Timber

/**
 * Custom events list for Firebase Analytics.
 */
object AppAnalytics {

    /**
     * The event names are plain strings, so any value added here must follow Firebase's rules for
     * custom event names: letters, digits and underscores, starting with a letter.
     */
    object Event {
        const val CLICK_TOGGLE_BUTTON = "click_toggle_button"
        const val CLICK_GRANT_PERMISSION_BUTTON = "click_grant_permission_button"
        const val CLICK_INSTALL_WHATSAPP_BUTTON = "click_install_whatsapp_button"
        const val CLICK_PLAY_BUTTON = "click_play_button"

        const val CLICK_WHATSAPP_MENU = "click_whatsapp_menu"
        const val CLICK_FEEDBACK_MENU = "click_feedback_menu"
        const val CLICK_SHARE_MENU = "click_share_menu"
        const val CLICK_ABOUT_MENU = "click_about_menu"

        const val SEND_FEEDBACK_SUCCESS = "send_feedback_success"
        const val SEND_FEEDBACK_FAILURE = "send_feedback_failure"
        const val CLICK_SEND_FEEDBACK_BUTTON = "click_send_feedback_button"
        const val CLICK_ABOUT_LINK = "click_about_link"
        const val CLICK_VOICEPING_LINK = "click_voiceping_link"

        const val PLAY_VOICE_NOTE_AUTOMATICALLY = "play_voice_note_automatically"
        const val PLAY_VOICE_NOTE_MANUALLY = "play_voice_note_manually"
    }

    private val firebaseAnalytics: FirebaseAnalytics = Firebase.analytics

    fun logEvent(event: String) {
        Timber.d("Firebase Analytics, logEvent: $event")
        firebaseAnalytics.logEvent(event, null)
    }
}
