/*
 * Robolectric tests of how the app starts and leaves: the splash screen asks for location, audio
 * and storage permissions until they are all granted, then the recording screen replaces it. Each
 * test builds a fresh AppHost, sets the shadow permission state before launch, and drives
 * permission results through grant() with request code 1000. Other tests check that removing the
 * top screen makes the recording screen current again, that destroying the activity dismisses the
 * loading dialog, and that Back either asks first (recording screen) or finishes at once (splash
 * screen).
 */
package jp.renvomex.recoris.screens.business;

import static jp.renvomex.recoris.screens.business.Screens.answer;
import static jp.renvomex.recoris.screens.business.Screens.dialog;
import static jp.renvomex.recoris.screens.business.Screens.dialogTexts;
import static jp.renvomex.recoris.screens.business.Screens.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import jp.renvomex.recoris.AppHost;
import jp.renvomex.recoris.R;
import jp.renvomex.recoris.screens.base.BaseFragment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
   /**
    * The order matters: the first request must list exactly these four in this order, and the
    * tests slice it by index (0 and 1 are location, 2 and 3 are audio and storage).
    */
   private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
         Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO,
         Manifest.permission.WRITE_EXTERNAL_STORAGE};

   @Test
   public void asksForPermissionsUntilAllAreGrantedThenShowsTheRecordingScreen() {
      AppHost host = new AppHost();
      // Denying before launch makes the splash screen request all four at start instead of moving
      // on.
      shadowOf(AppHost.application()).denyPermissions(PERMISSIONS);
      MainActivity activity = host.launch().get();
      assertTrue(shown(activity) instanceof SplashFragment);
      PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      assertEquals(1000, request.requestCode);
      assertArrayEquals(PERMISSIONS, request.requestedPermissions);

      // The shadow grant changes what a later permission check sees, while the answers array is
      // what the result callback receives, so both are set to agree.
      shadowOf(AppHost.application()).grantPermissions(PERMISSIONS[0], PERMISSIONS[1]);
      // Rationale set to true marks the two denied permissions as still askable; without it a
      // denial counts as final, as the next test shows.
      shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[2], true);
      shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[3], true);
      int[] answers = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
      grant(activity, PERMISSIONS, answers);
      host.advance(500);
      // copyOfRange(…, 2, 4) excludes index 4, so only RECORD_AUDIO and WRITE_EXTERNAL_STORAGE are
      // asked again; the granted location pair is left out.
      assertArrayEquals(Arrays.copyOfRange(PERMISSIONS, 2, 4),
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
      assertTrue(shown(activity) instanceof SplashFragment);

      shadowOf(AppHost.application()).grantPermissions(PERMISSIONS);
      grant(activity, Arrays.copyOfRange(PERMISSIONS, 2, 4),
            new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
      host.advance(500);
      assertTrue(shown(activity) instanceof RecordingFragment);
      assertTrue(activity.getMCurrentFragment() instanceof RecordingFragment);

      // The expected log line has the form "Android - <release> | App - 1.4.8 | <MANUFACTURER>
      // <MODEL>", with maker and model upper-cased under Locale.ROOT so the result does not depend
      // on the default locale.
      String userAgent = "Android - " + Build.VERSION.RELEASE + " | App - 1.4.8 | "
            + Build.MANUFACTURER.toUpperCase(Locale.ROOT) + " " + Build.MODEL.toUpperCase(Locale.ROOT);
      assertEquals(userAgent, ShadowLog.getLogsForTag("kUserAgent").get(0).msg);
   }

   @Test
   public void stopsAskingForAPermissionRefusedForGood() {
      AppHost host = new AppHost();
      // Only storage is denied and its rationale stays false, so one denial is permanent.
      shadowOf(AppHost.application()).denyPermissions(PERMISSIONS[3]);
      MainActivity activity = host.launch().get();
      PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      grant(activity, new String[]{PERMISSIONS[3]}, new int[]{PackageManager.PERMISSION_DENIED});
      host.advance(500);
      // assertSame proves no new request object was created after the denial; an equal but new
      // request would still fail here.
      assertSame(request, shadowOf(activity).getLastRequestedPermission());
      assertTrue(shown(activity) instanceof SplashFragment);
   }

   @Test
   public void removingTheScreenOnTopMakesTheOneBelowCurrent() {
      AppHost host = new AppHost();
      ActivityController<MainActivity> controller = host.launch();
      MainActivity activity = controller.get();
      BaseFragment recording = activity.getMCurrentFragment();
      // Each of the three removal methods is paired with its own pushed screen, and each must
      // leave the recording screen as the current fragment.
      activity.addFragment(new PrivacyPolicyFragment(), "");
      host.advance(200);
      activity.removeCurrentFragment();
      assertSame(recording, activity.getMCurrentFragment());
      BaseFragment terms = new TermOfServiceFragment();
      activity.addFragment(terms, "");
      host.advance(200);
      activity.removeFragment(terms);
      assertSame(recording, activity.getMCurrentFragment());
      activity.addFragment(new PrivacyPolicyFragment(), "");
      host.advance(200);
      activity.removeCurrentFragmentInBackStack();
      assertSame(recording, activity.getMCurrentFragment());

      activity.showLoading();
      host.advance(100);
      Dialog loading = ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof ProgressDialog)
            .findFirst().get();
      assertTrue(loading.isShowing());
      // Destroying the activity must dismiss the ProgressDialog; a dialog still showing after
      // destroy would fail the next assertion.
      controller.pause().stop().destroy();
      assertFalse(loading.isShowing());
      // Runs work still queued after destruction, so the test also fails if that work breaks
      // against a destroyed activity.
      host.advance(6000);
   }

   /**
    * Replays a permission result the way the framework delivers one: the names and results extras
    * under the platform's keys, sent with the requestPermissions who-prefix and code 1000 so the
    * activity routes it to its permission callback. names and results must have the same length
    * and order.
    */
   private static void grant(MainActivity activity, String[] names, int[] results) {
      Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
      shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 1000,
            Activity.RESULT_OK, data);
   }

   @Test
   public void backAsksBeforeLeavingTheRecordingScreenThenEndsQuietly() {
      AppHost host = new AppHost();
      ActivityController<MainActivity> controller = host.launch();
      MainActivity activity = controller.get();
      assertTrue(shown(activity) instanceof RecordingFragment);

      // On the recording screen Back shows a confirmation dialog rather than finishing; its texts
      // are checked in view order: title, message, No, Yes.
      activity.onBackPressed();
      host.advance(200);
      assertEquals(Arrays.asList(activity.getString(R.string.title_notification),
            activity.getString(R.string.message_confirm_exit), activity.getString(R.string.button_no),
            activity.getString(R.string.button_yes)), dialogTexts(activity));
      answer(activity, false);
      host.advance(200);
      assertNull(dialog(activity));
      assertFalse(activity.isFinishing());

      activity.onBackPressed();
      host.advance(200);
      // Yes finishes the activity right away; no advance is needed before checking isFinishing().
      answer(activity, true);
      assertTrue(activity.isFinishing());
      controller.pause().stop().destroy();
      host.advance(6000);
   }

   @Test
   public void backOnTheSplashScreenLeavesAtOnce() {
      AppHost host = new AppHost();
      shadowOf(AppHost.application()).denyPermissions(PERMISSIONS);
      MainActivity activity = host.launch().get();
      // With all permissions denied the splash screen is still on top, and Back there finishes
      // without any dialog.
      activity.onBackPressed();
      assertTrue(activity.isFinishing());
   }
}
