/*
 * Schedules rest-related reminders as exact wake-up alarms that broadcast to
 * NotificationPublisher, each carrying a title, body and NotificationType name in a bundle extra.
 * Every scheduled alarm is also added to a Notifications list holding recording id, trigger time
 * and request code. That list is written to preferences as JSON after each change, and init reads
 * it back. Rest milestones are mirrored into SessionManager. removeAllNotifications zeroes those
 * milestones and cancels pending alarms by rebuilding their PendingIntents from the stored request
 * codes. pausingTimerSeconds, taken from the user's alert minutes, spaces the repeated over-rest
 * reminders.
 */
package jp.renvomex.recoris.managers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import java.util.Calendar
import java.util.Date
import java.util.Random
import jp.renvomex.recoris.BuildConfig
import jp.renvomex.recoris.MainApplication
import jp.renvomex.recoris.R
import jp.renvomex.recoris.models.Notification
import jp.renvomex.recoris.models.Notifications
import jp.renvomex.recoris.receivers.NotificationPublisher
import jp.renvomex.recoris.utilities.Constants
import kotlin.math.roundToInt

class NotificationManager {
    /**
     * Refreshes the reminder interval from the current user's alert minutes, scaled by
     * BuildConfig.TimeScale and truncated by toInt.
     */
    private fun updatePauseDuration() {
        var user = SessionManager.getInstance().getUser()

        // With no user in the session, the previous interval stays in force; the first time, that
        // is the AlertCycle default set in init.
        if (user == null) {
            return;
        }
        // Example: if getAlertMinutes returned 15 and TimeScale were 60, the interval would be 900
        // seconds.
        pausingTimerSeconds = (user.getAlertMinutes() * BuildConfig.TimeScale).toInt()
        Log.e(TAG, "pausingTimerSeconds -> " + pausingTimerSeconds)
    }


    /**
     * Stores the rest start in SessionManager and schedules one alarm at beginRestTime whose body
     * shows endRestTime as hours and minutes.
     */
    fun setBeginRestingNotification(beginRestTime: Calendar, endRestTime: Calendar, recordingId: Int) {
        SessionManager.getInstance().setBeginRestTime(beginRestTime.timeInMillis)
        updatePauseDuration()
        val endRestTimeString = Constants.dateFormatHhMm.format(endRestTime.time)
        val notificationTitle = resource.getString(R.string.title_rest_begin)
        val notificationBody = resource.getString(R.string.message_rest_begin,endRestTimeString)
        val notificationType = NotificationType.REST_BEGIN
        val context = MainApplication.getContext()
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        val intent = Intent(context, NotificationPublisher::class.java)
        val bundle = Bundle()
        bundle.putString(NOTIFICATION_TITLE, notificationTitle)
        bundle.putString(NOTIFICATION_BODY, notificationBody)
        bundle.putString(NOTIFICATION_TYPE, notificationType.name)
        intent.putExtra(NOTIFICATION_BUNDLE, bundle)
        // A random code in 0 until Int.MAX_VALUE keeps this alarm's PendingIntent distinct from
        // earlier ones, so scheduling it does not overwrite or replace them.
        val requestCode = randomRequestCode()
        // FLAG_UPDATE_CURRENT means an existing PendingIntent with the same request code receives
        // these extras rather than keeping older ones.
        val pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = Notification(recordingId, beginRestTime.timeInMillis, requestCode)
        notification.title = notificationTitle
        notification.body = notificationBody
        // The entry is kept so removeAllNotifications can later rebuild this PendingIntent from
        // its request code and cancel it.
        notifications.add(notification)
        alarmManager!!.setExact(AlarmManager.RTC_WAKEUP, beginRestTime.timeInMillis, pendingIntent)
        // Persisting after each scheduling keeps the stored list in step with the alarms across
        // process restarts.
        PreferencesManager.getInstance().putString(NOTIFICATION_LIST,notifications.toJson())
    }

    /**
     * Same flow as the rest-begin alarm but fires at notifyTime; the body gets the formatted end
     * time plus BuildConfig.AlertCycle rounded to an Int.
     */
    fun setNotifyEndRestTimeNotification(notifyTime: Calendar, endRestTime: Calendar, recordingId: Int) {
        SessionManager.getInstance().setNotifyRestTime(notifyTime.timeInMillis)
        updatePauseDuration()
        val endRestTimeString = Constants.dateFormatHhMm.format(endRestTime.time)
        val notificationTitle = resource.getString(R.string.title_rest_notify)
        val notificationBody = resource.getString(R.string.message_rest_notify,endRestTimeString,BuildConfig.AlertCycle.roundToInt())
        val notificationType = NotificationType.REST_NOTIFY
        val context = MainApplication.getContext()
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        val intent = Intent(context, NotificationPublisher::class.java)
        val bundle = Bundle()
        bundle.putString(NOTIFICATION_TITLE, notificationTitle)
        bundle.putString(NOTIFICATION_BODY, notificationBody)
        bundle.putString(NOTIFICATION_TYPE, notificationType.name)
        intent.putExtra(NOTIFICATION_BUNDLE, bundle)
        val requestCode = randomRequestCode()
        val pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = Notification(recordingId, notifyTime.timeInMillis, requestCode)
        notification.title = notificationTitle
        notification.body = notificationBody
        notifications.add(notification)
        alarmManager!!.setExact(AlarmManager.RTC_WAKEUP, notifyTime.timeInMillis, pendingIntent)
        PreferencesManager.getInstance().putString(NOTIFICATION_LIST,notifications.toJson())
    }


