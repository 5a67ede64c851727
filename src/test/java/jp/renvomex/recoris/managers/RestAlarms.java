package jp.renvomex.recoris.managers;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;

import java.util.Calendar;
import java.util.List;

import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import jp.renvomex.recoris.AppHost;

/**
 * The rest and pause alarms as the AlarmManager holds them.
 */
public final class RestAlarms {
   private RestAlarms() {
   }

   /** Scheduled alarms, earliest first. */
   public static List<ScheduledAlarm> scheduled() {
      AlarmManager alarmManager = (AlarmManager) AppHost.application().getSystemService(Context.ALARM_SERVICE);
      List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
      // Sorting by trigger time lets the tests index the alarms in firing order.
      alarms.sort((a, b) -> Long.compare(a.triggerAtTime, b.triggerAtTime));
      return alarms;
   }

   /** The alarm's NotificationType name, title or body, as NotificationPublisher will read them. */
   public static String extra(ScheduledAlarm alarm, String key) {
      Bundle bundle = shadowOf(alarm.operation).getSavedIntent()
            .getBundleExtra(NotificationManager.Companion.getNOTIFICATION_BUNDLE());
      return bundle.getString(key);
   }

   public static String kind(ScheduledAlarm alarm) {
      return extra(alarm, NotificationManager.Companion.getNOTIFICATION_TYPE());
   }

   /** How many reminders of the given interval fit between now and midnight, at most 60. */
   public static int remindersBeforeMidnight(int intervalSeconds) {
      Calendar now = Calendar.getInstance();
      // This is seconds since local midnight. At 22:30:00 it is 81000, leaving 5400 s: no reminder
      // at 7200 s, and 90 at 60 s, capped to 60.
      int passed = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
      // Integer division drops a partial interval left at the end of the day.
      return Math.min(60, (86400 - passed) / intervalSeconds);
   }
}
