package jp.renvomex.recoris.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Collections;

import com.google.android.gms.location.LocationResult;

import example.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.renvomex.recoris.AppHost;
import jp.renvomex.recoris.R;
import jp.renvomex.recoris.managers.LocationUtilities;
import jp.renvomex.recoris.managers.SessionManager;
import jp.renvomex.recoris.models.Recording;
import jp.renvomex.recoris.recorders.M4ARecorder;
import jp.renvomex.recoris.screens.business.MainActivity;
import jp.renvomex.recoris.screens.business.RecordingFragment;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
   private BackendServer backend;
   private AppHost host;
   private MainActivity activity;

   @Before
   public void setUp() throws Exception {
      backend = BackendServer.start();
      backend.addAccount("worker@example.com", "secret1", "Worker", 10);
      host = new AppHost();
      activity = host.launch().get();
      SessionManager.getInstance().login("worker@example.com", "secret1", activity);
      assertTrue(host.await(() -> SessionManager.getInstance().isLoggedIn(), 10000));
      Location location = new Location("gps");
      location.setLatitude(35.68);
      location.setLongitude(139.76);
      LocationUtilities.getInstance().onLocationResult(LocationResult.create(Collections.singletonList(location)));
      host.advance(200);
   }

   @After
   public void tearDown() {
      backend.stop();
   }

   private Recording currentRecording() throws Exception {
      Object presenter = field(host.service.get(), "presenter");
      return (Recording) field(field(presenter, "recorder"), "mCurrentRecording");
   }

   private static Object field(Object owner, String name) throws Exception {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
   }

   @Test
   public void recordsSegmentsAndUploadsEachOne() throws Exception {
      RecordingFragment fragment = (RecordingFragment) activity.getMCurrentFragment();
      fragment.requireView().findViewById(R.id.recordButton).performClick();
      assertTrue(host.await(() -> fragment.getStatus$recoris() == RecordingStatus.RECORDING, 10000));
      int recordingId = SessionManager.getInstance().getRecordingId();
      assertEquals("recording", backend.recordingState(recordingId));

      Recording segment = currentRecording();
      try (RandomAccessFile file = new RandomAccessFile(segment.getFilePath(), "rw")) {
         file.setLength(10 * 1024 * 1024);
      }
      assertTrue(host.await(() -> backend.uploads(recordingId).size() == 1, 15000));
      assertEquals(10 * 1024 * 1024, backend.uploads(recordingId).get(0).length);
      assertTrue(host.await(() -> !new File(segment.getFilePath()).exists(), 5000));
      assertFalse(currentRecording() == segment);
   }
}
