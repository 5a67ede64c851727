package jp.renvomex.recoris.receivers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.Date
import jp.renvomex.recoris.R
import jp.renvomex.recoris.managers.NotificationManager as RestNotificationManager
import jp.renvomex.recoris.managers.NotificationType
import jp.renvomex.recoris.models.NotificationEvent
import jp.renvomex.recoris.screens.business.MainActivity
import org.greenrobot.eventbus.EventBus

/**
 * Receives the rest reminder alarms that [RestNotificationManager] schedules, shows each one as a
 * system notification and posts it on EventBus for the screens that are open.
 */
class NotificationPublisher : BroadcastReceiver() {
    companion object {
        val TAG: String = NotificationPublisher::class.java.simpleName
    }

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without the bundle shows nothing and posts no event.
        val bundle = intent.getBundleExtra(RestNotificationManager.NOTIFICATION_BUNDLE) ?: return
        val title = bundle.getString(RestNotificationManager.NOTIFICATION_TITLE).orEmpty()
        val body = bundle.getString(RestNotificationManager.NOTIFICATION_BODY).orEmpty()
        // The type travels as the enum name, see NotificationType.
        val notificationType = bundle.getString(RestNotificationManager.NOTIFICATION_TYPE)?.let {
            // valueOf throws for a name that no constant has. Renaming a NotificationType constant
            // breaks alarms already scheduled under the old name.
            NotificationType.valueOf(it)
        }
        Log.e(TAG, "onReceive " + notificationType + " " + title)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Tapping the notification brings back the running screen instead of stacking a new one.
        val notificationIntent = Intent(context, MainActivity::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // With request code 0 and FLAG_UPDATE_CURRENT, every reminder shares one PendingIntent.
        // FLAG_IMMUTABLE is required from Android 12 on.
        val pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // From Android O a notification must name a channel; it is created under the same id
        // before notify is called, and creating it again does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The class name serves as channel id and name. Changing it makes a new channel, while
            // the old one keeps the user's settings.
            val channel = NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        // setDefaults and setPriority only take effect below Android O; from O on, the channel's
        // IMPORTANCE_HIGH decides.
        val notification = NotificationCompat.Builder(context, TAG)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build()

        // Seconds since the epoch as the id, so reminders that fire at different times stay
        // listed side by side.
        val notifyID = ((Date().time) / 1000 % Integer.MAX_VALUE).toInt()
        // e.g. 1500000000000 ms gives id 1500000000. Two reminders in the same second share an id,
        // and the later one replaces the earlier.
        notificationManager.notify(notifyID, notification)

        EventBus.getDefault().post(NotificationEvent(title, body, notificationType))
    }
}
