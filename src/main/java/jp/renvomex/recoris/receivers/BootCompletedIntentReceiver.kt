/*
 * Answers the boot-completed broadcast by posting a high-priority notification that opens
 * MainActivity when tapped; other actions are only logged. On Android O and later the builder is
 * tied to a channel whose id and name are both TAG. That channel is created before notify, since a
 * notification on a missing channel is not shown.
 */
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
import java.util.Date
import jp.renvomex.recoris.R
import jp.renvomex.recoris.screens.business.MainActivity

class BootCompletedIntentReceiver : BroadcastReceiver() {
    companion object {
        val TAG = BootCompletedIntentReceiver::class.java.simpleName
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.e(TAG, "ACTION " + intent?.action)

        // On BOOT_COMPLETED show a "ready" notification
        if (Intent.ACTION_BOOT_COMPLETED == intent?.action) {
            Log.e(TAG, "Boot Completed")
            val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Tapping the notification opens the app's screen.
            val notificationIntent = Intent(context, MainActivity::class.java)
            // Brings an existing MainActivity instance to the front and closes the activities
            // above it, instead of stacking a new one.
            notificationIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP

            val intent = PendingIntent.getActivity(context, 0, notificationIntent, 0)

            val builder = Notification.Builder(context)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(TAG)
            }

            var notification = builder.setContentTitle("Boot Completed")
                    .setContentText("RECORiS is ready to use!")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentIntent(intent)
                    .build()
            notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(TAG,
                        TAG, NotificationManager.IMPORTANCE_HIGH)
                notificationManager.createNotificationChannel(channel)
            }

            // Seconds since the epoch, kept within Int range. For example, 5,000,000,000,000 ms
            // gives 5,000,000,000 s, and modulo 2,147,483,647 that is 705,032,706. Two boots in
            // the same second reuse an id, so the later notification replaces the earlier one.
            val notifyID = ((Date().time) / 1000 % Integer.MAX_VALUE).toInt()


            notificationManager.notify(notifyID, notification)
        }
    }
}
