/*
 * A thin singleton over one private SharedPreferences file named after the class, with typed put,
 * get and remove calls. Writes use apply, so memory updates at once and disk catches up
 * asynchronously. RequestManager keeps its request queue here as JSON.
 */
package jp.renvomex.recoris.managers;

import android.content.Context;
import android.content.SharedPreferences;

import jp.renvomex.recoris.MainApplication;

public class PreferencesManager {
   private static PreferencesManager instance;
   private SharedPreferences mPreferences;

   public static final String TAG = PreferencesManager.class.getSimpleName();

   /**
    * Needs MainApplication's context, so the first getInstance must come after its onCreate.
    */
   private PreferencesManager() {
      mPreferences = MainApplication.getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
   }

   public static PreferencesManager getInstance() {
      if (instance == null) {
         instance = new PreferencesManager();
      }
      return instance;
   }

   public void clear() {
      // Removes every key in the file, including the request queue that RequestManager stored.
      mPreferences.edit().clear().apply();
   }

   public void putString(String key, String value) {
      mPreferences.edit().putString(key, value).apply();
   }

   public String getString(String key) {
      return mPreferences.getString(key, "");
   }

   public void removeString(String key) {
      mPreferences.edit().remove(key).apply();
   }

   public void putLong(String key, long value) {
      mPreferences.edit().putLong(key, value).apply();
   }

   public long getLong(String key) {
      return mPreferences.getLong(key, 0);
   }

   public void putInt(String key, int value) {
      mPreferences.edit().putInt(key, value).apply();
   }

   public int getInt(String key) {
      return mPreferences.getInt(key, 0);
   }

   /**
    * A null Boolean throws NullPointerException when it is unboxed for putBoolean.
    */
   public void putBoolean(String key, Boolean value) {
      mPreferences.edit().putBoolean(key, value).apply();
   }

   public Boolean getBoolean(String key) {
      // A missing key reads as true here but as false through getStatus, even though both read the
      // same boolean entries.
      return mPreferences.getBoolean(key, true);
   }

   public void saveStatus(String key, boolean isRecording) {
      mPreferences.edit().putBoolean(key, isRecording).apply();
   }

   public Boolean getStatus(String key) {
      return mPreferences.getBoolean(key, false);
   }

}
