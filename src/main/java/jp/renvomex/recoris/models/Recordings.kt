/*
 * Keeps one shared list of pending recordings in the companion's pendingRecordings and mirrors it
 * as JSON in preferences under the kTag key. loadRecodings replaces the in-memory list with the
 * stored copy, while addRecording and delRecording change it in memory and then call
 * saveRecordings, which writes the whole list back. Each save overwrites the stored string, so
 * loadRecodings must run before any add or delete; otherwise the first save replaces the stored
 * entries with only what is in memory.
 */
package jp.renvomex.recoris.models

import android.util.Log
import com.google.gson.Gson
import jp.renvomex.recoris.managers.PreferencesManager

/**
 * Class [Recordings] contains list of [Recording] item
 */
class Recordings {

    companion object {
        val kTag = Recordings::class.java.simpleName

        /**
         * Starts empty and is replaced as a whole by loadRecodings, so references kept to the
         * earlier object stop following it.
         */
        var pendingRecordings = Recordings()

        /**
         * Parse a json from String to Object
         */
        fun parse(json: String): Recordings {
            // Malformed JSON gives an empty Recordings instead of an exception.
            try {
                return Gson().fromJson(json, Recordings::class.java)
            } catch (e: Exception) {
                return Recordings()
            }
        }

        /**
         * Load recording from preferences
         */
        fun loadRecodings() {
            val preferencesManager = PreferencesManager.getInstance()
            val s = preferencesManager.getString(kTag)
            pendingRecordings = parse(s);
            Log.e(kTag, "Getting pending recording... ${pendingRecordings.recordings.size}")
            for (recording in pendingRecordings.recordings) {
                Log.e(kTag, "\n-> recording ${recording.recordingId} ${recording.filePath} ${recording.isHasNext}")
            }
        }

        /**
         * Save [pendingRecordings]
         */
        fun saveRecordings() {
            val json = pendingRecordings.toJson();
            PreferencesManager.getInstance().putString(kTag, json)
            Log.e(kTag, "setting pending recording... ${pendingRecordings.recordings.size}")
        }

        /**
         * Add new recording to preferences
         *
         * @param [recording] : the record need to add
         */
        fun addRecording(recording: Recording) {
            val preSize = pendingRecordings.recordings.size
            // There is no duplicate check, so adding the same recording twice stores it twice.
            pendingRecordings.recordings.add(recording)
            Log.e(kTag, "Added new recording $preSize -> ${pendingRecordings.recordings.size}")
            for (recording in pendingRecordings.recordings) {
                Log.e(kTag, "\n-> recording ${recording.recordingId} ${recording.filePath} ${recording.isHasNext}")
            }
            saveRecordings()
        }

        /**
         * Delete [recording] from preferences
         *
         * @param [recording] : the record need to delete
         */
        fun delRecording(recording: Recording) {
            val preSize = pendingRecordings.recordings.size
            // Removes only the first equal entry; delete() and the save still run when the
            // recording was not in the list.
            pendingRecordings.recordings.remove(recording)
            recording.delete()
            Log.e(kTag, "Deleted new recording $preSize -> ${pendingRecordings.recordings.size}")
            for (recording in pendingRecordings.recordings) {
                Log.e(kTag, "\n-> recording ${recording.recordingId} ${recording.filePath} ${recording.isHasNext}")
            }
            saveRecordings()
        }
    }

    var recordings = ArrayList<Recording>()

    /**
     * Convert [Recordings] to String
     */
    fun toJson(): String {
        return Gson().toJson(this, Recordings::class.java);
    }
}
