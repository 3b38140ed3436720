// Stand-in for Cloud Firestore (a server that can't be had here): each added document is stored
// as JSON, with a new id, at <folder>/<collection>/<id>.json in the same local folder as
// FirebaseStorage; a server timestamp is written as the time of storing, in milliseconds.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.util.UUID
import org.json.JSONObject

class FirebaseFirestore {

    fun collection(collectionPath: String) = CollectionReference(collectionPath)
}

class CollectionReference(private val path: String) {

    /**
     * Gives the stored document's file, or fails with the error when the folder can't be written.
     */
    fun add(data: Any): Task<File> = try {
        val now = System.currentTimeMillis()
        val json = JSONObject()
        for ((key, value) in data as Map<*, *>) {
            json.put(key.toString(), if (value === FieldValue.SERVER_TIMESTAMP) now else value)
        }
        val dir = File(FirebaseStorage.localDir, path)
        dir.mkdirs()
        val file = File(dir, UUID.randomUUID().toString() + ".json")
        file.writeText(json.toString())
        Tasks.forResult(file)
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}

object FieldValue {
    internal val SERVER_TIMESTAMP = Any()

    fun serverTimestamp(): Any = SERVER_TIMESTAMP
}
