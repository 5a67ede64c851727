/*
 * Drives MainActivity's account screens by taps against the local BackendServer, which holds one
 * worker account. The tests cover login after a wrong password, the app's own email and password
 * checks, password reset, network errors with the backend stopped, the account page with logout,
 * and an expired session. The Screens helpers are used to get the fragment shown, tap views, and
 * read and answer dialogs. host.advance and host.await let the app's timers and network answers
 * run between steps. setUp gives each test a fresh backend, host and activity.
 */
package jp.renvomex.recoris.screens.business;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static jp.renvomex.recoris.screens.business.Screens.answer;
import static jp.renvomex.recoris.screens.business.Screens.dialog;
import static jp.renvomex.recoris.screens.business.Screens.dialogTexts;
import static jp.renvomex.recoris.screens.business.Screens.shown;
import static jp.renvomex.recoris.screens.business.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.LocationResult;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import example.backend.BackendServer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.renvomex.recoris.AppHost;
import jp.renvomex.recoris.R;
import jp.renvomex.recoris.managers.LocationUtilities;
import jp.renvomex.recoris.managers.PreferencesManager;
import jp.renvomex.recoris.managers.ServicesManager;
import jp.renvomex.recoris.managers.SessionManager;
import jp.renvomex.recoris.models.AccountEvent;
import jp.renvomex.recoris.models.User;
import jp.renvomex.recoris.services.RecordingStatus;
import jp.renvomex.recoris.utilities.Constants;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
   private static final String EMAIL = "worker@example.com";
   private BackendServer backend;
   private AppHost host;
   private MainActivity activity;
   /**
    * Filled only in the test that registers this instance with EventBus.
    */
   private final List<AccountEvent> accountEvents = new ArrayList<>();

   @Before
   public void setUp() throws Exception {
      backend = BackendServer.start();
      backend.addAccount(EMAIL, "secret1", "Worker", 10);
      host = new AppHost();
      activity = host.launch().get();
   }

   @After
   public void tearDown() {
      if (backend != null) {
         backend.stop();
      }
   }

   /**
    * EventBus calls this for each AccountEvent posted while this instance is registered.
    */
   @Subscribe
   public void onAccountEvent(AccountEvent event) {
      accountEvents.add(event);
   }

   private String text(int id) {
      return activity.getString(id);
   }

   /**
    * Tapping record while logged out is expected to open the login screen.
    */
   private void openLoginFromRecordButton() {
      tap(shown(activity), R.id.recordButton);
      host.advance(100);
      assertTrue(shown(activity) instanceof LoginFragment);
   }

   private void fill(int id, String text) {
      ((EditText) shown(activity).requireView().findViewById(id)).setText(text);
   }

   private void logIn(String email, String password) {
      fill(R.id.emailEditText, email);
      fill(R.id.passwordEditText, password);
      tap(shown(activity), R.id.loginButton);
   }

   /**
    * Waits for the recording screen to be shown and idle; the app returns there after login and
    * after logout.
    */
   private void awaitRecordingScreenIdle() {
      assertTrue(host.await(() -> shown(activity) instanceof RecordingFragment
            && ((RecordingFragment) shown(activity)).getStatus$recoris() == RecordingStatus.IDLE, 10000));
   }

   private String shownText(int id) {
      return ((TextView) shown(activity).requireView().findViewById(id)).getText().toString();
   }

   /**
    * Calls the pause endpoint directly with a bearer token and reports whether the backend answers
    * 401, which tells whether the token is still accepted. IOExceptions are rethrown unchecked so
    * the call can run inside host.await.
    */
   private static boolean refused(String token) {
      Request request = new Request.Builder().url(ServicesManager.pause)
            .header("Authorization", "Bearer " + token)
            .post(RequestBody.create(ServicesManager.MEDIA_TYPE, "{\"recordingId\":0,\"pauseState\":1}"))
            .build();
      try (Response response = new OkHttpClient().newCall(request).execute()) {
         return response.code() == 401;
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   @Test
   public void logsInFromTheRecordButtonAfterAWrongPassword() {
      openLoginFromRecordButton();
      logIn(EMAIL, "wrong1");
      // A wrong password reaches the backend and brings up the notification dialog with the
      // invalid-account message and a single OK button.
      assertTrue(host.await(() -> dialog(activity) != null, 10000));
      assertEquals(asList(text(R.string.title_notification), text(R.string.message_invalid_account),
            text(R.string.button_ok)), dialogTexts(activity));
      answer(activity, true);
      host.advance(100);
      assertNull(dialog(activity));
      assertFalse(SessionManager.getInstance().isLoggedIn());

      logIn(EMAIL, "secret1");
      assertTrue(host.await(() -> shown(activity) instanceof RecordingFragment, 10000));
      assertTrue(SessionManager.getInstance().isLoggedIn());
      assertEquals(EMAIL, SessionManager.getInstance().getUser().getEmail());
      assertEquals("Worker", shownText(R.id.usernameTextView));
      // Back from the recording screen asks to confirm exit; the message is the dialog's second
      // text.
      activity.onBackPressed();
      host.advance(100);
      assertEquals(text(R.string.message_confirm_exit), dialogTexts(activity).get(1));
   }

   @Test
   public void checksEmailAndPasswordBeforeLoggingIn() {
      backend.addAccount("short@example.com", "abc", "Short", 10);
      openLoginFromRecordButton();
      // Each case must be refused with a toast: an empty email, an email with no dot after the @,
      // a three-letter password even though the backend has that account, and a password
      // containing a hyphen.
      String[][] cases = {{"", "secret1", text(R.string.message_invalid_email)},
            {"worker@example", "secret1", text(R.string.message_invalid_email)},
            {"short@example.com", "abc", text(R.string.message_invalid_password)},
            {EMAIL, "secret-1", text(R.string.message_invalid_password)}};
      for (String[] entry : cases) {
         // Clearing toasts first makes the latest toast the one raised by this case.
         ShadowToast.reset();
         logIn(entry[0], entry[1]);
         assertEquals(entry[0] + " " + entry[1], entry[2], ShadowToast.getTextOfLatestToast());
      }
      // After 1.5 s there is still no dialog and no login, so none of the cases produced a backend
      // answer.
      host.advance(1500);
      assertNull(dialog(activity));
      assertFalse(SessionManager.getInstance().isLoggedIn());
   }

   @Test
   public void resetsThePasswordThroughTheBackend() {
      openLoginFromRecordButton();
      tap(shown(activity), R.id.forgotButton);
      host.advance(100);
      assertTrue(shown(activity) instanceof ForgotPasswordFragment);
      for (String email : new String[]{"", "worker.example.com"}) {
         ShadowToast.reset();
         fill(R.id.emailEditText, email);
         tap(shown(activity), R.id.resetButton);
         assertEquals(text(R.string.message_invalid_email), ShadowToast.getTextOfLatestToast());
      }

      fill(R.id.emailEditText, EMAIL);
      tap(shown(activity), R.id.resetButton);
      // After a further 500 ms, the backend must have received exactly one reset for this email,
      // with no dialog shown.
      assertTrue(host.await(() -> !backend.resetEmails().isEmpty(), 10000));
      host.advance(500);
      assertEquals(singletonList(EMAIL), backend.resetEmails());
      assertNull(dialog(activity));

      tap(shown(activity), R.id.backButton);
      host.advance(100);
      assertTrue(shown(activity) instanceof LoginFragment);
   }

   @Test
   public void showsTheNetworkErrorWhenTheBackendCannotBeReached() {
      // The field is cleared so that tearDown does not stop the backend a second time.
      backend.stop();
      backend = null;
      List<String> networkError = asList(text(R.string.title_network_error), text(R.string.message_network_error),
            text(R.string.button_ok));
      openLoginFromRecordButton();
      logIn(EMAIL, "secret1");
      assertTrue(host.await(() -> dialog(activity) != null, 10000));
      assertEquals(networkError, dialogTexts(activity));
      // The same network-error dialog is expected for login and for password reset.
      answer(activity, true);
      assertFalse(SessionManager.getInstance().isLoggedIn());

      tap(shown(activity), R.id.forgotButton);
      host.advance(100);
      fill(R.id.emailEditText, EMAIL);
      tap(shown(activity), R.id.resetButton);
      assertTrue(host.await(() -> dialog(activity) != null, 10000));
      assertEquals(networkError, dialogTexts(activity));
   }

   @Test
   public void showsTheAccountFromTheMenuAndLogsOut() throws Exception {
      EventBus.getDefault().register(this);
      // The app opens on the idle recording screen. My Page while logged out leads to the login
      // form, and logging in there returns to recording.
      awaitRecordingScreenIdle();
      tap(shown(activity), R.id.menuButton);
      host.advance(100);
      tap(shown(activity), R.id.myPageButton);
      host.advance(100);
      logIn(EMAIL, "secret1");
      awaitRecordingScreenIdle();
      assertTrue(SessionManager.getInstance().isLoggedIn());

      tap(shown(activity), R.id.menuButton);
      host.advance(100);
      tap(shown(activity), R.id.myPageButton);
      host.advance(100);
      assertTrue(shown(activity) instanceof AccountFragment);
      assertEquals("Worker", shownText(R.id.nameTextView));
      assertEquals(EMAIL, shownText(R.id.emailTextView));

      // A segment file left in the recording folder, which logging out is expected to remove.
      File segment = new File(Constants.Companion.getKParentPath(), "1_1.m4a");
      segment.getParentFile().mkdirs();
      Files.write(segment.toPath(), new byte[10000]);
      String token = SessionManager.getInstance().getUser().getApiKey();
      // Before logout, the backend accepts the token.
      assertFalse(refused(token));

      tap(shown(activity), R.id.logoutButton);
      host.advance(100);
      assertEquals(asList(text(R.string.title_notification), text(R.string.message_confirm_logout),
            text(R.string.button_no), text(R.string.button_yes)), dialogTexts(activity));
      // Answering no leaves both the account page and the session as they were.
      answer(activity, false);
      host.advance(100);
      assertTrue(shown(activity) instanceof AccountFragment);
      assertTrue(SessionManager.getInstance().isLoggedIn());

      tap(shown(activity), R.id.logoutButton);
      host.advance(100);
      answer(activity, true);
      // Logging out clears the saved user, posts one logged-out AccountEvent, empties the name on
      // screen, deletes the segment and makes the backend refuse the old token.
      awaitRecordingScreenIdle();
      assertFalse(SessionManager.getInstance().isLoggedIn());
      assertEquals("", PreferencesManager.getInstance().getString(User.TAG));
      assertEquals(1, accountEvents.size());
      assertFalse(accountEvents.get(0).isLoggedIn());
      assertEquals("", shownText(R.id.usernameTextView));
      assertTrue(host.await(() -> !segment.exists(), 5000));
      assertTrue(host.await(() -> refused(token), 5000));
   }

   @Test
   public void expiredSessionLogsOutToTheLoginScreen() {
      SessionManager.getInstance().login(EMAIL, "secret1", activity);
      assertTrue(host.await(() -> SessionManager.getInstance().isLoggedIn(), 10000));
      Location location = new Location("gps");
      location.setLatitude(35.68);
      location.setLongitude(139.76);
      // Gives LocationUtilities a location fix before the record tap.
      LocationUtilities.getInstance().onLocationResult(LocationResult.create(singletonList(location)));
      awaitRecordingScreenIdle();

      // With expired tokens, the record tap ends in the account-error dialog, and answering it
      // leads to the login screen with the session logged out.
      backend.expireTokens();
      tap(shown(activity), R.id.recordButton);
      assertTrue(host.await(() -> dialog(activity) != null, 10000));
      assertEquals(asList(text(R.string.title_notification), text(R.string.title_account_error),
            text(R.string.button_yes)), dialogTexts(activity));
      answer(activity, true);
      assertTrue(host.await(() -> shown(activity) instanceof LoginFragment, 5000));
      assertFalse(SessionManager.getInstance().isLoggedIn());
   }
}
