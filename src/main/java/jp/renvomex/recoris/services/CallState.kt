/*
 * Outcomes of a call, inferred from audio focus changes and posted in call events.
 */
package jp.renvomex.recoris.services

enum class CallState {
    ENDED, CANCELLED, NEW_CALL;
}
