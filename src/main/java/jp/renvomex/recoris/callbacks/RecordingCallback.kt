/*
 * Listener contract through which call and session events, recording status, counter or
 * notification-type updates, start errors, dialog visibility and rest-time prompts reach an
 * implementer.
 */
package jp.renvomex.recoris.callbacks

import jp.renvomex.recoris.managers.NotificationType
import jp.renvomex.recoris.services.RecordingStatus

interface RecordingCallback {
    fun onCallStarted()
    fun onCallEnded()
    fun onSessionExpired()
    fun recordingUpdated(status: RecordingStatus)
    fun recordingUpdated(counter: String)
    fun recordingUpdated(notificationType: NotificationType)
    fun onStartRecordingError()

    fun onShowDialog()
    fun onHideDialog()
    fun onRestTime()
}
