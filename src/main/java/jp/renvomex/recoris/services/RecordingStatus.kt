/*
 * Lists the states that RecordingPresenter's status setter dispatches on.
 */
package jp.renvomex.recoris.services

@Suppress("EnumEntryName")
enum class RecordingStatus {
    IDLE,
    PREPARING,
    RECORDING,
    PAUSING,
    RESUMING,
    STOPPING
}
