/*
 * Sets up process-wide state when the app starts: a static application context that the managers
 * read through getContext, a thread policy that permits everything, Fabric crash reporting, and
 * the stored locale applied both to the base context and again after configuration changes.
 */
package jp.renvomex.recoris;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.StrictMode;
import android.util.Log;

import io.fabric.sdk.android.Fabric;

import jp.renvomex.recoris.utilities.Constants;
import jp.renvomex.recoris.utilities.LocaleUtils;

public class MainApplication extends Application {
   /**
    * Assigned in onCreate, so getContext returns null and getAudioManager fails if called before
    * then.
    */
   private static Context context;

   public static Context getContext() {
      return context;
   }

   public static AudioManager getAudioManager() {
      return (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
   }

   @Override
   public void onCreate() {
      super.onCreate();

      context = getApplicationContext();
      // permitAll lets disk and network work run on the main thread without StrictMode penalties.
      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
      StrictMode.setThreadPolicy(policy);

      initCrashlytics();
      Log.e("kUserAgent", Constants.Companion.getKUserAgent());
   }

   private void initCrashlytics() {
      Fabric.with(this);
   }

   @Override
   protected void attachBaseContext(Context base) {
      super.attachBaseContext(LocaleUtils.setLocale(base));
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      LocaleUtils.setLocale(this);
   }
}
