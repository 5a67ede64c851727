/*
 * Delegate handed the affected Recording when it is started, stopped or recorded.
 */
package jp.renvomex.recoris.managers

import jp.renvomex.recoris.models.Recording

interface RecorderDelegate {
    fun onStartedRecording(recording : Recording)
    fun onStoppedRecording(recording : Recording)
    fun onRecordedRecording(recording : Recording)
}
