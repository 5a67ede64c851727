/*
 * Runs a foreground Android service that takes commands as start intents, hands the recording work
 * to a RecordingPresenter and passes presenter and location callbacks on to the UI as local
 * broadcasts. Every start intent carries a command name under COMMAND_KEY, and onStartCommand
 * shows the foreground notification before dispatching it. The CALL_STATE command requests audio
 * focus and reads call states from the focus changes that follow, posting a CallingEvent on
 * EventBus and auto pausing recording. A logged-out AccountEvent force stops the presenter.
 * onDestroy unregisters from EventBus, stops location updates and releases audio focus and the
 * media button receiver.
 */
package jp.renvomex.recoris.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import jp.renvomex.recoris.MainApplication
import jp.renvomex.recoris.R
import jp.renvomex.recoris.callbacks.LocationCallback
import jp.renvomex.recoris.callbacks.RecordingCallback
import jp.renvomex.recoris.managers.LocationUtilities
import jp.renvomex.recoris.managers.NotificationType
import jp.renvomex.recoris.models.AccountEvent
import jp.renvomex.recoris.models.CallingEvent
import jp.renvomex.recoris.receivers.BluetoothCommandReceiver
import jp.renvomex.recoris.screens.business.MainActivity
import jp.renvomex.recoris.utilities.Constants

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Each broadcast sent below reuses its action string as the key of its extra, so receivers read
 * the value back with that same constant.
 */
class RecorderService : Service(), RecordingCallback, LocationCallback {
    /**
     * Set in onCreate, which runs before any onStartCommand, so command handlers can use it.
     */
    private lateinit var presenter: RecordingPresenter
    /**
     * Last focus code that call detection depends on; -1 until the first change, and only GAIN,
     * LOSS_TRANSIENT and LOSS are ever stored.
     */
    private var lastAudioFocusCode = -1
    /**
     * Null until a call state is first detected; setCallState only stores non-null values, so once
     * set it never returns to null.
     */
    private var callState: CallState? = null
    /**
     * The listener of the latest focus request, given up when the service ends.
     */
    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null
    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds the
     * service (the main thread for a service).
     */
    private var handler = Handler()

