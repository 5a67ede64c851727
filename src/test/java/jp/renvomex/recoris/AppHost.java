package jp.renvomex.recoris;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import jp.renvomex.recoris.managers.FileManager;
import jp.renvomex.recoris.managers.LocationUtilities;
import jp.renvomex.recoris.managers.PreferencesManager;
import jp.renvomex.recoris.managers.RequestManager;
import jp.renvomex.recoris.managers.ServicesManager;
import jp.renvomex.recoris.managers.SessionManager;
import jp.renvomex.recoris.recorders.M4ARecorder;
import jp.renvomex.recoris.screens.business.MainActivity;
import jp.renvomex.recoris.services.RecorderService;

/**
 * Plays the parts of Android that Robolectric leaves out: a new process for each run (the app's
 * singletons start empty), the user's permission grants, and one RecorderService that gets every
 * intent the app starts it with. advance() runs the main looper while the app's own threads work.
 */
public class AppHost {
   private static AppHost last;
   public ServiceController<RecorderService> service;
   private int startId = 0;

   public AppHost() {
      // This runs before last is replaced, because it reads the previous host's service.
      endLastProcess();
      last = this;
      // Clearing each class's static self-typed field means the app meets these singletons empty,
      // as in a new process.
      for (Class<?> type : new Class<?>[]{PreferencesManager.class, SessionManager.class, RequestManager.class,
            ServicesManager.class, LocationUtilities.class, FileManager.class, EventBus.class,
            LocalBroadcastManager.class}) {
         for (Field field : type.getDeclaredFields()) {
            // Matching the field's type picks only the instance field; constants and other statics
            // stay as they are.
            if (field.getType() == type && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
               try {
                  field.setAccessible(true);
                  Object old = field.get(null);
                  // The old RequestManager stops listening first, so its sending does not carry on
                  // into this run.
                  if (old instanceof RequestManager) {
                     ((RequestManager) old).stopListening();
                  }
                  field.set(null, null);
               } catch (IllegalAccessException e) {
                  throw new IllegalStateException(e);
               }
            }
         }
      }
      // The permissions are granted up front, so no permission request interrupts the flow.
      shadowOf(application()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
   }

   /**
    * The last process's recorder thread dies with it; left running, it would send its counter to this one's screens.
    */
   private static void endLastProcess() {
      if (last == null || last.service == null) {
         return;
      }
      try {
         Field presenter = RecorderService.class.getDeclaredField("presenter");
         presenter.setAccessible(true);
         Object owner = presenter.get(last.service.get());
         Field recorder = owner.getClass().getDeclaredField("recorder");
         recorder.setAccessible(true);
         Field recording = M4ARecorder.class.getDeclaredField("mIsRecording");
         recording.setAccessible(true);
         recording.set(recorder.get(owner), false);
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
   }

   public static Application application() {
      return RuntimeEnvironment.getApplication();
   }

   /**
    * Starts MainActivity from the launcher's intent and lets it run past the splash screen.
    */
   public ActivityController<MainActivity> launch() {
      Intent launcher = application().getPackageManager().getLaunchIntentForPackage(application().getPackageName());
      // setup runs create, start, postCreate and resume, so the activity is on screen.
      ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
      // 3000 ms is the time allowed for the splash screen to move on.
      advance(3000);
      return controller;
   }

   /**
    * Hands each intent the app started RecorderService with to the one running service, as Android does.
    */
   public void runServices() {
      Intent intent;
      while ((intent = shadowOf(application()).getNextStartedService()) != null) {
         if (service == null) {
            // The service is created on the first intent only. Later intents go to the same
            // instance, since Android keeps one instance per service.
            service = Robolectric.buildService(RecorderService.class, intent).create();
         }
         // startId counts up from 1 as the system's does, so stopSelf with an id compares as it
         // would on a device.
         service.withIntent(intent).startCommand(0, ++startId);
      }
   }

   /**
    * Lets the given time pass on the main looper in small steps, with real time for the app's threads.
    */
   public void advance(long millis) {
      // Time passes in 50 ms steps, and a remainder rounds up; e.g. 120 ms runs three steps, 150
      // ms in all.
      for (long passed = 0; passed < millis; passed += 50) {
         step(50);
      }
   }

   /**
    * Advances until the condition holds; false when it still doesn't after the given time.
    */
   public boolean await(BooleanSupplier condition, long millis) {
      // The condition is checked before each step, so a condition that already holds costs no
      // time.
      for (long passed = 0; passed < millis; passed += 50) {
         if (condition.getAsBoolean()) {
            return true;
         }
         step(50);
      }
      // One last check after the final step.
      return condition.getAsBoolean();
   }

   private void step(long millis) {
      // Services run before and after idling, so intents sent by posted tasks reach the service
      // within the same step.
      runServices();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
      runServices();
      try {
         // A real sleep is needed because the app's worker threads do not follow the looper's
         // paused clock.
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
   }

   /**
    * The texts of the shown views under the given one, in drawing order.
    */
   public static List<String> texts(View view) {
      List<String> texts = new ArrayList<>();
      // A view that is not visible is skipped together with all its children.
      if (view.getVisibility() != View.VISIBLE) {
         return texts;
      }
      // Empty texts are left out.
      if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
         texts.add(((TextView) view).getText().toString());
      }
      if (view instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
         }
      }
      return texts;
   }
}
