/*
 * Kinds of rest reminder; each constant's name travels in alarm bundles.
 */
package jp.renvomex.recoris.managers

enum class NotificationType{
    REST_BEGIN,
    REST_NOTIFY,
    REST_END,
    REST_OVER,
    REST_PAUSE
}
