// Stand-in for Firebase Analytics (an analytics service, not served here): it logs each event to
// logcat under the tag "FirebaseAnalytics" and sends nothing.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics {

    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "logEvent: $name, params: $params")
    }
}
