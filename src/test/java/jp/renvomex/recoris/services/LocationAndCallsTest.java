/*
 * Robolectric tests of how location fixes and audio-focus changes move through the recorder
 * service, the presenter and the recording screen. Each test uses a RecordingScreen, collects
 * every CallState posted as a CallingEvent on the default EventBus, and stops that screen's
 * backend afterwards. Calls are simulated by invoking the last audio-focus listener the app
 * registered; a transient loss pauses an active recording, and the later full loss reports the
 * call ended and asks the user to resume.
 */
package jp.renvomex.recoris.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import jp.renvomex.recoris.AppHost;
import jp.renvomex.recoris.R;
import jp.renvomex.recoris.managers.LocationUtilities;
import jp.renvomex.recoris.models.CallingEvent;
import jp.renvomex.recoris.screens.business.RecordingFragment;

@RunWith(RobolectricTestRunner.class)
public class LocationAndCallsTest {
   /**
    * Filled in posting order by onCalling, so assertions on it also check the order of call
    * events.
    */
   private final List<CallState> calls = new ArrayList<>();
   private RecordingScreen screen;

   @Before
   public void setUp() throws Exception {
      screen = new RecordingScreen();
      // Registering this test object is what routes CallingEvent posts into calls.
      EventBus.getDefault().register(this);
   }

   @After
   public void tearDown() {
      screen.backend.stop();
   }

   @Subscribe
   public void onCalling(CallingEvent event) {
      calls.add(event.getCallState());
   }

   private static AudioManager audio() {
      return (AudioManager) AppHost.application().getSystemService(Context.AUDIO_SERVICE);
   }

   private AudioManager.OnAudioFocusChangeListener focus() {
      // Reads the listener from the latest focus request, so it always targets the one the app
      // registered most recently.
      return shadowOf(audio()).getLastAudioFocusRequest().listener;
   }

   @Test
   public void locationUpdatesReachTheServiceAndTheScreen() throws Exception {
      RecordingFragment fragment = screen.fragment();
      // The running service itself must be the location callback, otherwise fixes would not reach
      // the service.
      assertSame(screen.host.service.get(), LocationUtilities.getInstance().getCallback());
      assertNull(fragment.getLatitude$recoris());

      screen.locate(35.68, 139.76);
      assertEquals(35.68, fragment.getLatitude$recoris(), 0);
      assertEquals(139.76, fragment.getLongitude$recoris(), 0);

      screen.locate(34.69, 135.50);
      assertEquals(34.69, fragment.getLatitude$recoris(), 0);
      assertEquals(135.50, fragment.getLongitude$recoris(), 0);
      // The presenter is read by reflection from the service's "presenter" field; it must hold the
      // latest fix, not the first one.
      RecordingPresenter presenter = (RecordingPresenter) RecordingScreen.field(screen.host.service.get(), "presenter");
      assertEquals(34.69, presenter.getLocation().getLatitude(), 0);
   }

   @Test
   public void callPausesTheRecordingAndItsEndRemindsToResume() throws Exception {
      screen.locate(35.68, 139.76);
      screen.host.advance(600);
      // With no recording running, one ENDED event is posted after the fix, before any focus
      // change.
      assertEquals(Arrays.asList(CallState.ENDED), calls);
      int recordingId = screen.record();
      screen.speak(1024);

      focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
      assertEquals(Arrays.asList(CallState.ENDED, CallState.NEW_CALL), calls);
      // A transient loss reports NEW_CALL and pauses the backend recording without any dialog.
      assertTrue(screen.awaitBackend(recordingId, "paused"));
      assertTrue(screen.messageDialog().isEmpty());

      // The full loss that follows is treated as the call ending; only then does the "Recording
      // paused" dialog appear, and confirming it resumes the backend recording.
      focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
      assertEquals(Arrays.asList(CallState.ENDED, CallState.NEW_CALL, CallState.ENDED), calls);
      assertEquals("Recording paused", screen.messageDialog().get(0));
      screen.dialog("MessageDialog").requireView().findViewById(R.id.dialogConfirmButton).performClick();
      assertTrue(screen.awaitBackend(recordingId, "recording"));
   }

   @Test
   public void focusChangesWhileIdleReportCallsWithoutRecording() {
      screen.locate(35.68, 139.76);
      focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
      focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
      focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
      focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
      focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
      focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
      focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
      screen.host.advance(600);
      // Seven focus changes while idle yield just these four events in this order, nothing is
      // recorded, no dialog opens and the backend has no recording 1.
      assertEquals(Arrays.asList(CallState.NEW_CALL, CallState.NEW_CALL, CallState.ENDED, CallState.CANCELLED), calls);
      assertEquals(RecordingStatus.IDLE, screen.status());
      assertTrue(screen.messageDialog().isEmpty());
      assertNull(screen.backend.recordingState(1));

      AudioManager.OnAudioFocusChangeListener listener = focus();
      screen.host.service.destroy();
      // Destroying the service must abandon focus with the same listener it registered.
      assertSame(listener, shadowOf(audio()).getLastAbandonedAudioFocusListener());
   }

   @Test
   public void withoutAFixOneLocationRetryLoopRuns() {
      // Two pause and resume cycles without a fix must not leave several retry loops running.
      screen.controller.pause().resume().pause().resume();
      screen.host.advance(100);
      ShadowLog.clear();
      screen.host.advance(5100);
      long locates = ShadowLog.getLogsForTag(RecorderService.TAG).stream()
            .filter(log -> log.msg.equals("commandLocate")).count();
      // Logs are cleared after the first 100 ms, so the count covers only the following 5100 ms,
      // in which exactly one "commandLocate" entry must appear.
      assertEquals(1, locates);
   }
}
