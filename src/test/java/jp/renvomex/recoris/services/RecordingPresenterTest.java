/*
 * Tests RecordingPresenter on its own, with a dynamic proxy standing in for RecordingCallback that
 * logs every callback into calls. A call with no arguments is logged as its method name, and any
 * other call is logged by its first argument. statuses() filters that log down to the
 * RecordingStatus values, in the order they were reported. The tests cover three cases: a start
 * without a location, a presenter restored from a saved recording id, and rest pauses whose times
 * and alarms are read back from SessionManager and RestAlarms.
 */
package jp.renvomex.recoris.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.renvomex.recoris.AppHost;
import jp.renvomex.recoris.callbacks.RecordingCallback;
import jp.renvomex.recoris.managers.RestAlarms;
import jp.renvomex.recoris.managers.SessionManager;
import jp.renvomex.recoris.models.User;

import static jp.renvomex.recoris.services.RecordingStatus.PAUSING;
import static jp.renvomex.recoris.services.RecordingStatus.RESUMING;

@RunWith(RobolectricTestRunner.class)
public class RecordingPresenterTest {
   private final List<Object> calls = new ArrayList<>();
   /**
    * Every callback method lands in the same list, in call order, so tests can assert whole
    * sequences.
    */
   private final RecordingCallback callback = (RecordingCallback) Proxy.newProxyInstance(
         RecordingCallback.class.getClassLoader(), new Class<?>[]{RecordingCallback.class}, (proxy, method, args) -> {
            // For example, onStartRecordingError() is logged as the string
            // "onStartRecordingError", while a status callback is logged as the RecordingStatus it
            // was passed.
            calls.add(args == null ? method.getName() : args[0]);
            return null;
         });
   private AppHost host;

   @Before
   public void setUp() {
      host = new AppHost();
      // Each test runs as a logged-in user before any presenter is built.
      SessionManager.getInstance().setUser(User.parse("{\"userId\":\"3\",\"name\":\"Worker\"}"));
   }

   private List<Object> statuses() {
      return calls.stream().filter(call -> call instanceof RecordingStatus).collect(Collectors.toList());
   }

   @Test
   public void recordWithoutALocationReturnsToIdleAndSendsNothing() {
      RecordingPresenter presenter = new RecordingPresenter(callback);
      presenter.toggleRecording();
      host.advance(300);
      // The presenter reports IDLE when created and PREPARING on the toggle, then falls back to
      // IDLE once the start fails without a location.
      assertEquals(Arrays.asList(RecordingStatus.IDLE, RecordingStatus.PREPARING, RecordingStatus.IDLE), statuses());
      assertTrue(calls.contains("onStartRecordingError"));
      assertFalse(calls.contains("onShowDialog"));
      // No recording id may have been stored by the failed start.
      assertEquals(0, SessionManager.getInstance().getRecordingId());
   }

   @Test
   public void savedRecordingRestartsPausedAndEachPauseKindTogglesAsItShould() {
      // A stored id of 7 makes the next presenter restore a recording in progress instead of
      // starting idle.
      SessionManager.getInstance().setRecordingId(7);
      RecordingPresenter presenter = new RecordingPresenter(callback);
      // Restoring schedules the reminder alarms. Their count is compared with
      // RestAlarms.remindersBeforeMidnight(600) rather than with a fixed number.
      assertEquals(RestAlarms.remindersBeforeMidnight(600), RestAlarms.scheduled().size());
      presenter.togglePausing(PauseState.AutoPause, 60);
      presenter.togglePausing(PauseState.ManualPause, 60);
      presenter.togglePausing(PauseState.ManualPause, 60);
      presenter.togglePausing(PauseState.RestPause, 60);
      // Four toggles give five statuses, alternating and ending on PAUSING after RestPause, with
      // resting set in the session.
      assertEquals(Arrays.asList(PAUSING, RESUMING, PAUSING, RESUMING, PAUSING), statuses());
      assertTrue(SessionManager.getInstance().isResting());
   }

   @Test
   public void restChosenWhilePausedStaysPausedAndReschedules() {
      SessionManager.getInstance().setRecordingId(7);
      RecordingPresenter presenter = new RecordingPresenter(callback);
      SessionManager session = SessionManager.getInstance();
      long now = System.currentTimeMillis();
      presenter.togglePausing(PauseState.RestPause, 20);
      // The third argument is a tolerance of 1000 ms, because now is read before the call.
      assertEquals(now + 601_000, session.getNotifyRestTime(), 1000);
      assertEquals(now + 1_201_000, session.getEndRestTime(), 1000);
      List<String> kinds = RestAlarms.scheduled().stream().map(RestAlarms::kind).collect(Collectors.toList());
      // The first three alarms are the rest's begin, notify and end. No REST_PAUSE alarm is
      // expected, since the recording is already paused.
      assertEquals(Arrays.asList("REST_BEGIN", "REST_NOTIFY", "REST_END"), kinds.subList(0, 3));
      assertFalse(kinds.contains("REST_PAUSE"));

      // Choosing rest again with 10 replaces the earlier times instead of adding to them: notify
      // moves from now + 601000 to now + 6000, and end moves from now + 1201000 to now + 601000.
      presenter.togglePausing(PauseState.RestPause, 10);
      assertEquals(now + 6_000, session.getNotifyRestTime(), 1000);
      assertEquals(now + 601_000, session.getEndRestTime(), 1000);
      // The alarm count is still 3 plus the reminders, so the second choice replaced the first
      // schedule rather than adding to it.
      assertEquals(3 + RestAlarms.remindersBeforeMidnight(600), RestAlarms.scheduled().size());
      // Two rest choices report only one PAUSING in all, so neither of them resumed the recording.
      assertEquals(Collections.singletonList(PAUSING), statuses());

      // A presenter built after a fresh AppHost must restore RestPause from the session and leave
      // the alarm count unchanged, so restoring does not schedule the alarms twice.
      new AppHost();
      assertEquals(PauseState.RestPause, new RecordingPresenter(callback).getCurrentPauseState());
      assertEquals(3 + RestAlarms.remindersBeforeMidnight(600), RestAlarms.scheduled().size());
   }
}
