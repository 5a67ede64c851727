/*
 * Runs RequestManager's saved queue against the local BackendServer with a logged-in worker. The
 * tests check that requests are sent in order and held while offline. They check that the queue is
 * restored by a new host from the string saved under RequestManager.TAG. A failing request is
 * retried at the head of the queue until MAX_FAILED_COUNT, then dropped together with its file. On
 * an expired token, everything is discarded and the session logs out. Each test watches the saved
 * queue, the backend's recording state and the backend's uploads.
 */
package jp.renvomex.recoris.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import example.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import jp.renvomex.recoris.AppHost;
import jp.renvomex.recoris.R;
import jp.renvomex.recoris.callbacks.RequestCallback;
import jp.renvomex.recoris.models.AsyncRequest;
import jp.renvomex.recoris.models.BaseRequest;
import jp.renvomex.recoris.models.PauseRequest;
import jp.renvomex.recoris.models.Recording;
import jp.renvomex.recoris.models.ResumeRequest;
import jp.renvomex.recoris.models.StartRequest;
import jp.renvomex.recoris.screens.business.MainActivity;
import jp.renvomex.recoris.services.PauseState;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
   private BackendServer backend;
   private AppHost host;
   private ActivityController<MainActivity> controller;

   /**
    * Waits until the login has finished, since segment takes the user id from the session.
    */
   @Before
   public void setUp() throws Exception {
      backend = BackendServer.start();
      backend.addAccount("worker@example.com", "secret1", "Worker", 10);
      host = new AppHost();
      controller = host.launch();
      SessionManager.getInstance().login("worker@example.com", "secret1", controller.get());
      assertTrue(host.await(() -> SessionManager.getInstance().isLoggedIn(), 10000));
   }

   @After
   public void tearDown() {
      RequestManager.getInstance().stopListening();
      backend.stop();
   }

   /**
    * Sends a StartRequest directly and waits for whichever of the three callbacks fires, then
    * parses that body for the recording id.
    */
   private int startRecording() {
      Location location = new Location("gps");
      location.setLatitude(35.68);
      location.setLongitude(139.76);
      AtomicReference<String> answer = new AtomicReference<>();
      new StartRequest(location).request(new RequestCallback() {
         public void onSuccess(String body) {
            answer.set(body);
         }

         public void onFailure(String body) {
            answer.set(body);
         }

         public void onExpired(String body) {
            answer.set(body);
         }
      });
      assertTrue(host.await(() -> answer.get() != null, 5000));
      return Recording.parse(answer.get()).getRecordingId();
   }

   /**
    * Moves the clock 50 ms before building the Recording, so back-to-back calls make Recordings at
    * different times. Then writes 10240 bytes at its path so the upload has content.
    */
   private Recording segment(int recordingId) throws Exception {
      host.advance(50);
      Recording recording = new Recording(SessionManager.getInstance().userId(), recordingId);
      new File(recording.getFilePath()).getParentFile().mkdirs();
      Files.write(new File(recording.getFilePath()).toPath(), new byte[10240]);
      return recording;
   }

   /**
    * Reads the saved queue as JSON objects; an empty saved string means an empty queue.
    */
   private static List<JsonObject> queue() {
      String json = PreferencesManager.getInstance().getString(RequestManager.TAG);
      List<JsonObject> requests = new ArrayList<>();
      if (!json.isEmpty()) {
         for (JsonElement request : JsonParser.parseString(json).getAsJsonArray()) {
            requests.add(request.getAsJsonObject());
         }
      }
      return requests;
   }

   /**
    * Sets the shadowed active network to connected or disconnected Wi-Fi and broadcasts the
    * connectivity change.
    */
   private static void network(boolean connected) {
      ConnectivityManager connectivity = (ConnectivityManager) AppHost.application()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
      shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected
            ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, connected));
      AppHost.application().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
   }

   @Test
   public void networkBackSendsInOrderTheQueueANewProcessRestored() throws Exception {
      int id = startRecording();
      Recording last = segment(id);
      // Marking this as the last segment is what lets the backend end the recording after the
      // upload.
      last.hasNext = false;
      RequestManager.getInstance().enqueue(new PauseRequest(id, 35.68, 139.76, PauseState.ManualPause));
      RequestManager.getInstance().enqueue(new ResumeRequest(id, 35.68, 139.76));
      RequestManager.getInstance().enqueue(new AsyncRequest(last));
      // Waiting for the paused state shows the pause was sent; the next assertions expect the
      // resume and the upload still to be saved.
      assertTrue(host.await(() -> "paused".equals(backend.recordingState(id)), 5000));
      controller.pause().stop().destroy();

      // A new host and launch start again from saved state; the two unsent requests must come back
      // from preferences.
      host = new AppHost();
      host.launch();
      assertEquals(2, queue().size());
      network(false);
      // Half a second offline must send nothing, so the backend still shows paused.
      host.advance(500);
      assertEquals("paused", backend.recordingState(id));

      network(true);
      // Once online, the resume goes first, then the upload, which ends the recording, removes the
      // file and empties the queue.
      assertTrue(host.await(() -> "recording".equals(backend.recordingState(id)), 3000));
      assertTrue(host.await(() -> backend.uploads(id).size() == 1, 8000));
      assertEquals("ended", backend.recordingState(id));
      assertTrue(host.await(() -> !new File(last.getFilePath()).exists(), 2000));
      assertEquals(0, queue().size());
   }

   @Test
   public void failedRequestIsRetriedFirstThenDroppedWithItsFile() throws Exception {
      int id = startRecording();
      // Recording id + 100 was never started on the backend, so its upload is expected to fail.
      Recording refused = segment(id + 100);
      AsyncRequest failing = new AsyncRequest(refused);
      // Raises the failed count to two below the limit: one failure brings it to MAX_FAILED_COUNT
      // - 1, and the next reaches the limit.
      for (int i = 0; i < BaseRequest.MAX_FAILED_COUNT - 2; i++) {
         failing.updateFailedCount();
      }
      Recording next = segment(id);
      RequestManager.getInstance().enqueue(failing);
      RequestManager.getInstance().enqueue(new AsyncRequest(next));

      // After one failure the request stays at the head, ahead of the good one, and its file is
      // kept.
      assertTrue(host.await(() -> queue().size() == 2
            && queue().get(0).get("failedCount").getAsInt() == BaseRequest.MAX_FAILED_COUNT - 1, 3000));
      assertEquals(failing.getRequestId(), queue().get(0).get("requestId").getAsString());
      assertTrue(new File(refused.getFilePath()).exists());

      // The next failure drops it and deletes its file; only then does the good segment upload.
      assertTrue(host.await(() -> !new File(refused.getFilePath()).exists(), 7000));
      assertEquals(1, queue().size());
      assertTrue(host.await(() -> backend.uploads(id).size() == 1, 7000));
      assertTrue(host.await(() -> !new File(next.getFilePath()).exists(), 2000));
      assertEquals(0, queue().size());
   }

   @Test
   public void expiredTokenClearsTheQueueWithItsFilesAndLogsOut() throws Exception {
      controller.pause().resume();
      TextView username = controller.get().findViewById(R.id.usernameTextView);
      assertEquals("Worker", username.getText().toString());
      int id = startRecording();
      Recording first = segment(id);
      Recording second = segment(id);
      // With expired tokens, the first send logs the session out, and both queued segments and
      // their files are dropped without any upload.
      backend.expireTokens();
      RequestManager.getInstance().enqueue(new AsyncRequest(first));
      RequestManager.getInstance().enqueue(new AsyncRequest(second));

      assertTrue(host.await(() -> !SessionManager.getInstance().isLoggedIn(), 5000));
      assertTrue(host.await(() -> !new File(first.getFilePath()).exists()
            && !new File(second.getFilePath()).exists(), 2000));
      assertEquals(0, queue().size());
      assertEquals(0, backend.uploads(id).size());
      assertTrue(host.await(() -> username.getText().length() == 0, 2000));
   }
}
