/*
 * Robolectric tests of pausing and resting during a recording. setUp gives a fix, starts recording
 * and feeds audio before each test, and tearDown stops the backend. Pausing schedules REST_PAUSE
 * reminders every 600 s, and resuming clears every scheduled alarm. A rest picked from the list
 * schedules begin, notify, end and repeated over-time alarms. While resting, the rest button shows
 * a dialog that matches the current phase of the rest, and confirming it resumes recording.
 */
package jp.renvomex.recoris.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import jp.renvomex.recoris.AppHost;
import jp.renvomex.recoris.R;
import jp.renvomex.recoris.managers.RestAlarms;
import jp.renvomex.recoris.managers.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class PauseAndRestTest {
   /**
    * Appended to every dialog message checked here.
    */
   private static final String HEADSET = "\n\nPlease keep your Bluetooth headset connected.";
   private RecordingScreen screen;
   private int recordingId;

   @Before
   public void setUp() throws Exception {
      screen = new RecordingScreen();
      screen.locate(35.68, 139.76);
      recordingId = screen.record();
      screen.speak(1024);
   }

   @After
   public void tearDown() {
      screen.backend.stop();
   }

   @Test
   public void pauseButtonPausesWithRemindersAndResumes() {
      long pausedAt = System.currentTimeMillis();
      screen.click(R.id.pauseButton);
      assertTrue(screen.awaitBackend(recordingId, "paused"));
      assertEquals(Arrays.asList("Recording paused",
            "Recording is paused. Remember to resume it when you are back at work." + HEADSET, "Resume recording"),
            screen.messageDialog());
      List<ScheduledAlarm> reminders = RestAlarms.scheduled();
      // The reminder count comes from remindersBeforeMidnight(600), so the test holds at any time
      // of day.
      assertEquals(RestAlarms.remindersBeforeMidnight(600), reminders.size());
      for (int i = 0; i < reminders.size(); i++) {
         assertEquals("REST_PAUSE", RestAlarms.kind(reminders.get(i)));
         // The i-th reminder fires (i + 1) × 600 s after the pause: the first at +10 min, the
         // second at +20 min, each within 1000 ms.
         assertEquals(pausedAt + 600_000L * (i + 1), reminders.get(i).triggerAtTime, 1000);
      }

      screen.click(R.id.pauseButton);
      assertTrue(screen.awaitBackend(recordingId, "recording"));
      // After the second tap the screen is in RESUMING while the backend already reports
      // recording.
      assertEquals(RecordingStatus.RESUMING, screen.status());
      assertTrue(RestAlarms.scheduled().isEmpty());
   }

   @Test
   public void restPickedFromTheListSetsItsAlarmsAndTheFirstShowsTheRestDialog() throws Exception {
      // Row 2 is the third row, "30 minutes".
      View picker = pickRest(2);
      long restAt = System.currentTimeMillis();
      picker.findViewById(R.id.restTimeConfirmButton).performClick();
      assertTrue(screen.awaitBackend(recordingId, "paused"));
      assertTrue(SessionManager.getInstance().isResting());

      List<ScheduledAlarm> alarms = RestAlarms.scheduled();
      assertEquals(3 + RestAlarms.remindersBeforeMidnight(600), alarms.size());
      String[] kinds = {"REST_BEGIN", "REST_NOTIFY", "REST_END"};
      // Offsets in seconds from the confirm tap: begin at +1 s, notify at +20 min 1 s, end at +30
      // min 1 s, which is the 30-minute rest plus 1 s.
      long[] seconds = {1, 20 * 60 + 1, 30 * 60 + 1};
      for (int i = 0; i < alarms.size(); i++) {
         assertEquals(i < 3 ? kinds[i] : "REST_OVER", RestAlarms.kind(alarms.get(i)));
         // The over-time alarms repeat every 600 s after the end; i = 3 gives 1801 + 600 = 2401 s.
         long at = i < 3 ? seconds[i] : seconds[2] + 600L * (i - 2);
         assertEquals(restAt + at * 1000, alarms.get(i).triggerAtTime, 1000);
      }

      // Firing the REST_BEGIN alarm shows the "Rest started" dialog and posts a system
      // notification with the same title.
      alarms.get(0).operation.send();
      String ends = new SimpleDateFormat("HH:mm").format(new Date(SessionManager.getInstance().getEndRestTime()));
      assertEquals(Arrays.asList("Rest started", "Your rest has started. It ends at " + ends + "." + HEADSET, "End rest"),
            screen.messageDialog());
      android.app.NotificationManager notifications = (android.app.NotificationManager)
            AppHost.application().getSystemService(Context.NOTIFICATION_SERVICE);
      assertTrue(shadowOf(notifications).getAllNotifications().stream().anyMatch(notification ->
            "Rest started".equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))));
   }

   @Test
   public void restButtonWhileRestingShowsTheCurrentRestWindow() {
      pickRest(1).findViewById(R.id.restTimeConfirmButton).performClick();
      assertTrue(screen.awaitBackend(recordingId, "paused"));
      SessionManager session = SessionManager.getInstance();
      String ends = new SimpleDateFormat("HH:mm").format(new Date(session.getEndRestTime()));

      screen.click(R.id.restButton);
      assertEquals(Arrays.asList("Rest started", "Your rest has started. It ends at " + ends + "." + HEADSET, "End rest"),
            screen.messageDialog());

      // A notify time in the past moves the rest into its ending-soon phase; a 20-minute rest that
      // has just started still shows "in 20 minutes".
      session.setNotifyRestTime(System.currentTimeMillis() - 1000);
      screen.click(R.id.restButton);
      assertEquals(Arrays.asList("Rest ending soon", "Your rest ends at " + ends + ", in 20 minutes." + HEADSET, "End rest"),
            screen.messageDialog());

      // Ending 150.5 s ago is reported as "3 minutes ago", so the count is rounded rather than cut
      // down to 2.
      session.setEndRestTime(System.currentTimeMillis() - 150_500);
      session.setOverRestTime(session.getEndRestTime());
      screen.click(R.id.restButton);
      assertEquals(Arrays.asList("Rest time exceeded", "Your rest ended 3 minutes ago. Please resume recording." + HEADSET,
            "End rest"), screen.messageDialog());

      // Confirming the dialog resumes the backend recording and ends the rest.
      screen.dialog("MessageDialog").requireView().findViewById(R.id.dialogConfirmButton).performClick();
      assertTrue(screen.awaitBackend(recordingId, "recording"));
      assertFalse(session.isResting());
   }

   /** Opens the rest picker with the record screen's rest button and taps the given row. */
   private View pickRest(int row) {
      screen.click(R.id.restButton);
      View picker = screen.dialog("PickRestTimeDialog").requireView();
      RecyclerView rows = picker.findViewById(R.id.restTimeRecyclerView);
      assertEquals(Arrays.asList("10 minutes", "20 minutes", "30 minutes", "40 minutes", "50 minutes", "60 minutes"),
            AppHost.texts(rows));
      // row is a zero-based child index, so it relies on all six rows being laid out as children.
      rows.getChildAt(row).performClick();
      return picker;
   }
}
