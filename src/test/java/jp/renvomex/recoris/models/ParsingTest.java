/*
 * Checks how the model classes read JSON. Notifications and Recordings round-trip through their
 * own saved form, and User and Recording read login and start answers. Every parser must turn each
 * MALFORMED input into an empty or refused result rather than throwing.
 */
package jp.renvomex.recoris.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.renvomex.recoris.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ParsingTest {
   /**
    * An empty body, an HTML error page and a cut-off object.
    */
   private static final String[] MALFORMED = {"", "<html>502 Bad Gateway</html>", "{\"status\":"};

   @Test
   public void notificationsKeepFutureOnesAndDropRemovedOnes() {
      for (String json : MALFORMED) {
         assertEquals(0, Notifications.Companion.parse(json).size());
      }
      // One notification already due and one ten minutes ahead, told apart by request codes 11 and
      // 13.
      long now = System.currentTimeMillis();
      Notifications saved = new Notifications();
      saved.add(new Notification(1, now - 1000, 11));
      saved.add(new Notification(1, now + 600000, 13));

      Notifications notifications = Notifications.Companion.parse(saved.toJson());
      List<Notification> future = notifications.futureNotifications();
      assertEquals(Arrays.asList(13), codes(future));
      // Removing the future ones leaves the past one, so removal goes by the list given, not by
      // time.
      notifications.removeNotifiedNotifications(future);
      assertEquals(Arrays.asList(11), codes(notifications.get()));
   }

   private static List<Integer> codes(List<Notification> notifications) {
      List<Integer> codes = new ArrayList<>();
      for (Notification notification : notifications) {
         codes.add(notification.getRequestCode());
      }
      return codes;
   }

   @Test
   public void pendingRecordingsAreSavedAndReloaded() throws Exception {
      // A new AppHost starts with no saved recordings.
      new AppHost();
      Recordings.Companion.loadRecodings();
      assertEquals(0, Recordings.Companion.getPendingRecordings().getRecordings().size());
      Recording first = new Recording(7, 42);
      new File(first.getFilePath()).getParentFile().mkdirs();
      Files.write(new File(first.getFilePath()).toPath(), new byte[10240]);
      // Only the first recording has a file; the second is still listed after the reload, so a
      // missing file does not keep it out.
      Recordings.Companion.addRecording(first);
      Recordings.Companion.addRecording(new Recording(7, 43));

      Recordings.Companion.loadRecodings();
      List<Recording> pending = Recordings.Companion.getPendingRecordings().getRecordings();
      assertEquals(2, pending.size());
      assertEquals(first.getFilePath(), pending.get(0).getFilePath());
      // Deleting a pending recording also deletes its audio file, and after a reload only
      // recording 43 is left.
      Recordings.Companion.delRecording(pending.get(0));
      assertFalse(new File(first.getFilePath()).exists());

      Recordings.Companion.loadRecodings();
      pending = Recordings.Companion.getPendingRecordings().getRecordings();
      assertEquals(1, pending.size());
      assertEquals(43, pending.get(0).getRecordingId());
      for (String json : MALFORMED) {
         assertEquals(0, Recordings.Companion.parse(json).getRecordings().size());
      }
   }

   @Test
   public void loginAndStartAnswersParse() {
      // A full login answer; alertMinutes arrives as the integer 15 and reads back as 15.0.
      User user = User.parse("{\"status\":true,\"message\":\"\",\"userId\":\"7\",\"apiKey\":\"k1\","
            + "\"name\":\"Worker\",\"email\":\"worker@example.com\",\"alertMinutes\":15}");
      assertTrue(user.isStatus());
      assertTrue(user.isLoggedIn());
      assertEquals("k1", user.getApiKey());
      assertEquals("Worker", user.getName());
      assertEquals(15.0, user.getAlertMinutes(), 0);

      // A refused login has no user fields, and alertMinutes falls back to 10.
      User refused = User.parse("{\"status\":false,\"message\":\"The email or password is incorrect.\"}");
      assertFalse(refused.isStatus());
      assertFalse(refused.isLoggedIn());
      assertEquals("The email or password is incorrect.", refused.getMessage());
      assertEquals(10.0, refused.getAlertMinutes(), 0);

      Recording started = Recording.parse("{\"status\":true,\"recordingId\":42}");
      assertTrue(started.isStatus());
      assertEquals(42, started.getRecordingId());

      // Malformed answers read as neither successful nor logged in, with recording id 0.
      for (String json : MALFORMED) {
         assertFalse(User.parse(json).isStatus());
         assertFalse(User.parse(json).isLoggedIn());
         assertFalse(Recording.parse(json).isStatus());
         assertEquals(0, Recording.parse(json).getRecordingId());
      }
   }
}
