/*
 * Declares an empty class with no fields or methods of its own.
 */
package jp.renvomex.recoris.models

class MessageMediaButtonActive {
}
