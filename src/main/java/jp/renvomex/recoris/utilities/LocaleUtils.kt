/*
 * Saves the chosen language code in default shared preferences and applies it to a Context's
 * resources. setLocale reads the saved code, and setNewLocale saves a new code first; both then go
 * through updateResources. updateResources sets the JVM default locale and returns a Context that
 * carries the locale. Callers must use that returned Context, because on API 17 and later the
 * Context passed in keeps its old configuration.
 */
package jp.renvomex.recoris.utilities

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.preference.PreferenceManager

import java.util.Locale

public class LocaleUtils {

    companion object  {
        const val LANGUAGE_KEY = "language_key"
        const val LANGUAGE_KEY_ENGLISH = "en"
        const val LANGUAGE_KEY_JAPAN = "ja"
        const val LANGUAGE_KEY_KOREAN = "ko"

        const val LANGUAGE_ENGLISH = "English"
        const val LANGUAGE_JAPANESE = "日本語"
        const val LANGUAGE_KOREAN = "한국어"

        @JvmStatic
        fun setLocale(context: Context): Context {
            return updateResources(context, getLanguagePref(context))
        }

        @JvmStatic
        fun setNewLocale(context: Context, localeKey: String): Context {
            setLanguagePref(context, localeKey)
            return updateResources(context, localeKey)
        }

        @JvmStatic
        fun getLanguagePref(context: Context): String {
            // If the key has never been written, "ja" is returned, so the app starts in Japanese.
            return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(LANGUAGE_KEY, LANGUAGE_KEY_JAPAN).toString()
        }

        @JvmStatic
        fun setLanguagePref(context: Context, localeKey: String) {
            // commit writes synchronously, so the new value is stored before setNewLocale applies
            // it.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LANGUAGE_KEY, localeKey).commit()
        }

        private fun updateResources(context: Context, language: String): Context {
            var context = context
            val locale = Locale(language)
            Locale.setDefault(locale)
            val res = context.resources
            var config = res.configuration
            // Copies the configuration so that changing the locale does not alter the
            // configuration object held by the resources.
            config = Configuration(config)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLocale(locale)
                context = context.createConfigurationContext(config)
            } else {
                config.locale = locale
                res.updateConfiguration(config, res.displayMetrics)
            }
            return context
        }

        /**
         * On API 24 and later, configuration holds a list of locales, and this returns the first
         * entry, which has the highest priority.
         */
        fun getLocale(res : Resources): Locale {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                res.configuration.locales.get(0)
            } else{
                res.configuration.locale
            }
        }


    }
}
