package jp.renvomex.recoris.models

/**
 * A scheduled reminder. [pausingTime] is when it fires, in epoch milliseconds, and [requestCode]
 * is the code of its PendingIntent, needed again to cancel it.
 */
class Notification(val recordingId: Int, val pausingTime: Long, val requestCode: Int) {
    /**
     * These start empty, and the adapter shows them exactly as they are set.
     */
    var title: String = ""
    var body: String = ""
}
