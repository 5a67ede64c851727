/*
 * Checks the rest alarms NotificationManager hands to the AlarmManager, read back through
 * RestAlarms: the order, trigger times, request codes and texts of over-rest reminders, and which
 * alarms removeAllNotifications cancels. The reminder spacing comes from the session user's
 * alertMinutes, set through alertEvery. The expected counts depend on the time of day, through
 * remindersBeforeMidnight.
 */
package jp.renvomex.recoris.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import jp.renvomex.recoris.AppHost;
import jp.renvomex.recoris.models.User;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {
   @Before
   public void setUp() {
      new AppHost();
   }

   /**
    * Puts a user holding only an id and alertMinutes into the session, which sets the reminder
    * spacing.
    */
   private static void alertEvery(int minutes) {
      SessionManager.getInstance().setUser(User.parse("{\"userId\":\"3\",\"alertMinutes\":" + minutes + "}"));
   }

   @Test
   public void overTimeRemindersFillTheDayInSequence() {
      alertEvery(120);
      Calendar end = Calendar.getInstance();
      NotificationManager.Companion.getInstance().setBeginRestingNotification(end, end, 7);
      NotificationManager.Companion.getInstance().setOverRestTimeNotification(end, 7, false);
      List<ScheduledAlarm> alarms = RestAlarms.scheduled();
      assertEquals("REST_BEGIN", RestAlarms.kind(alarms.remove(0)));
      // At 120 minutes the spacing is 7200 s; at 18:00, 21600 s remain before midnight, so 3
      // reminders are expected.
      assertEquals(RestAlarms.remindersBeforeMidnight(7200), alarms.size());
      for (int i = 0; i < alarms.size(); i++) {
         ScheduledAlarm alarm = alarms.get(i);
         assertEquals(end.getTimeInMillis() + 7_200_000L * (i + 1), alarm.triggerAtTime);
         // Reminder request codes start at 2 and go up by one per reminder.
         assertEquals(i + 2, shadowOf(alarm.operation).getRequestCode());
         assertEquals("Rest time exceeded", RestAlarms.extra(alarm, NotificationManager.Companion.getNOTIFICATION_TITLE()));
         assertEquals("Your rest ended 120 minutes ago. Please resume recording.",
               RestAlarms.extra(alarm, NotificationManager.Companion.getNOTIFICATION_BODY()));
      }

      alertEvery(1);
      // The count of alarms already scheduled, including the begin alarm; the pause reminders are
      // expected to number on from it.
      int before = alarms.size() + 1;
      NotificationManager.Companion.getInstance().setOverRestTimeNotification(Calendar.getInstance(), 7, true);
      alarms = RestAlarms.scheduled();
      int count = 0;
      for (ScheduledAlarm alarm : alarms) {
         if ("REST_PAUSE".equals(RestAlarms.kind(alarm))) {
            assertEquals(before + ++count, shadowOf(alarm.operation).getRequestCode());
         }
      }
      // At one-minute spacing the cap of 60 usually applies: at 18:00, 360 minutes are left, which
      // is capped to 60.
      assertEquals(RestAlarms.remindersBeforeMidnight(60), count);
   }

   @Test
   public void removingAllCancelsOnlyRemindersStillToCome() {
      alertEvery(1);
      Calendar over = Calendar.getInstance();
      // Rest ended 150 s ago, so the first two one-minute reminders, at 60 s and 120 s after it,
      // are already in the past.
      over.add(Calendar.SECOND, -150);
      SessionManager.getInstance().setEndRestTime(over.getTimeInMillis());
      NotificationManager.Companion.getInstance().setOverRestTimeNotification(over, 7, false);
      int count = RestAlarms.scheduled().size();

      NotificationManager.Companion.getInstance().removeAllNotifications();
      List<ScheduledAlarm> left = RestAlarms.scheduled();
      // Past reminders stay registered and all future ones are cancelled; the min covers a count
      // below two.
      assertEquals(Math.min(2, count), left.size());
      for (ScheduledAlarm alarm : left) {
         assertTrue(alarm.triggerAtTime < System.currentTimeMillis());
      }
      assertFalse(SessionManager.getInstance().isResting());
      assertEquals(0, SessionManager.getInstance().getOverRestTime());
   }
}
