/*
 * Sends boot broadcasts to the app and checks the notifications it posts. The locked-boot
 * broadcast, sent straight to BootCompletedIntentReceiver, must post none. The normal boot
 * broadcast to the package must post exactly one, with its title, its text, a high-importance
 * channel and auto-cancel.
 */
package jp.renvomex.recoris.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedIntentReceiverTest {

   @Test
   public void bootShowsTheReadyNotification() {
      Application app = RuntimeEnvironment.getApplication();
      NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
      app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED).setClass(app, BootCompletedIntentReceiver.class));
      // Broadcasts are delivered on the main looper, so it is run until idle before counting.
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(0, shadowOf(manager).size());

      app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(1, shadowOf(manager).size());
      Notification notification = shadowOf(manager).getAllNotifications().get(0);
      assertEquals("Boot Completed", shadowOf(notification).getContentTitle());
      assertEquals("RECORiS is ready to use!", shadowOf(notification).getContentText());
      assertEquals(NotificationManager.IMPORTANCE_HIGH,
            manager.getNotificationChannel(notification.getChannelId()).getImportance());
      // Auto-cancel is tested as one bit, since other flags may be set as well.
      assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
   }
}