    /**
     * Same flow again, firing exactly at endRestTime with the REST_END type and title.
     */
    fun setEndRestTimeNotification(endRestTime: Calendar, recordingId: Int) {
        SessionManager.getInstance().setEndRestTime(endRestTime.timeInMillis)

        updatePauseDuration()
        val endRestTimeString = Constants.dateFormatHhMm.format(endRestTime.time)
        val notificationTitle = resource.getString(R.string.title_rest_end)
        val notificationBody = resource.getString(R.string.message_rest_end,endRestTimeString)
        val notificationType = NotificationType.REST_END
        val context = MainApplication.getContext()
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        val intent = Intent(context, NotificationPublisher::class.java)
        val bundle = Bundle()
        bundle.putString(NOTIFICATION_TITLE, notificationTitle)
        bundle.putString(NOTIFICATION_BODY, notificationBody)
        bundle.putString(NOTIFICATION_TYPE, notificationType.name)
        intent.putExtra(NOTIFICATION_BUNDLE, bundle)
        val requestCode = randomRequestCode()
        val pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = Notification(recordingId, endRestTime.timeInMillis, requestCode)
        notification.title = notificationTitle
        notification.body = notificationBody
        notifications.add(notification)
        alarmManager!!.setExact(AlarmManager.RTC_WAKEUP, endRestTime.timeInMillis, pendingIntent)
        PreferencesManager.getInstance().putString(NOTIFICATION_LIST,notifications.toJson())
    }

    @JvmOverloads
    fun setOverRestTimeNotification(overRestTime: Calendar, recordingId: Int, isPause: Boolean = false) {
        Log.e(TAG, "setOverRestTimeNotification isPause = " + isPause)
        SessionManager.getInstance().setOverRestTime(overRestTime.timeInMillis)
        updatePauseDuration()
        // The first reminder fires one full interval after overRestTime, not at it.
        val startTime = overRestTime.timeInMillis + pausingTimerSeconds * 1000
        // Request codes here are sequential from the list size plus one rather than random, one
        // per reminder.
        val requestCodeStart = notifications.size() + 1
        val numberOfNotification = calculateNumberOfNotification()
        Log.d(TAG,"setOverRestTimeNotification: "+numberOfNotification)
        // Example: with 4 stored entries and 3 reminders, codes run 5, 6, 7. If the count is 0,
        // the range is empty and only the unchanged list is persisted.
        val requestCodeEnd = requestCodeStart - 1 + numberOfNotification
        for (i in requestCodeStart..requestCodeEnd) {
            // Example: overRestTime 12:00:00 with a 900-second interval gives triggers at 12:15,
            // 12:30, 12:45.
            val triggerAt = startTime + pausingTimerSeconds * 1000 * (i - requestCodeStart)
            val context = MainApplication.getContext()
            val notificationBody: String
            val notificationTitle: String
            // The interval converted back through TimeScale and rounded; every reminder in the run
            // shows this same figure.
            val passedMinutes = Math.round(pausingTimerSeconds / BuildConfig.TimeScale).toInt()
            notificationTitle = resource.getString(if (isPause){R.string.pause_over_time_title} else {R.string.title_rest_over})
            notificationBody = if (isPause){
                resource.getString(R.string.pause_over_time_body)
            }else
                resource.getString(R.string.message_rest_over,passedMinutes)

            // Paused runs use the pause title and body and the REST_PAUSE type; otherwise the
            // REST_OVER text includes passedMinutes.
            val notificationType = if (isPause){NotificationType.REST_PAUSE}else{NotificationType.REST_OVER}

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
            val intent = Intent(context, NotificationPublisher::class.java)
            val bundle = Bundle()
            bundle.putString(NOTIFICATION_TITLE, notificationTitle)
            bundle.putString(NOTIFICATION_BODY, notificationBody)
            bundle.putString(NOTIFICATION_TYPE, notificationType.name)
            intent.putExtra(NOTIFICATION_BUNDLE, bundle)
            val pendingIntent = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val notification = Notification(recordingId, triggerAt, i)
            notification.title = notificationTitle
            notification.body = notificationBody
            notifications.add(notification)
            alarmManager!!.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            Log.e(TAG, "-> " + "Schedule over rest time at: " + Constants.dateFormatHhMmSs.format(Date(triggerAt))+" - "+i)
        }
        // Persisted once after the loop rather than per reminder.
        PreferencesManager.getInstance().putString(NOTIFICATION_LIST,notifications.toJson())
    }

