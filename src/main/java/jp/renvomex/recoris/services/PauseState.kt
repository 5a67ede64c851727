/*
 * Reasons recording pauses, each carrying a fixed integer value.
 */
package jp.renvomex.recoris.services

enum class PauseState(val value: Int) {
    ManualPause(1),
    AutoPause(2),
    RestPause(3);
}
