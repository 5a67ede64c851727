/*
 * Test fixture that starts the in-memory BackendServer, adds one account, launches MainActivity
 * through AppHost and logs that account in. It then gives tests helpers to act on the recording
 * fragment and to wait on the app or the backend. Each action (click, locate, dialog) advances the
 * host clock a little afterwards, so that work the action posted has run before the caller looks.
 * currentRecording reaches private state by reflection and depends on the field names presenter,
 * recorder and mCurrentRecording.
 */
package jp.renvomex.recoris.services;

import static org.junit.Assert.assertTrue;

import android.location.Location;

import androidx.fragment.app.Fragment;

import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import com.google.android.gms.location.LocationResult;

import org.robolectric.android.controller.ActivityController;

import example.backend.BackendServer;

import jp.renvomex.recoris.AppHost;
import jp.renvomex.recoris.R;
import jp.renvomex.recoris.managers.LocationUtilities;
import jp.renvomex.recoris.managers.SessionManager;
import jp.renvomex.recoris.models.Recording;
import jp.renvomex.recoris.screens.business.MainActivity;
import jp.renvomex.recoris.screens.business.RecordingFragment;

/**
 * The recording screen of a logged-in worker, with the backend stand-in running.
 */
class RecordingScreen {
   final BackendServer backend;
   final AppHost host = new AppHost();
   final ActivityController<MainActivity> controller;
   final MainActivity activity;

   RecordingScreen() throws Exception {
      backend = BackendServer.start();
      // The same email and password are used for the login below, and 10 is passed as the
      // account's alertMinutes.
      backend.addAccount("worker@example.com", "secret1", "Worker", 10);
      controller = host.launch();
      activity = controller.get();
      SessionManager.getInstance().login("worker@example.com", "secret1", activity);
      // Login completes asynchronously, so the constructor waits until the session reports logged
      // in and fails the test if it never does.
      assertTrue(host.await(() -> SessionManager.getInstance().isLoggedIn(), 10000));
   }

   RecordingFragment fragment() {
      // The cast only holds while the recording fragment is the activity's current fragment.
      return (RecordingFragment) activity.getMCurrentFragment();
   }

   RecordingStatus status() {
      return fragment().getStatus$recoris();
   }

   void click(int id) {
      fragment().requireView().findViewById(id).performClick();
      // Advances 100 so the work posted by the click has run before the caller checks state.
      host.advance(100);
   }

   /** Hands a fix to the app's location callback, as the fused location provider does. */
   void locate(double latitude, double longitude) {
      Location location = new Location("gps");
      location.setLatitude(latitude);
      location.setLongitude(longitude);
      // The fix is wrapped in a one-item LocationResult, and the advance lets the app act on it.
      LocationUtilities.getInstance().onLocationResult(LocationResult.create(Collections.singletonList(location)));
      host.advance(200);
   }

   /** Presses record and waits for the backend's recording id. */
   int record() {
      click(R.id.recordButton);
      assertTrue(host.await(() -> status() == RecordingStatus.RECORDING, 10000));
      // Read from the session once the status is RECORDING; RecordTest then uses this id to query
      // the backend.
      return SessionManager.getInstance().getRecordingId();
   }

   boolean awaitBackend(int recordingId, String state) {
      // Polls until the backend reports the given state, such as "ended" after a final upload, and
      // returns false if the timeout passes first.
      return host.await(() -> state.equals(backend.recordingState(recordingId)), 15000);
   }

   Recording currentRecording() throws Exception {
      // Walks service, then presenter, then recorder, then mCurrentRecording by reflection. The
      // cast fails if the last value is not a Recording.
      return (Recording) field(field(host.service.get(), "presenter"), "recorder", "mCurrentRecording");
   }

   /** Writes audio of the given length at the current segment's path, as the microphone does. */
   Recording speak(long bytes) throws Exception {
      Recording segment = currentRecording();
      try (RandomAccessFile file = new RandomAccessFile(segment.getFilePath(), "rw")) {
         // Extending a file with setLength leaves the new bytes' contents unspecified, so only the
         // size means anything; RecordTest checks the uploaded length against it.
         file.setLength(bytes);
      }
      return segment;
   }

   Fragment dialog(String tag) {
      // Advances first, so a dialog shown by a just-posted action is attached before the lookup.
      host.advance(100);
      return activity.getSupportFragmentManager().findFragmentByTag(tag);
   }

   /** The texts of the message dialog on screen: title, message and buttons; empty when none. */
   List<String> messageDialog() {
      Fragment dialog = dialog("MessageDialog");
      return dialog == null ? Collections.emptyList() : AppHost.texts(dialog.requireView());
   }

   static Object field(Object owner, String... names) throws Exception {
      for (String name : names) {
         // getDeclaredField only searches the object's runtime class, so a field declared in a
         // superclass throws NoSuchFieldException.
         Field field = owner.getClass().getDeclaredField(name);
         field.setAccessible(true);
         // Each name is looked up on the value found for the previous one, so field(a, "x", "y")
         // returns a.x.y.
         owner = field.get(owner);
      }
      return owner;
   }
}
