/*
 * Robolectric tests of the screens reached from the menu: the version and recordings-usage labels,
 * the language switch, the notifications list, the nine-step user guide, and the privacy policy
 * and terms texts. Every test starts with English stored as the language, launches through AppHost
 * and waits until the recording screen is idle. After that, open() taps a button on whatever
 * screen is on top, and view() and text() read from that same top screen. The language test
 * relaunches through restart(), which clears the resource cache first, and it turns the app's exit
 * into an exception it can catch.
 */
package jp.renvomex.recoris.screens.business;

import static java.util.Arrays.asList;
import static jp.renvomex.recoris.screens.business.Screens.answer;
import static jp.renvomex.recoris.screens.business.Screens.dialogTexts;
import static jp.renvomex.recoris.screens.business.Screens.shown;
import static jp.renvomex.recoris.screens.business.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ResourcesManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.renvomex.recoris.AppHost;
import jp.renvomex.recoris.R;
import jp.renvomex.recoris.managers.NotificationManager;
import jp.renvomex.recoris.managers.PreferencesManager;
import jp.renvomex.recoris.models.Notification;
import jp.renvomex.recoris.models.NotificationEvent;
import jp.renvomex.recoris.models.Notifications;
import jp.renvomex.recoris.services.RecordingStatus;
import jp.renvomex.recoris.utilities.Constants;
import jp.renvomex.recoris.utilities.LocaleUtils;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
   /**
    * Listed in on-screen order; assertMenu compares their labels to the expected list in this same
    * order.
    */
   private static final int[] MENU_BUTTONS = {R.id.myPageButton, R.id.userGuideButton, R.id.privacyPolicyButton,
         R.id.termOfServiceButton};
   private static final int[] LANGUAGE_BUTTONS = {R.id.en_button, R.id.ja_button, R.id.ko_button};
   private AppHost host;
   private MainActivity activity;

   @Before
   public void setUp() {
      // Stored before the first launch so that every test begins from English, whatever an earlier
      // test chose.
      LocaleUtils.setLanguagePref(AppHost.application(), "en");
      start();
   }

   private void start() {
      host = new AppHost();
      activity = host.launch().get();
      // The screen must be the recording fragment and its status IDLE before a test taps anything,
      // so taps land on a finished screen; await gives up after the 10000 limit and the assertion
      // then fails.
      assertTrue(host.await(() -> shown(activity) instanceof RecordingFragment
            && ((RecordingFragment) shown(activity)).getStatus$recoris() == RecordingStatus.IDLE, 10000));
   }

   private void open(int button) {
      tap(shown(activity), button);
      host.advance(100);
   }

   private View view(int id) {
      return shown(activity).requireView().findViewById(id);
   }

   private String text(int id) {
      return ((TextView) view(id)).getText().toString();
   }

   private static void writeRecording(String name, int bytes) throws Exception {
      // setLength gives a file of the requested size without writing data, because the usage label
      // counts only files and bytes.
      try (RandomAccessFile file = new RandomAccessFile(new File(Constants.Companion.getKParentPath(), name), "rw")) {
         file.setLength(bytes);
      }
   }

   @Test
   public void showsTheVersionAndTheStorageUsedByRecordings() throws Exception {
      File folder = new File(Constants.Companion.getKParentPath());
      folder.mkdirs();
      // Empties the recordings folder so the counts below include only the files written here.
      for (File file : folder.listFiles()) {
         file.delete();
      }
      // 1 MiB plus 512 KiB equals 1.5 × 1024 × 1024 bytes, which the menu must show as "1.50 MB"
      // over 2 files; sizes are therefore divided by 1024 × 1024.
      writeRecording("1_1.m4a", 1024 * 1024);
      writeRecording("1_2.m4a", 512 * 1024);
      open(R.id.menuButton);
      assertTrue(shown(activity) instanceof MenuFragment);
      assertEquals("Version 1.4.8 (24)", text(R.id.versionTextView));
      assertEquals("Recordings: 2 files, 1.50 MB", text(R.id.usageTextView));
      // Even after 6000 ms the menu must still be on top.
      host.advance(6000);
      assertTrue(shown(activity) instanceof MenuFragment);

      open(R.id.userGuideButton);
      // The third file is written while the user guide covers the menu, so the later 3-file, 2.00
      // MB figure proves the usage is worked out again when the menu shows, not only when it is
      // first made.
      writeRecording("1_3.m4a", 512 * 1024);
      activity.onBackPressed();
      host.advance(100);
      assertEquals("Recordings: 3 files, 2.00 MB", text(R.id.usageTextView));
   }

   private void assertMenu(List<String> texts, int disabledLanguage) {
      open(R.id.menuButton);
      List<String> shownTexts = new ArrayList<>();
      for (int id : MENU_BUTTONS) {
         shownTexts.add(text(id));
      }
      assertEquals(texts, shownTexts);
      for (int id : LANGUAGE_BUTTONS) {
         // Only the button for the current language is disabled; the other two stay enabled.
         assertEquals(id != disabledLanguage, view(id).isEnabled());
      }
   }

   /**
    * A new process. Robolectric configures the resources after MainApplication has made its context in the
    * preferred language, which leaves the cached resources of that language in en_US; a new process has none cached.
    */
   private void restart() throws Exception {
      Field cache = ResourcesManager.class.getDeclaredField("mResourceImpls");
      cache.setAccessible(true);
      ((Map<?, ?>) cache.get(ResourcesManager.getInstance())).clear();
      start();
   }

   @Test
   public void changesTheLanguageForTheNextStart() throws Exception {
      SecurityManager previous = System.getSecurityManager();
      // checkPermission is empty so that everything else keeps working, while checkExit throws.
      // The app's exit after a confirmed language change then surfaces as a SecurityException from
      // the tap, and the JVM running the tests keeps running.
      System.setSecurityManager(new SecurityManager() {
         @Override
         public void checkPermission(Permission permission) {
         }

         @Override
         public void checkExit(int status) {
            throw new SecurityException("exit " + status);
         }
      });
      try {
         assertMenu(asList("My page", "User guide", "Privacy policy", "Terms of service"), R.id.en_button);
         open(R.id.ja_button);
         answer(activity, false);
         host.advance(100);
         assertTrue(shown(activity) instanceof MenuFragment);
         open(R.id.ko_button);
         assertEquals(asList("Notice", "Change the language to 한국어? The app will close; open it again to continue.",
               "No", "Yes"), dialogTexts(activity));
         // The new language must already be saved when the exit happens, as the next assertion
         // checks.
         assertThrows(SecurityException.class, () -> answer(activity, true));
         // Answering No for Japanese earlier must leave the preference unchanged; only the
         // confirmed Korean choice is stored.
         assertEquals("ko", LocaleUtils.getLanguagePref(activity));

         restart();
         assertMenu(asList("마이페이지", "사용 방법", "개인정보 처리방침", "이용약관"), R.id.ko_button);
         open(R.id.ja_button);
         assertThrows(SecurityException.class, () -> answer(activity, true));
         restart();
         assertMenu(asList("マイページ", "使い方", "プライバシーポリシー", "利用規約"), R.id.ja_button);
      } finally {
         // Restoring the previous manager in finally keeps the throwing checkExit from leaking
         // into other tests, even when an assertion fails.
         System.setSecurityManager(previous);
      }
   }

   private static Notification notification(String title, long time) {
      // Every built notification has the body "<title> body", which the expected rows depend on.
      Notification notification = new Notification(1, time, 0);
      notification.setTitle(title);
      notification.setBody(title + " body");
      return notification;
   }

   @Test
   public void listsPastNotificationsNewestFirst() {
      open(R.id.notificationsButton);
      assertTrue(shown(activity) instanceof NotificationsFragment);
      assertEquals(View.VISIBLE, view(R.id.noDataTextView).getVisibility());
      assertEquals(asList(), AppHost.texts(view(R.id.recycle_view_recording_info)));

      long now = System.currentTimeMillis();
      Notifications stored = new Notifications();
      // Stored out of time order and with one entry an hour ahead, so the list must sort itself
      // and drop the future "Later" entry.
      stored.add(notification("Older", now - 3 * 3600000));
      stored.add(notification("Newest", now - 3600000));
      stored.add(notification("Later", now + 3600000));
      stored.add(notification("Middle", now - 2 * 3600000));
      PreferencesManager.getInstance().putString(NotificationManager.Companion.getNOTIFICATION_LIST(), stored.toJson());
      // The event makes the open screen reload the stored list; the "Rest" event's own title is
      // not among the expected rows.
      EventBus.getDefault().post(new NotificationEvent("Rest", "Rest started", null));
      host.advance(100);
      SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
      List<String> rows = new ArrayList<>();
      // Builds the rows newest first: hours 1, 2 and 3 map to Newest, Middle and Older, each shown
      // as title, local HH:mm time and body.
      for (int hours = 1; hours <= 3; hours++) {
         String title = asList("Newest", "Middle", "Older").get(hours - 1);
         rows.addAll(asList(title, hhmm.format(new Date(now - hours * 3600000L)), title + " body"));
      }
      assertEquals(rows, AppHost.texts(view(R.id.recycle_view_recording_info)));
      assertEquals(View.INVISIBLE, view(R.id.noDataTextView).getVisibility());

      activity.onBackPressed();
      host.advance(100);
      open(R.id.menuButton);
      // Reopening from the menu's account button builds a new screen that must load the same rows
      // from the stored preferences.
      open(R.id.accountButton);
      assertTrue(shown(activity) instanceof NotificationsFragment);
      assertEquals(rows, AppHost.texts(view(R.id.recycle_view_recording_info)));
   }

   private int step() {
      // Turns the shown drawable's resource id into a 1-based step number by offsetting from the
      // id that the test checks equals guide_step1. This assumes the nine guide drawables have
      // consecutive ids; for example, a drawable id 4 above that base gives step 5.
      return shadowOf(((ImageView) view(R.id.userGuideImageView)).getDrawable()).getCreatedFromResId() - 2131230822 + 1;
   }

   @Test
   public void userGuideWalksThroughNineSteps() {
      open(R.id.menuButton);
      open(R.id.userGuideButton);
      assertTrue(shown(activity) instanceof UserGuideFragment);
      // Pins the base id that step() uses, so the test fails loudly if resource ids shift.
      assertEquals(R.drawable.guide_step1, 2131230822);
      assertEquals(1, step());
      assertEquals("Next", text(R.id.nextButton));
      open(R.id.step5Button);
      assertEquals(5, step());
      int[] steps = {R.id.step1Button, R.id.step2Button, R.id.step3Button, R.id.step4Button, R.id.step5Button,
            R.id.step6Button, R.id.step7Button, R.id.step8Button, R.id.step9Button};
      for (int i = 0; i < steps.length; i++) {
         // After jumping to step 5, only the fifth indicator (index 4) shows as selected.
         assertEquals(i == 4 ? R.drawable.ic_indicator_selected : R.drawable.ic_indicator_normal,
               shadowOf(view(steps[i]).getBackground()).getCreatedFromResId());
      }
      for (int next = 6; next <= 9; next++) {
         open(R.id.nextButton);
         assertEquals(next, step());
      }
      // On the last step the Next button is relabelled; going back to step 2 restores "Next", and
      // tapping it on step 9 returns to the menu.
      assertEquals("Back to menu", text(R.id.nextButton));
      open(R.id.step2Button);
      assertEquals(2, step());
      assertEquals("Next", text(R.id.nextButton));
      open(R.id.step9Button);
      open(R.id.nextButton);
      assertTrue(shown(activity) instanceof MenuFragment);
   }

   @Test
   public void showsThePrivacyPolicyAndTheTermsOfService() throws Exception {
      open(R.id.menuButton);
      open(R.id.privacyPolicyButton);
      assertTrue(shown(activity) instanceof PrivacyPolicyFragment);
      // The shown text must equal the asset file exactly; the path is relative to the module
      // directory that the tests run in.
      assertEquals(Files.readString(Paths.get("src/main/assets/privacy_policy.txt")), text(R.id.contentTextView));
      open(R.id.backButton);
      open(R.id.termOfServiceButton);
      assertTrue(shown(activity) instanceof TermOfServiceFragment);
      assertEquals(Files.readString(Paths.get("src/main/assets/terms_of_service.txt")), text(R.id.contentTextView));
   }
}
