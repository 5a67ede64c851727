package jp.renvomex.recoris.models

import android.util.Log
import com.google.gson.Gson
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Class contain list notification that is not finish
 */
class Notifications {
    companion object {
        val kTag: String = Notifications::class.java.simpleName

        /**
         * Malformed JSON is logged and yields an empty collection instead of throwing.
         */
        fun parse(json: String): Notifications {
            val notifications = Notifications()
            try {
                return Gson().fromJson(json, Notifications::class.java)
            } catch (e: Exception) {
                Log.e(kTag, e.localizedMessage)
            }
            return notifications
        }
    }

    /**
     * Copy-on-write lets callers iterate while entries are added or removed, since each write
     * copies the backing array.
     */
    private val notifications = CopyOnWriteArrayList<Notification>()
    
    /**
     * Convert this object to a JSON string
     */
    fun toJson(): String {
        return Gson().toJson(this, Notifications::class.java);
    }

    /**
     * Add new Notification to the collection
     */
    fun add(notification: Notification) {
        notifications.add(notification)
    }

    /**
     * Get total number of Notification
     *
     * @return : size
     */
    fun size(): Int {
        return notifications.size
    }

    /**
     * Get [notifications]
     *
     */
    fun get(): CopyOnWriteArrayList<Notification> {
        // Returns the live list, not a copy, so changes made through it alter this collection.
        return notifications
    }

    /**
     * Get list of future notification items
     *
     * @return : list of notification items
     */
    fun futureNotifications(): List<Notification> {
        val currentMillis = System.currentTimeMillis()
        Log.e(kTag, "currentMillis = $currentMillis")
        val filter = ArrayList<Notification>()
        for (alarm in notifications) {
            val alarmMillis = alarm.pausingTime
            // An entry whose time equals the current millisecond still counts as future.
            if (alarmMillis >= currentMillis) {
                filter.add(alarm)
            }
        }
        return filter
    }

    /**
     * Remove notified notifications by filtering from the notification list
     *
     * @param [futureNotifications] : future notifications
     */
    fun removeNotifiedNotifications(futureNotifications: List<Notification>) {
        // Despite the name, this removes every entry passed in; removal uses equals, and entries
        // not present are ignored.
        for (alarm in futureNotifications) {
            notifications.remove(alarm)
        }
    }
}
