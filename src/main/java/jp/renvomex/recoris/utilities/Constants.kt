/*
 * Holds app-wide constants in one companion object: rest and delay timings, the map zoom, the
 * permission request code, storage paths and shared time formatters. kUserAgent,
 * kExternalStoragePath and kParentPath are computed once when the companion first loads, and
 * kParentPath appends kParentFolder to the external storage root.
 */
package jp.renvomex.recoris.utilities

import android.os.Build
import android.os.Environment

import java.io.File
import java.text.SimpleDateFormat

import jp.renvomex.recoris.BuildConfig

class Constants{
    companion object {

        const val kMaxRestTime: Int = 60

        const val kMoreRestSeconds: Int = 5

        const val kDelayRestSeconds: Int = 1

        const val kAppName = "RECORiS"

        /**
         * Built once when the companion loads, from the device build properties and the app's
         * version name.
         */
        var kUserAgent =  "Android - " + Build.VERSION.RELEASE + " | App - " +
                BuildConfig.VERSION_NAME + " | " + Build.MANUFACTURER.uppercase() + " " + Build.MODEL.uppercase()

        const val kMinSizeFile: Double = 0.005

        const val kSplashDelayed: Long = 2000

        const val kDelayAfterRecording: Long = 500

        const val kMapZoom: Float = 17.5f

        const val kRequestPermissionCode = 1000
        const val kDelayRelocating: Long = 5000

        val kExternalStoragePath: String = Environment.getExternalStorageDirectory().toString()

        const val kParentFolder: String = "RECORiS"
        val kParentPath: String = kExternalStoragePath + File.separator + kParentFolder

        /**
         * Seconds in one day: 24 * 60 * 60 = 86400.
         */
        const val kDefaultNumberOfSeconds: Int = 24 * 60 * 60

        /**
         * Each formatter uses the default locale in effect when the companion loads.
         */
        val dateFormatHhMmSs: SimpleDateFormat = SimpleDateFormat("HH:mm:ss")
        val dateFormatHhMm: SimpleDateFormat = SimpleDateFormat("HH:mm")
        val dateFormatMmSs: SimpleDateFormat = SimpleDateFormat("mm:ss")
    }
}
