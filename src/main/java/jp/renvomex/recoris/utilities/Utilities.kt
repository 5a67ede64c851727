/*
 * Top-level Kotlin extension helpers used across the app: tap throttling and view animations,
 * yes/no dialogs, keyboard dismissal, WebView setup and HTML wrapping, input-format checks, dp/px
 * conversion and time formatting on Int, Long and Calendar. The helpers keep no state of their
 * own. The dialog helpers report the chosen button through a callback. getStartRestTime and
 * getEndRestTime change the Calendar they are called on.
 */
package jp.renvomex.recoris.utilities

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.Resources
import android.os.Build
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.TextView

import androidx.fragment.app.Fragment

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern

import jp.renvomex.recoris.MainApplication
import jp.renvomex.recoris.R

fun osName(): String {
    return "Android " + Build.VERSION.RELEASE  + " SDK " + Build.VERSION.SDK_INT
}

fun String.addRemindConnectingBluetooth(): String {
    return this + "\n" + "\n" + MainApplication.getContext().getString(R.string.message_remind_bluetooth)
}

/**
 * Drops the fraction before converting seconds to milliseconds, so 2.7 becomes 2 and then 2000.
 */
fun Double.toMillis(): Long {
    return this.toLong().toMillis()
}

/**
 * Disables the view and re-enables it after the delay through the view's handler; blocking() keeps
 * a button inactive for one second so repeated taps are ignored.
 */
fun View.blocking(millisSeconds: Long = 1000) {
    isEnabled = false
    handler.postDelayed(object : Runnable {
        override fun run() {
            isEnabled = true
        }
    }, millisSeconds)
}

fun View.blockingLong() {
    blocking(2000)
}

fun View.blockingMedium() {
    blocking(1000)
}

fun View.blockingShort() {
    blocking(500)
}

/**
 * Both buttons dismiss the dialog before calling onDismiss, with true for yes and false for no; no
 * cancel listener is set, so closing the dialog another way does not call it.
 */
fun Activity.showMessage(title: String, message: String, onDismiss: (result: Boolean) -> Unit) {
    val builder = AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(resources.getString(R.string.button_yes), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, index: Int) {
                dialog.dismiss()
                onDismiss(true)
            }
        }).setNegativeButton(resources.getString(R.string.button_no), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, index: Int) {
                dialog.dismiss()
                onDismiss(false)
            }
        })
    builder.create().show()
}

/**
 * Same as showMessage, but the dialog is built on the fragment's hosting activity.
 */
fun Fragment.showConfirm(title: String, message: String, onDismiss: (result: Boolean) -> Unit) {
    val builder = AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(resources.getString(R.string.button_yes), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, index: Int) {
                dialog.dismiss()
                onDismiss(true)
            }
        }).setNegativeButton(resources.getString(R.string.button_no), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, index: Int) {
                dialog.dismiss()
                onDismiss(false)
            }
        })
    builder.create().show()
}

fun Activity.dismissKeyboard() {
    val imm = this.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    // Hides the keyboard only while the input method is accepting text; with no focused view the
    // token is null.
    if (imm.isAcceptingText) {
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    }
}

fun WebView.configs() {
    // Sets the initial scale together with wide viewport and overview mode; pinch zoom is enabled
    // while the on-screen zoom buttons are hidden.
    this.setInitialScale(1)
    this.settings.databaseEnabled = true
    this.settings.loadsImagesAutomatically = true
    this.settings.domStorageEnabled = true
    this.settings.javaScriptEnabled = true
    this.settings.loadWithOverviewMode = true
    this.settings.useWideViewPort = true
    this.settings.builtInZoomControls = true
    this.settings.displayZoomControls = false
    this.settings.setAppCacheEnabled(true)
    this.settings.setSupportZoom(true)
}

fun String.html(): String {
    val htmlData = "<html><head><style type=\"text/css\">body{display: flex; justify-content: center; font-size:48px; color: #FFFFFF; background: #2A2A2A}table,td,th{border: 1px solid #FFFFFF;}</style></head><body>"
    // "\r\n" is replaced before "\n" so each Windows line end becomes a single <br> with no stray
    // "\r" left behind.
    return htmlData + this.replace("\r\n", "<br>").replace("\n", "<br>") + "</body></html>"
}

fun String.isUsername(): Boolean {
    // Accepts lengths 0 through 6 inclusive, so an empty string passes.
    return (this.length in 0..6)
}

fun String.isPassword(): Boolean {
    // The password must be 4 to 24 characters, each a Latin letter, a digit or one of !@#$.
    // matches() requires the whole string to fit.
    val chkpasswd: Pattern = Pattern.compile("[a-zA-Z0-9\\!\\@\\#\\$]{4,24}")
    return chkpasswd.matcher(this).matches()
}