    override fun onCreate() {
        super.onCreate()
        Log.e(TAG, "onCreate")
        // Registered for the service's whole life so onReceivedAccountEvent can fire; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this)
        presenter = RecordingPresenter(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e(TAG, "onDestroy")
        Log.e(TAG, Thread.currentThread().name)
        EventBus.getDefault().unregister(this)
        // Stops the updates that a LOCATE command started.
        LocationUtilities.getInstance().stopRequestingLocation()
        val audioManager = MainApplication.getAudioManager()
        // Null when CALL_STATE never ran, in which case no focus is abandoned.
        audioFocusListener?.let { audioManager.abandonAudioFocus(it) }
        audioManager.unregisterMediaButtonEventReceiver(ComponentName(this, BluetoothCommandReceiver::class.java))
    }

    override fun onBind(intent: Intent?): IBinder? {
        Log.e(TAG, "onBind")
        // Returning null means clients cannot bind; they talk to the service only through start
        // intents and broadcasts.
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start intent must hold a RecorderCommand name under COMMAND_KEY; a missing or
        // unknown name makes this line or valueOf throw.
        val commandName: String = intent!!.getStringExtra(COMMAND_KEY)
        val recorderCommand = RecorderCommand.valueOf(commandName)
        Log.e(TAG, "onStartCommand " + recorderCommand)
        // The channel must exist before the notification is posted on Android O and later;
        // creating one again with the same id adds no second channel.
        createNotificationChannel()
        // Runs for every command, which meets the startForeground requirement that
        // startForegroundService in startService sets.
        startForeground()
        handleCommand(recorderCommand, intent.extras)
        // START_NOT_STICKY: if the system kills the service, it is not recreated unless start
        // intents are still pending.
        return START_NOT_STICKY
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; older versions ignore the channel id given
        // to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id doubles as its user-visible name.
            val serviceChannel = NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT)
            val manager = getSystemService(NotificationManager::class.java)
            manager!!.createNotificationChannel(serviceChannel)
        }
    }

    private fun startForeground() {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity; request code and flags are both 0.
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(Constants.kAppName)
                .setContentText(resources.getText(R.string.hint_service_started))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .build()
        // The id is always 1, so each command replaces the same notification instead of adding
        // another.
        startForeground(1, notification)
    }

    private fun handleCommand(recorderCommand: RecorderCommand, bundle: Bundle?) {
        Log.e(TAG, "handleCommand " + recorderCommand)
        // RESUME and STOP do nothing here, so those commands only refresh the foreground
        // notification.
        when (recorderCommand) {
            RecorderCommand.LOCATE -> commandLocate(bundle)
            RecorderCommand.RECORD -> commandRecord(bundle)
            RecorderCommand.PAUSE -> commandPause(bundle)
            RecorderCommand.CALL_STATE -> commandCallState(bundle)
            RecorderCommand.RESUME, RecorderCommand.STOP -> {}
        }
    }

    private fun commandCallState(bundle: Bundle?) {
        configSoundManager()
    }

    /**
     * Registers this service as the location callback before starting updates, then resends the
     * presenter's current status and asks it to update the duration.
     */
    private fun commandLocate(bundle: Bundle?) {
        Log.e(TAG, "commandLocate")
        LocationUtilities.getInstance().setCallback(this)
        LocationUtilities.getInstance().startRequestingLocation(this)
        recordingUpdated(presenter.status)
        presenter.updateDuration()
    }

    private fun commandRecord(bundle: Bundle?) {
        Log.e(TAG, "commandRecord")
        presenter.toggleRecording()
    }

    private fun commandPause(bundle: Bundle?) {
        Log.e(TAG, "commandPause")
        // When the command comes through startService, intent.extras always holds COMMAND_KEY, so
        // this bundle is non-null on that path.
        if (bundle != null) {
            val pauseStateString: String? = bundle.getString(COMMAND_PAUSE_STATE)
            // The string must match a PauseState constant name exactly, or valueOf throws.
            val pauseState: PauseState? = if (pauseStateString != null) PauseState.valueOf(pauseStateString) else null
            // Defaults to 60 when the key is absent; for example, a bundle holding only
            // COMMAND_PAUSE_STATE = "RestPause" calls togglePausing(RestPause, 60).
            val minutesDelta: Int = bundle.getInt(COMMAND_REST_MINUTES, 60)

            if (pauseState != null) {
                Log.e(TAG, "commandPause " + pauseState.name)
                presenter.togglePausing(pauseState, minutesDelta)
            } else {
                Log.e(TAG, "commandPause " + PauseState.ManualPause.name)
                presenter.togglePausing(PauseState.ManualPause)
            }
        }
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, whichever thread posted it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceivedAccountEvent(event: AccountEvent) {
        Log.e(TAG, "onReceivedAccountEvent")
        // Logged-in events are ignored; only a logout stops recording.
        if (!event.isLoggedIn) presenter.forceStopping()
    }

    override fun recordingUpdated(status: RecordingStatus) {
        val publishIntent = Intent(ACTION_UPDATE_STATUS)
        val extras = Bundle()
        extras.putString(ACTION_UPDATE_STATUS, status.name)
        publishIntent.putExtras(extras)
        LocalBroadcastManager.getInstance(this).sendBroadcast(publishIntent)
    }

    override fun recordingUpdated(counter: String) {
        val publishIntent = Intent(ACTION_UPDATE_COUNTER)
        publishIntent.putExtra(ACTION_UPDATE_COUNTER, counter)
        LocalBroadcastManager.getInstance(this).sendBroadcast(publishIntent)
    }

    override fun recordingUpdated(notificationType: NotificationType) {
        val publishIntent = Intent(ACTION_NOTICE)
        // Sent as an ordinal, so receivers must map it back through NotificationType's declaration
        // order.
        publishIntent.putExtra(ACTION_NOTICE, notificationType.ordinal)
        LocalBroadcastManager.getInstance(this).sendBroadcast(publishIntent)
    }

    override fun onRestTime() {
        val publishIntent = Intent(ACTION_TAKE_REST)
        publishIntent.putExtra(ACTION_TAKE_REST, "")
        LocalBroadcastManager.getInstance(this).sendBroadcast(publishIntent)
    }

    /**
     * Error, session, and call broadcasts carry no extras; the action alone is the signal.
     */
    override fun onStartRecordingError() {
        val publishIntent = Intent(ACTION_RECORD_ERROR)
        LocalBroadcastManager.getInstance(this).sendBroadcast(publishIntent)
    }

    override fun onSessionExpired() {
        val publishIntent = Intent(ACTION_EXPIRE_SESSION)
        LocalBroadcastManager.getInstance(this).sendBroadcast(publishIntent)
    }

    override fun onCallStarted() {
        val publishIntent = Intent(ACTION_CALL_STARTED)
        LocalBroadcastManager.getInstance(this).sendBroadcast(publishIntent)
    }

    override fun onCallEnded() {
        val publishIntent = Intent(ACTION_CALL_ENDED)
        LocalBroadcastManager.getInstance(this).sendBroadcast(publishIntent)
    }

    override fun onShowDialog() {
        val publishIntent = Intent(ACTION_CONTROL_DIALOG)
        // Both dialog broadcasts share one action: true asks for the dialog to show and false asks
        // for it to hide.
        publishIntent.putExtra(ACTION_CONTROL_DIALOG, true)
        LocalBroadcastManager.getInstance(this).sendBroadcast(publishIntent)
    }

    override fun onHideDialog() {
        val publishIntent = Intent(ACTION_CONTROL_DIALOG)
        publishIntent.putExtra(ACTION_CONTROL_DIALOG, false)
        LocalBroadcastManager.getInstance(this).sendBroadcast(publishIntent)
    }

    /**
     * Null fixes are dropped; a non-null one is stored on the presenter first and then broadcast
     * as latitude and longitude under LocationUtilities' keys.
     */
    override fun onUpdatedLocation(location: Location?) {
        if (location != null) {
            Log.e(TAG, location.latitude.toString() + " - " + location.longitude)
            presenter.location = location

            val publishIntent = Intent(ACTION_UPDATE_LOCATION)
            val latitude = location.latitude
            val longitude = location.longitude

            val extras = Bundle()
            extras.putDouble(LocationUtilities.LATITUDE, latitude)
            extras.putDouble(LocationUtilities.LONGITUDE, longitude)
            publishIntent.putExtras(extras)
            LocalBroadcastManager.getInstance(this).sendBroadcast(publishIntent)
        }
    }

    private fun setCallState(callState: CallState) {
        this.callState = callState
        Log.e(TAG, "callState = " + this.callState)
    }

    /**
     * Registers the media button receiver, requests focus with a listener that tracks calls, and
     * schedules a fallback check 500 ms later.
     */
    private fun configSoundManager() {
        Log.e(TAG, "configSoundManager")
        val audioManager = MainApplication.getAudioManager()
        audioManager.registerMediaButtonEventReceiver(ComponentName(this, BluetoothCommandReceiver::class.java))
        audioManager.requestAudioFocus(object : AudioManager.OnAudioFocusChangeListener {
            override fun onAudioFocusChange(focusChange: Int) {
                // Only GAIN, LOSS_TRANSIENT and LOSS change state; the other codes are just
                // logged.
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> Log.e(TAG, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK")

                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE -> Log.e(TAG, "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE")

                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> Log.e(TAG, "AUDIOFOCUS_GAIN_TRANSIENT")

                    AudioManager.AUDIOFOCUS_GAIN -> {
                        Log.e(TAG, "AUDIOFOCUS_GAIN")
                        lastAudioFocusCode = focusChange
                    }

                    AudioManager.AUDIOFOCUS_NONE -> Log.e(TAG, "AUDIOFOCUS_NONE")

                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ->
                        Log.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")

                    // A transient loss that doesn't follow another one is read as a new call;
                    // recording is auto paused.
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        Log.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT")
                        // Trace: GAIN then LOSS_TRANSIENT posts NEW_CALL; a second LOSS_TRANSIENT
                        // in a row posts nothing, but it still pauses if recording.
                        if (lastAudioFocusCode != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            setCallState(CallState.NEW_CALL)
                            // callState was set on the line before, so the non-null assertion
                            // holds.
                            EventBus.getDefault().post(CallingEvent(callState!!))
                        }
                        lastAudioFocusCode = focusChange
                        // togglePausing is called only when presenter.isRecording() returns true.
                        if (presenter.isRecording()) {
                            presenter.togglePausing(PauseState.AutoPause)
                        }
                    }

                    AudioManager.AUDIOFOCUS_LOSS -> {
                        Log.e(TAG, "AUDIOFOCUS_LOSS")
                        // Trace: GAIN then LOSS gives CANCELLED; LOSS_TRANSIENT then LOSS gives
                        // ENDED.
                        if (lastAudioFocusCode == AudioManager.AUDIOFOCUS_GAIN) {
                            setCallState(CallState.CANCELLED)
                        } else if (lastAudioFocusCode == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            setCallState(CallState.ENDED)
                        }
                        // If neither earlier code matched, callState keeps any earlier value; while
                        // it is still null nothing is posted.
                        callState?.let { EventBus.getDefault().post(CallingEvent(it)) }
                        lastAudioFocusCode = focusChange
                    }
                }
            }
        }.also { audioFocusListener = it }, AudioManager.STREAM_SYSTEM, AudioManager.AUDIOFOCUS_GAIN)

        // No focus change shortly after the request means no call is in progress
        handler.postDelayed({
            // Because callState never goes back to null, this fallback posts at most once over the
            // service's life; later CALL_STATE commands skip it.
            if (callState == null) {
                setCallState(CallState.ENDED)
                EventBus.getDefault().post(CallingEvent(callState!!))
            }
        }, 500)
    }

    companion object {
        const val TAG = "RecorderService"
        const val CHANNEL_ID = "RecorderService"

        const val COMMAND_KEY = "jp.renvomex.recoris.COMMAND_KEY"
        const val COMMAND_PAUSE_STATE = "jp.renvomex.recoris.COMMAND_PAUSE_STATE"
        const val COMMAND_REST_MINUTES = "jp.renvomex.recoris.COMMAND_REST_MINUTES"

        const val ACTION_UPDATE_STATUS = "jp.renvomex.recoris.ACTION_UPDATE_STATUS"
        const val ACTION_UPDATE_COUNTER = "jp.renvomex.recoris.ACTION_UPDATE_COUNTER"
        const val ACTION_UPDATE_LOCATION = "jp.renvomex.recoris.ACTION_UPDATE_LOCATION"
        const val ACTION_NOTICE = "jp.renvomex.recoris.ACTION_NOTICE"
        const val ACTION_TAKE_REST = "jp.renvomex.recoris.ACTION_TAKE_REST"
        const val ACTION_RECORD_ERROR = "jp.renvomex.recoris.ACTION_RECORD_ERROR"
        const val ACTION_EXPIRE_SESSION = "jp.renvomex.recoris.ACTION_EXPIRE_SESSION"
        const val ACTION_CALL_STARTED = "jp.renvomex.recoris.ACTION_CALL_STARTED"
        const val ACTION_CALL_ENDED = "jp.renvomex.recoris.ACTION_CALL_ENDED"
        const val ACTION_CONTROL_DIALOG = "jp.renvomex.recoris.ACTION_CONTROL_DIALOG"

        /**
         * With a null context, nothing is stopped.
         */
        fun stopService(context: Context?) {
            Log.e(TAG, "stopService")
            val serviceIntent = Intent(context, RecorderService::class.java)
            context?.stopService(serviceIntent)
        }

        fun startService(context: Context?, command: RecorderCommand, bundle: Bundle?) {
            Log.e(TAG, "startService " + command.name)
            val serviceIntent = Intent(context, RecorderService::class.java)
            serviceIntent.putExtra(COMMAND_KEY, command.name)
            // The bundle's extras are merged after COMMAND_KEY, so a bundle that holds that key
            // would replace the command name.
            if (bundle != null) serviceIntent.putExtras(bundle)
            // Unlike stopService, a null context throws here.
            ContextCompat.startForegroundService(context!!, serviceIntent)
        }
    }
}
