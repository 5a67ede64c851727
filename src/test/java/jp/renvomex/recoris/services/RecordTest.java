/*
 * Drives the recording screen end to end against the in-memory backend that RecordingScreen
 * starts. One test records, writes an audio segment and checks three things: the backend gets the
 * segment in full, the local file is deleted, and the presenter moves on to a new segment. The
 * other test sends headset key broadcasts and checks that only the key-down press starts a
 * recording.
 */
package jp.renvomex.recoris.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.renvomex.recoris.AppHost;
import jp.renvomex.recoris.R;
import jp.renvomex.recoris.models.Recording;
import jp.renvomex.recoris.receivers.BluetoothCommandReceiver;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
   private RecordingScreen screen;

   @Before
   public void setUp() throws Exception {
      screen = new RecordingScreen();
      // A location fix is given before any test records, because RecordingPresenterTest shows that
      // recording without one falls back to idle.
      screen.locate(35.68, 139.76);
   }

   @After
   public void tearDown() {
      screen.backend.stop();
   }

   @Test
   public void recordsSegmentsAndUploadsEachOne() throws Exception {
      int recordingId = screen.record();
      assertEquals("recording", screen.backend.recordingState(recordingId));

      // 10 * 1024 * 1024 is 10485760 bytes, and the backend must receive exactly that many.
      Recording segment = screen.speak(10 * 1024 * 1024);
      assertTrue(screen.host.await(() -> screen.backend.uploads(recordingId).size() == 1, 15000));
      assertEquals(10 * 1024 * 1024, screen.backend.uploads(recordingId).get(0).length);
      assertTrue(screen.host.await(() -> !new File(segment.getFilePath()).exists(), 5000));
      // Identity comparison: after the upload the presenter must hold a different Recording object
      // than the one just written.
      assertFalse(screen.currentRecording() == segment);
   }

   @Test
   public void headsetButtonPressStartsRecording() {
      // A key-up alone must leave the status idle.
      press(KeyEvent.ACTION_UP);
      assertEquals(RecordingStatus.IDLE, screen.status());
      press(KeyEvent.ACTION_DOWN);
      assertTrue(screen.host.await(() -> screen.status() == RecordingStatus.RECORDING, 10000));
      // Id 1 because this test's backend is freshly started, and its recording ids count up from
      // 1.
      assertEquals("recording", screen.backend.recordingState(1));
      assertEquals("Stop", AppHost.texts(screen.fragment().requireView().findViewById(R.id.recordTextView)).get(0));
   }

   private void press(int action) {
      AppHost.application().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
            .setClass(AppHost.application(), BluetoothCommandReceiver.class)
            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
      // Lets the broadcast be delivered and handled before the caller reads the status.
      screen.host.advance(300);
   }
}
