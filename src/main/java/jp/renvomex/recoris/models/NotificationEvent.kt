package jp.renvomex.recoris.models

import jp.renvomex.recoris.managers.NotificationType

/**
 * Posted on EventBus when a scheduled rest reminder fires, so open screens can show it.
 */
class NotificationEvent(val title: String, val body: String, val notificationType: NotificationType?)
