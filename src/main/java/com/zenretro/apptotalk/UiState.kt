package com.zenretro.apptotalk

/**
 * UI state flags shared across the app.
 */
object UiState {

    /**
     * Plain mutable flags that start false and stay false until some code sets them.
     */
    var isOnWhatsApp = false

    var isOnWhatsAppChatRoom = false

}