    /**
     * Resets all four rest milestones in SessionManager to 0 and cancels the alarms returned by
     * futureNotifications().
     */
    fun removeAllNotifications() {
        Log.e(TAG, "removeAllNotifications")
        SessionManager.getInstance().setBeginRestTime(0)
        SessionManager.getInstance().setNotifyRestTime(0)
        SessionManager.getInstance().setEndRestTime(0)
        SessionManager.getInstance().setOverRestTime(0)
        val notifications = notifications.futureNotifications()
        val context = MainApplication.getContext()
        // An intent without extras still matches the scheduled PendingIntents because
        // PendingIntent identity ignores extras; only component and request code matter here.
        val intent = Intent(context, NotificationPublisher::class.java)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        for (notification in notifications) {
            Log.e(TAG, "Cancelled requestCode = " + notification.requestCode)
            val pendingIntent = PendingIntent.getBroadcast(context, notification.requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            alarmManager!!.cancel(pendingIntent)
        }
        // Only the cancelled entries are dropped from the stored list before it is persisted.
        this.notifications.removeNotifiedNotifications(notifications)
        PreferencesManager.getInstance().putString(NOTIFICATION_LIST,this.notifications.toJson())
    }

    /**
     * Application resources, used to build the localized titles and bodies.
     */
    private val resource: Resources
    /**
     * In-memory copy of the persisted schedule; init replaces this empty list with the parsed one.
     */
    private var notifications: Notifications = Notifications()
    /**
     * Seconds between repeated over-rest reminders; the count calculation divides by it, so it
     * must be positive.
     */
    private var pausingTimerSeconds : Int

    // Number of reminders that fit between now and midnight, capped at 60
    private fun calculateNumberOfNotification(): Int {

        // Counts from the current wall-clock time, not from the over-rest time passed to the
        // caller.
        val nowCalendar = Calendar.getInstance()
        val h = nowCalendar[Calendar.HOUR_OF_DAY] * 3600
        val m = nowCalendar[Calendar.MINUTE] * 60
        val s = nowCalendar[Calendar.SECOND]
        val totalSeconds = h + m + s
        val totalDaySeconds = Constants.kDefaultNumberOfSeconds
        // Seconds left before kDefaultNumberOfSeconds, measured from the seconds already elapsed
        // today.
        val secondsToMidnight = totalDaySeconds - totalSeconds
        // Integer division floors the count: 7200 seconds left with a 900-second interval gives 8,
        // and 1000 seconds left gives 1.
        val numberOfNotification = secondsToMidnight / pausingTimerSeconds
        // The result is the smaller of the computed count and BuildConfig.MaxNotifications.
        return if (numberOfNotification < BuildConfig.MaxNotifications) numberOfNotification else BuildConfig.MaxNotifications
    }

    private fun randomRequestCode(): Int {
        return Random().nextInt(Integer.MAX_VALUE)
    }

    companion object {
        fun getInstance(): NotificationManager {
            if (notificationManager == null)
                return NotificationManager()
            return notificationManager as NotificationManager

        }

        private var notificationManager : NotificationManager? = null
        val TAG = NotificationManager::class.java.simpleName
        /**
         * Keys prefixed with the class name; NOTIFICATION_LIST is the preferences key for the JSON
         * schedule, and the others are intent or bundle extra keys.
         */
        val NOTIFICATION_BUNDLE = TAG + ".NOTIFICATION_BUNDLE"
        val NOTIFICATION_LIST = TAG + ".NOTIFICATION_LIST"
        val NOTIFICATION_FLAG = TAG + ".NOTIFICATION_FLAG"
        val NOTIFICATION_TYPE = TAG + ".NOTIFICATION_TYPE"
        val NOTIFICATION_TITLE = TAG + ".NOTIFICATION_TITLE"
        val NOTIFICATION_BODY = TAG + ".NOTIFICATION_BODY"
    }

    init {
        val context = MainApplication.getContext()
        this.resource = context.resources
        // Default interval, rounded to whole seconds, used whenever no user is available.
        pausingTimerSeconds = (BuildConfig.AlertCycle * BuildConfig.TimeScale).roundToInt()
        val notifications = PreferencesManager.getInstance().getString(NOTIFICATION_LIST)
        // Restores the schedule saved by earlier instances so cancellation can still find their
        // request codes.
        this.notifications = Notifications.parse(notifications)
        // Runs last so a logged-in user's alert minutes override the default interval.
        updatePauseDuration()

    }
}