fun String.isEmail(): Boolean {
    // The last domain label needs two or more letters; the case-insensitive flag lets [A-Z] match
    // lowercase too.
    val emailPattern: Pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$",Pattern.CASE_INSENSITIVE);
    return emailPattern.matcher(this).matches()
}
fun String.isPhone(): Boolean {
    // An optional leading plus, then 10 to 13 digits with no spaces or dashes.
    val phonePattern: Pattern = Pattern.compile("^[+]?[0-9]{10,13}$", Pattern.CASE_INSENSITIVE);
    return phonePattern.matcher(this).matches()
}

/**
 * Uses the system display density and truncates the result: with density 2.75, 100 px gives 36 dp.
 */
fun Int.getDp(): Int {
    val displayMetrics = Resources.getSystem().displayMetrics
    return (this / displayMetrics.density).toInt()
}

fun Int.getPx(): Int {
    val displayMetrics = Resources.getSystem().displayMetrics
    return (this * displayMetrics.density).toInt()
}

fun
        View.slideToRight() {
    // Slides right by the view's current width, and fillAfter keeps the end position. Visibility
    // is set to GONE right after the animation starts.
    val slideRight = TranslateAnimation(0F, this.width.toFloat(), 0F, 0F)
    slideRight.duration = 300
    slideRight.fillAfter = true
    this.startAnimation(slideRight)
    visibility = View.GONE
}

fun View.slideToLeft() {
    // Slides the view in from its own width back to its resting position, and makes it visible
    // right away.
    val slideLeft = TranslateAnimation(this.width.toFloat(), 0F, 0F, 0F)
    slideLeft.duration = 300
    slideLeft.fillAfter = true
    this.startAnimation(slideLeft)
    visibility = View.VISIBLE
}

fun TextView.blink() {
    // Fades in over 50 ms and back out, after a 20 ms start offset, and repeats until the
    // animation is cleared.
    val anim = AlphaAnimation(0.0f, 1.0f)
    anim.duration = 50 //You can manage the blinking time with this parameter
    anim.startOffset = 20
    anim.repeatMode = Animation.REVERSE
    anim.repeatCount = Animation.INFINITE
    startAnimation(anim)
}

/**
 * Treats the Int as seconds: 3725 gives 3725/3600 = 1, (3725/60)%60 = 2 and 3725%60 = 5, so
 * "01:02:05". Hours are not wrapped at 24.
 */
fun Int.toTimeString(): String {
    return String.format(
        "%02d" + ":" + "%02d" + ":" + "%02d",
        this / 3600,
        (this / 60) % 60,
        this % 60
    )
}

/**
 * Gives only the minutes-within-hour part of a seconds count: 3725 gives (3725/60)%60 = 2, so
 * "02".
 */
fun Long.toMinuteString() : String {
    return String.format(
        "%02d",
        (this / 60) % 60
    )
}

/**
 * Uses the 24-hour clock, so 2:05 PM gives "14:05".
 */
fun Calendar.toHourString(): String {
    return String.format(
        "%02d" + ":" + "%02d",
        this.get(Calendar.HOUR_OF_DAY),
        this.get(Calendar.MINUTE)
    )
}

fun Calendar.toTimeDateFormat() : String{
    return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(this.time)
}

fun Calendar.toTimeInMillis() : String{
    return this.timeInMillis.toString()
}

fun Calendar.getRestTime() : Long{
    return this.timeInMillis
}

/**
 * Moves the receiver itself to 9:00 AM on its own day, leaves seconds and milliseconds unchanged,
 * and returns that instant.
 */
fun Calendar.getStartRestTime() :Long {
    this.set(Calendar.AM_PM, Calendar.AM)
    this.set(Calendar.HOUR, 9)
    this.set(Calendar.MINUTE, 0)
    return this.timeInMillis
}

/**
 * Moves the receiver to 6:00 PM (HOUR 6 with PM) on its own day, with seconds and milliseconds
 * left as they were.
 */
fun Calendar.getEndRestTime() :Long {
    this.set(Calendar.AM_PM, Calendar.PM)
    this.set(Calendar.HOUR, 6)
    this.set(Calendar.MINUTE, 0)
    return this.timeInMillis
}

/**
 * Expects epoch milliseconds as decimal text, the form toTimeInMillis produces; any other text
 * makes toLong throw NumberFormatException.
 */
fun String.parseTime() : Calendar{
    val calender = Calendar.getInstance()
    calender.timeInMillis = this.toLong()

    return calender
}

/**
 * Converts seconds to milliseconds, so 5 becomes 5000.
 */
fun Long.toMillis(): Long {
    return this * 1000
}
