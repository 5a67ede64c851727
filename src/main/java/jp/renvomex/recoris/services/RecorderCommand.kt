/*
 * Commands for the recorder service; each travels by name as an intent extra.
 */
package jp.renvomex.recoris.services

enum class RecorderCommand {
    LOCATE,
    RECORD,
    PAUSE,
    RESUME,
    STOP,
    CALL_STATE
}
