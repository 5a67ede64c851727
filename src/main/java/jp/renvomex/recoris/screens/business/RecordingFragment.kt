/*
 * Drives the recording screen: buttons send RecorderCommand requests to RecorderService, and the
 * service's answers come back as local broadcasts and EventBus events that update status,
 * location, call state and dialogs. Receivers and the EventBus subscription are registered in
 * onCreate and removed in onDestroy, so they keep firing while the fragment has no view; most UI
 * work is therefore posted to mHandler and guarded by a check on view. In this class status is set
 * only by recordingUpdated, and it gates which buttons act and which dialogs appear. currentDialog
 * holds the dialog that dismissAllDialogs closes before the next one is shown. Location is
 * requested on each resume and re-requested until the location receiver stores both coordinates;
 * each stored location moves the map and asks the service for the call state.
 */
package jp.renvomex.recoris.screens.business

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.os.HandlerCompat
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import jp.renvomex.recoris.R
import jp.renvomex.recoris.managers.LocationUtilities
import jp.renvomex.recoris.managers.NotificationType
import jp.renvomex.recoris.managers.SessionManager
import jp.renvomex.recoris.models.AccountEvent
import jp.renvomex.recoris.models.CallingEvent
import jp.renvomex.recoris.models.MessageMediaButtonActive
import jp.renvomex.recoris.models.NotificationEvent
import jp.renvomex.recoris.recorders.M4ARecorder
import jp.renvomex.recoris.screens.base.BaseFragment
import jp.renvomex.recoris.screens.dialog.MessageDialog
import jp.renvomex.recoris.screens.dialog.PickRestTimeDialog
import jp.renvomex.recoris.services.CallState
import jp.renvomex.recoris.services.PauseState
import jp.renvomex.recoris.services.RecorderCommand
import jp.renvomex.recoris.services.RecorderService
import jp.renvomex.recoris.services.RecordingStatus
import jp.renvomex.recoris.utilities.Constants
import jp.renvomex.recoris.utilities.addRemindConnectingBluetooth
import jp.renvomex.recoris.utilities.blockingLong
import jp.renvomex.recoris.utilities.blockingShort

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * None of this class's fields are saved: status, coordinates, call state and the map all start
 * empty on each creation and are filled again by the service's broadcasts and events.
 */
class RecordingFragment : BaseFragment() {

    companion object {
        val TAG: String = RecordingFragment::class.java.simpleName
        /**
         * Token that tags the pending location-retry task on mHandler, so
         * removeCallbacksAndMessages can drop that task alone without touching other posted work.
         */
        private const val LOCATION_RETRY = "LOCATION_RETRY"
    }

    /*
        VARIABLES
     */

    internal var status: RecordingStatus? = null
    /**
     * Last coordinates from the location receiver. Both stay null until the first update, and
     * while either is null the loading overlay is shown and the location request is retried.
     */
    internal var latitude: Double? = null
    internal var longitude: Double? = null
    /**
     * True between onResume and onPause; displayRemindDialog shows nothing while the screen is not
     * in the foreground.
     */
    private var isInApp: Boolean = false
    private var map: GoogleMap? = null
    /**
     * The dialog most recently shown through the helpers that assign it here. dismissAllDialogs
     * closes only this one, so a dialog not stored here, such as the stop-recording confirmation,
     * stays open when another appears.
     */
    internal var currentDialog: DialogFragment? = null
    /**
     * Last call state from a CallingEvent. It starts as ENDED, so before any event arrives the
     * reminder logic treats the phone as having no call.
     */
    private var callState: CallState = CallState.ENDED

    /**
     * Receives coordinates from the service. The loading overlay is hidden on any broadcast, even
     * one without extras, while the coordinates, map and call-state request are handled only when
     * extras exist.
     */
    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            Log.e(TAG, "locationReceiver")
            mHandler.post {
                hideLoading()
            }

            intent?.extras?.let {
                // getDouble returns 0.0 for a missing key, so an extras bundle without coordinates
                // stores 0.0 and 0.0, which counts as a known location and ends the retry loop.
                val latitude = it.getDouble(LocationUtilities.LATITUDE)
                val longitude = it.getDouble(LocationUtilities.LONGITUDE)
                this@RecordingFragment.latitude = latitude
                this@RecordingFragment.longitude = longitude
                mHandler.post {
                    animateMapTo(latitude, longitude)
                }
                // Each location update that lands, including one produced by a retry, sends a
                // CALL_STATE command to the service.
                updateCallState()
            }
        }
    }

    /**
     * Turns the service's status broadcast into a UI update; the status name travels in the extra
     * keyed by the action string itself.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent?.extras?.let { bundle ->
                bundle.getString(RecorderService.ACTION_UPDATE_STATUS)?.let { status ->
                    mHandler.post {
                        // valueOf accepts only an exact RecordingStatus constant name and throws
                        // IllegalArgumentException for any other string, here inside the posted
                        // task.
                        recordingUpdated(RecordingStatus.valueOf(status))
                    }
                }
            }
        }
    }

    /**
     * Shows the elapsed-time text the service sends; the string is put into the view as it
     * arrives, with no formatting in this class.
     */
    private val counterReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent?.extras?.let { bundle ->
                bundle.getString(RecorderService.ACTION_UPDATE_COUNTER)?.let { time ->
                    mHandler.post {
                        // Guards against the counter view being absent from the current layout,
                        // or the screen's view being gone while it waits in the back stack.
                        if (view?.findViewById<TextView>(R.id.recordingTextView) != null) {
                            requireView().findViewById<TextView>(R.id.recordingTextView).text = time
                        }
                    }
                }
            }
        }
    }

    /**
     * On session expiry the tracked dialog is replaced by an account-error message with a single
     * yes button; confirming logs out and then opens the login screen.
     */
    private val sessionExpiredReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            mHandler.post {
                dismissAllDialogs()
                currentDialog = MessageDialog.show(
                    fragmentManager,
                    false,
                    0,
                    getString(R.string.title_notification),
                    getString(R.string.title_account_error),
                    null,
                    getString(R.string.button_yes),
                    object : MessageDialog.MessageDialogListener {
                        override fun onYesClicked() {
                            handleLogout()
                            // Logout runs at once inside the click; the screen change is queued on
                            // mHandler after it.
                            mHandler.post {
                                getMainActivity().showLoginScreen()
                            }
                        }

                        override fun onNoClicked() {

                        }
                    }
                )
            }
        }
    }

    /**
     * A record error from the service only shows the lost-connection dialog. No state here
     * changes, so status keeps its last value until the next status broadcast.
     */
    private val recordErrorReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            mHandler.post {
                showLostConnectionDialog()
            }
        }
    }

    private val callStartedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {

        }
    }

    private val callEndedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {

        }
    }

    /**
     * The service toggles the loading overlay through a boolean extra: true shows it at once, and
     * false hides it after 500 ms. A missing extra reads as false.
     */
    private val controlDialogReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent?.extras?.let { bundle ->
                val state = bundle.getBoolean(RecorderService.ACTION_CONTROL_DIALOG, false)
                if (state) {
                    mHandler.post {
                        showLoading()
                    }
                } else if (!state) {
                    // The delayed hide carries no token, so a show arriving inside the 500 ms is
                    // undone: a hide at 0 ms followed by a show at 100 ms leaves the overlay
                    // hidden at 500 ms.
                    mHandler.postDelayed({
                        hideLoading()
                    }, 500)
                }
            }
        }
    }

    /*
        LIFECYCLE
     */

    override fun contentViewId(): Int {
        // The layout must contain every view id looked up below, including the mapView
        // SupportMapFragment.
        return R.layout.fragment_record
    }

    override fun initFragmentVariables() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e(TAG, "onCreate")
        // Registering here, with removal in onDestroy rather than onStop, keeps updates arriving
        // while the fragment sits in the back stack with no view, which is why the view-touching
        // handlers check view first.
        registerBroadcastReceivers()
    }

    override fun onStart() {
        super.onStart()
        Log.e(TAG, "onStart")
        // Paired with stopBluetooth in onStop, so these Bluetooth calls bracket the time the
        // screen is visible.
        M4ARecorder.startBluetooth()
    }

    override fun onResume() {
        super.onResume()
        Log.e(TAG, "onResume")
        isInApp = true
        displayUsername()
        // GPS is checked on every resume, so returning from the location settings opened by
        // displayLocationRequestDialog starts the location request without another tap.
        if (LocationUtilities.getInstance().isTurnOnGPS) {
            startUpdatingCurrentLocation()
        } else {
            displayLocationRequestDialog()
        }
    }

    override fun onPause() {
        super.onPause()
        Log.e(TAG, "onPause")
        isInApp = false
    }

    override fun onStop() {
        super.onStop()
        Log.e(TAG, "onStop")
        M4ARecorder.stopBluetooth()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e(TAG, "onDestroy")
        unregisterBroadcastReceivers()
        // Location retries and posted updates end with the screen; they need its activity.
        mHandler.removeCallbacksAndMessages(null)
        // Stops the service only when the last known status is IDLE. If no status broadcast ever
        // arrived, status is null and the service is left running.
        if (status == RecordingStatus.IDLE) {
            RecorderService.stopService(activity)
        }
    }

    /*
        CONFIGURATION
     */

    override fun configSubViewsOf(view: View) {

        // Each button is wired once per view; the handlers read status at click time, not when
        // they are set up.
        requireView().findViewById<Button>(R.id.recordButton).setOnClickListener {
            handleRecordButtonClicked(it)
        }

        requireView().findViewById<Button>(R.id.pauseButton).setOnClickListener {
            handlePauseButtonClicked(it)
            // The reminder check runs 500 ms after the click and then again inside a posted task.
            // It shows only if status is PAUSING by then, so a pause whose status broadcast
            // arrives later gets no reminder from this click.
            mHandler.postDelayed({
                showRemindResumingDialog()
            }, 500)
        }

        requireView().findViewById<ImageButton>(R.id.menuButton).setOnClickListener {
            handleMenuButtonClicked(it)
        }

        requireView().findViewById<ImageButton>(R.id.notificationsButton).setOnClickListener {
            handleNotificationsButtonClicked(it)
        }

        requireView().findViewById<ImageButton>(R.id.restButton).setOnClickListener {
            handleRestButtonClicked(it)
        }

        // The cast throws if R.id.mapView is missing from the child fragment manager or is not a
        // SupportMapFragment.
        val fragment = childFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment
        fragment.getMapAsync(object : OnMapReadyCallback {

            override fun onMapReady(googleMap: GoogleMap) {
                googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
                googleMap.uiSettings.setAllGesturesEnabled(true)

                // map is set only once the map is ready. Until then animateMapTo does nothing, and
                // a location that arrived earlier is not drawn until the next update.
                map = googleMap
            }
        })
    }

    /*
        METHODS
     */

    internal fun dismissAllDialogs() {
        // dismissAllowingStateLoss lets this run after the fragment's state is saved, for example
        // from a broadcast that arrives while the screen is in the back stack.
        currentDialog?.dismissAllowingStateLoss()
        currentDialog = null
    }

    internal fun updateCallState() {
        // Sends CALL_STATE with no extras. The only caller in this class is the location receiver,
        // after each stored location.
        RecorderService.startService(activity, RecorderCommand.CALL_STATE, null)
    }

    private fun startUpdatingCurrentLocation() {
        Log.e(TAG, "startUpdatingCurrentLocation")
        // The overlay is shown only while no location is known, so after the first fix later calls
        // refresh quietly; the location receiver hides it.
        if (latitude == null || longitude == null) {
            showLoading()
        }
        // Each call, including each retry, sends a new LOCATE command.
        RecorderService.startService(activity, RecorderCommand.LOCATE, null)
        // Asks for a location again every 5 seconds until the location receiver has stored both
        // coordinates. Each retry posts another check, so the loop ends only once latitude and
        // longitude are both non-null. A new start replaces the check still pending, so one loop
        // runs however often the screen resumes.
        mHandler.removeCallbacksAndMessages(LOCATION_RETRY)
        HandlerCompat.postDelayed(mHandler, {
            if (this.latitude == null || this.longitude == null) {
                startUpdatingCurrentLocation()
            }
        }, LOCATION_RETRY, Constants.kDelayRelocating)
    }

    /*
        DISPLAY
     */

    private fun displayUsername() {
        // With no logged-in user the name is cleared rather than left over from an earlier
        // account. onReceivedAccountEvent runs this again on account changes.
        SessionManager.getInstance().user?.let { user ->
            requireView().findViewById<TextView>(R.id.usernameTextView).text = user.name
        } ?: run {
            requireView().findViewById<TextView>(R.id.usernameTextView).text = null
        }
    }

    private fun displayRemindDialog() {
        Log.e(TAG, "displayRemindDialog isInApp = " + isInApp + " callState = " + callState + " status = " + status)
        if (!isInApp) {
            return
        }
        // A null status is not IDLE and passes this check.
        if (status == RecordingStatus.IDLE) {
            return
        }
        // Only an ended or cancelled call leads to a reminder; any other call state returns with
        // nothing shown.
        if (callState == CallState.CANCELLED || callState == CallState.ENDED) {
            mHandler.post {
                // While resting, the reminder goes through the rest button path. Status was not
                // IDLE at the check above, so handleRestButtonClicked opens the rest status dialog
                // rather than the picker.
                if (SessionManager.getInstance().isResting) {
                    Log.e(TAG, "displayRemindDialog isInApp = " + isInApp + " callState = " + callState + " status = " + status + " handle rest")
                    val button = requireView().findViewById<ImageButton>(R.id.restButton)
                    handleRestButtonClicked(button)
                } else {
                    // Otherwise the resume reminder appears only if status is PAUSING and rest is
                    // not active when its own posted task runs.
                    showRemindResumingDialog()
                    Log.e(TAG, "displayRemindDialog isInApp = " + isInApp + " callState = " + callState + " status = " + status + " show remind")
                }
            }
        }
    }

    private fun displayLocationRequestDialog() {
        dismissAllDialogs()
        currentDialog = MessageDialog.show(
            fragmentManager,
            false,
            0,
            getString(R.string.title_notification),
            getString(R.string.message_location_request),
            null,
            getString(R.string.button_ok),
            object : MessageDialog.MessageDialogListener {

                override fun onYesClicked() {
                    // Opening settings pauses this screen; onResume checks GPS again on return.
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }

                override fun onNoClicked() {

                }
            })
    }

    internal fun animateMapTo(latitude: Double, longitude: Double) {
        // Each call clears all markers and adds one at the new point, so the map shows only the
        // latest location.
        map?.let { googleMap ->
            val latLngLocation = LatLng(latitude, longitude)
            val update = CameraUpdateFactory.newLatLng(latLngLocation)
            val zoom = CameraUpdateFactory.zoomTo(Constants.kMapZoom)

            googleMap.clear()
            val markerOptions = MarkerOptions()
            markerOptions.position(latLngLocation)
            markerOptions.title(requireContext().resources.getString(R.string.hint_location))
            googleMap.addMarker(markerOptions)

            // The camera jumps to the point first, then the zoom to Constants.kMapZoom is animated
            // around it.
            googleMap.moveCamera(update)
            googleMap.animateCamera(zoom)
        }
    }

    /*
        BROADCAST RECEIVERS
     */

    private fun registerBroadcastReceivers() {
        Log.e(TAG, "registerBroadcastReceivers")
        // EventBus requires at least one @Subscribe method in the registered class. This class has
        // four, all delivered on the main thread.
        EventBus.getDefault().register(this)
        // context!! is non-null here because this runs from onCreate, after the fragment is
        // attached. Eight receivers are registered, each on its own RecorderService action.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(callStartedReceiver, IntentFilter(RecorderService.ACTION_CALL_STARTED))
        LocalBroadcastManager.getInstance(context!!).registerReceiver(callEndedReceiver, IntentFilter(RecorderService.ACTION_CALL_ENDED))
        LocalBroadcastManager.getInstance(context!!).registerReceiver(statusReceiver, IntentFilter(RecorderService.ACTION_UPDATE_STATUS))
        LocalBroadcastManager.getInstance(context!!).registerReceiver(counterReceiver, IntentFilter(RecorderService.ACTION_UPDATE_COUNTER))
        LocalBroadcastManager.getInstance(context!!).registerReceiver(locationReceiver, IntentFilter(RecorderService.ACTION_UPDATE_LOCATION))
        LocalBroadcastManager.getInstance(context!!).registerReceiver(recordErrorReceiver, IntentFilter(RecorderService.ACTION_RECORD_ERROR))
        LocalBroadcastManager.getInstance(context!!).registerReceiver(controlDialogReceiver, IntentFilter(RecorderService.ACTION_CONTROL_DIALOG))
        LocalBroadcastManager.getInstance(context!!).registerReceiver(sessionExpiredReceiver, IntentFilter(RecorderService.ACTION_EXPIRE_SESSION))
    }

    private fun unregisterBroadcastReceivers() {
        Log.e(TAG, "unregisterBroadcastReceivers")
        // Mirrors the eight registrations. It is called from onDestroy, which runs before
        // onDetach, so context is still attached.
        EventBus.getDefault().unregister(this)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(callStartedReceiver)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(callEndedReceiver)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(statusReceiver)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(counterReceiver)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(locationReceiver)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(recordErrorReceiver)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(controlDialogReceiver)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(sessionExpiredReceiver)
    }

    /*
        BUTTON HANDLING
     */

    private fun handleRestButtonClicked(view: View) {
        view.blockingLong()
        // A null status counts as not IDLE, so the rest dialogs can open before any status has
        // arrived.
        if (status != RecordingStatus.IDLE) {
            if (SessionManager.getInstance().isResting) {
                showRestTimeStatusDialog()
            } else {
                showRestTimePicker()
            }
        } else {
            showIsNotRecordingDialog()
        }
    }

    private fun handleMenuButtonClicked(view: View) {
        view.blockingShort()
        // Leaving for the menu is allowed only when idle or paused. During recording, preparing or
        // stopping, or with a null status, a toast is shown instead.
        if (status == RecordingStatus.IDLE || status == RecordingStatus.PAUSING) {
            getMainActivity().showMenuScreen()
        } else {
            Toast.makeText(activity, resources.getString(R.string.hint_open), Toast.LENGTH_LONG).show()
        }
    }

    private fun handleNotificationsButtonClicked(view: View) {
        view.blockingShort()
        if (status == RecordingStatus.IDLE || status == RecordingStatus.PAUSING) {
            getMainActivity().showNotificationsScreen()
        } else {
            Toast.makeText(activity, resources.getString(R.string.hint_open), Toast.LENGTH_LONG).show()
        }
    }

    private fun handleRecordButtonClicked(view: View) {
        view.blockingLong()
        // GPS is checked before login and status, so with location off no recording command is
        // sent at all.
        if (!LocationUtilities.getInstance().isTurnOnGPS) {
            displayLocationRequestDialog()
            return
        }
        if (SessionManager.getInstance().isLoggedIn) {
            // IDLE starts recording at once, and RECORDING or RESUMING first asks for
            // confirmation. PREPARING, PAUSING, STOPPING and null fall through to
            // showCanNotStoppingDialog.
            if (status == RecordingStatus.IDLE || status == RecordingStatus.RECORDING || status == RecordingStatus.RESUMING) {
                if (status == RecordingStatus.IDLE) {
                    val bundle = Bundle()
                    RecorderService.startService(context, RecorderCommand.RECORD, bundle)
                } else {
                    MessageDialog.show(
                        fragmentManager,
                        false,
                        0,
                        null,
                        getString(R.string.confirm_stop_recording_message),
                        getString(R.string.confirm_stop_recording_no),
                        getString(R.string.confirm_stop_recording_yes),
                        object : MessageDialog.MessageDialogListener {
                            override fun onYesClicked() {
                                val bundle = Bundle()
                                // Sends the same RECORD command with an empty bundle as the IDLE
                                // branch; only the confirmation step differs.
                                RecorderService.startService(context, RecorderCommand.RECORD, bundle)
                            }

                            override fun onNoClicked() {

                            }
                        }
                    )
                }
            } else {
                showCanNotStoppingDialog()
            }
        } else {
            getMainActivity().showLoginScreen()
        }
    }

    internal fun handlePauseButtonClicked(view: View) {
        view.blockingLong()
        if (!LocationUtilities.getInstance().isTurnOnGPS) {
            displayLocationRequestDialog()
            return
        }
        // PAUSE is sent from RECORDING, RESUMING and PAUSING alike. Its empty bundle carries
        // neither rest minutes nor a pause state, unlike the PAUSE sent by the rest picker.
        if (status == RecordingStatus.RECORDING || status == RecordingStatus.RESUMING || status == RecordingStatus.PAUSING) {
            val bundle = Bundle()
            RecorderService.startService(context, RecorderCommand.PAUSE, bundle)
        } else {
            showIsNotRecordingDialog()
        }
    }

    /*
        UI HANDLING
     */

    private fun onIdle() {
        // Each state renderer returns early while the screen has no view (it waits in the back
        // stack) or the nav bar is not in the current layout.
        if (view?.findViewById<FrameLayout>(R.id.navBarLayout) == null) {
            return
        }
        requireView().findViewById<FrameLayout>(R.id.navBarLayout).background = resources.getDrawable(R.drawable.ic_topbar_normal, null)
        requireView().findViewById<ImageView>(R.id.pauseImageView).setImageResource(R.drawable.ic_pause)
        requireView().findViewById<TextView>(R.id.pauseTextView).text = resources.getString(R.string.button_pause)
        requireView().findViewById<ImageView>(R.id.recordImageView).setImageResource(R.drawable.ic_record)
        requireView().findViewById<TextView>(R.id.recordTextView).text = resources.getString(R.string.button_record)
    }

    /**
     * Preparing pairs the paused top bar with a stop record button, so the stop label appears
     * before recording is under way.
     */
    private fun onPreparing() {
        if (view?.findViewById<FrameLayout>(R.id.navBarLayout) == null) {
            return
        }
        requireView().findViewById<FrameLayout>(R.id.navBarLayout).background = resources.getDrawable(R.drawable.ic_topbar_paused, null)
        requireView().findViewById<ImageView>(R.id.pauseImageView).setImageResource(R.drawable.ic_pause)
        requireView().findViewById<TextView>(R.id.pauseTextView).text = resources.getString(R.string.button_pause)
        requireView().findViewById<ImageView>(R.id.recordImageView).setImageResource(R.drawable.ic_stop)
        requireView().findViewById<TextView>(R.id.recordTextView).text = resources.getString(R.string.button_stop)
    }

    private fun onRecording() {
        if (view?.findViewById<FrameLayout>(R.id.navBarLayout) == null) {
            return
        }
        // Recording and resuming set the same views to the same values.
        requireView().findViewById<FrameLayout>(R.id.navBarLayout).background = resources.getDrawable(R.drawable.ic_topbar_recording, null)
        requireView().findViewById<ImageView>(R.id.pauseImageView).setImageResource(R.drawable.ic_pause)
        requireView().findViewById<TextView>(R.id.pauseTextView).text = resources.getString(R.string.button_pause)
        requireView().findViewById<ImageView>(R.id.recordImageView).setImageResource(R.drawable.ic_stop)
        requireView().findViewById<TextView>(R.id.recordTextView).text = resources.getString(R.string.button_stop)
    }

    private fun onPausing() {
        if (view?.findViewById<FrameLayout>(R.id.navBarLayout) == null) {
            return
        }
        requireView().findViewById<FrameLayout>(R.id.navBarLayout).background = resources.getDrawable(R.drawable.ic_topbar_paused, null)
        // PAUSING is the only state that shows start on the pause control; every other renderer
        // shows pause.
        requireView().findViewById<ImageView>(R.id.pauseImageView).setImageResource(R.drawable.ic_start)
        requireView().findViewById<TextView>(R.id.pauseTextView).text = resources.getString(R.string.button_start)
        requireView().findViewById<ImageView>(R.id.recordImageView).setImageResource(R.drawable.ic_stop)
        requireView().findViewById<TextView>(R.id.recordTextView).text = resources.getString(R.string.button_stop)
    }

    private fun onResuming() {
        if (view?.findViewById<FrameLayout>(R.id.navBarLayout) == null) {
            return
        }
        requireView().findViewById<FrameLayout>(R.id.navBarLayout).background = resources.getDrawable(R.drawable.ic_topbar_recording, null)
        requireView().findViewById<ImageView>(R.id.pauseImageView).setImageResource(R.drawable.ic_pause)
        requireView().findViewById<TextView>(R.id.pauseTextView).text = resources.getString(R.string.button_pause)
        requireView().findViewById<ImageView>(R.id.recordImageView).setImageResource(R.drawable.ic_stop)
        requireView().findViewById<TextView>(R.id.recordTextView).text = resources.getString(R.string.button_stop)
    }

    private fun onStopping() {
        if (view?.findViewById<FrameLayout>(R.id.navBarLayout) == null) {
            return
        }
        // Stopping keeps the stop record button but restores the normal top bar that IDLE uses.
        requireView().findViewById<FrameLayout>(R.id.navBarLayout).background = resources.getDrawable(R.drawable.ic_topbar_normal, null)
        requireView().findViewById<ImageView>(R.id.pauseImageView).setImageResource(R.drawable.ic_pause)
        requireView().findViewById<TextView>(R.id.pauseTextView).text = resources.getString(R.string.button_pause)
        requireView().findViewById<ImageView>(R.id.recordImageView).setImageResource(R.drawable.ic_stop)
        requireView().findViewById<TextView>(R.id.recordTextView).text = resources.getString(R.string.button_stop)
    }

    /*
        OBSERVERS
     */

    fun recordingUpdated(status: RecordingStatus) {
        // status is stored before the render is posted, and the render reads this.status when it
        // runs. If two updates arrive before the queue drains, both tasks draw the later one.
        // Coming from statusReceiver, this is a second post after the receiver's own.
        this.status = status
        mHandler.post {
            this.status?.let {
                when (it) {
                    RecordingStatus.IDLE -> {
                        onIdle()
                    }
                    RecordingStatus.PREPARING -> {
                        onPreparing()
                    }
                    RecordingStatus.RECORDING -> {
                        onRecording()
                    }
                    RecordingStatus.PAUSING -> {
                        onPausing()
                    }
                    RecordingStatus.RESUMING -> {
                        onResuming()
                    }
                    RecordingStatus.STOPPING -> {
                        onStopping()
                    }
                }
            }
        }
    }

    /**
     * Builds a notification dialog from an EventBus event. type goes to MessageDialog.show in the
     * third position, the parameter that showCanNotStoppingDialog names iconResId.
     */
    private fun recordingUpdated(event: NotificationEvent) {
        mHandler.post {
            var content = event.body.addRemindConnectingBluetooth()
            var type = 0
            var buttonResId = R.string.button_rest_end

            // A null notificationType keeps type 0 and the rest-end button. REST_OVER and
            // REST_PAUSE share type 3, and only REST_PAUSE changes the button and trims the text.
            event.notificationType?.let {
                when (it) {
                    NotificationType.REST_BEGIN -> {
                        type = 0
                    }
                    NotificationType.REST_NOTIFY -> {
                        type = 1
                    }
                    NotificationType.REST_END -> {
                        type = 2
                    }
                    NotificationType.REST_OVER -> {
                        type = 3
                    }
                    NotificationType.REST_PAUSE -> {
                        type = 3
                        buttonResId = R.string.pause_over_time_button
                        // content already carries the Bluetooth reminder appended above, so trim
                        // applies to the combined text.
                        content = content.trim()
                    }
                }
            }
            dismissAllDialogs()
            currentDialog = MessageDialog.show(
                fragmentManager,
                false,
                type,
                event.title,
                content,
                null,
                getString(buttonResId),
                object : MessageDialog.MessageDialogListener {
                    // Every notification dialog's confirm runs the pause button handler. That
                    // handler sends PAUSE only when status is RECORDING, RESUMING or PAUSING and
                    // shows the not-recording dialog otherwise.
                    override fun onYesClicked() {
                        if (view?.findViewById<Button>(R.id.pauseButton) != null) {
                            val button = requireView().findViewById<Button>(R.id.pauseButton)
                            handlePauseButtonClicked(button)
                        }
                    }

                    override fun onNoClicked() {

                    }
                }
            )
        }
    }

    internal fun showRemindResumingDialog() {
        Log.e(TAG, "showRemindResumingDialog")
        mHandler.post {
            // The check runs inside the posted task, so it sees status and the rest flag as they
            // are when the task runs, not when it was queued.
            if (status == RecordingStatus.PAUSING && !SessionManager.getInstance().isResting) {
                dismissAllDialogs()
                val title = getString(R.string.title_remind_resuming)
                val content = getString(R.string.message_remind_resuming)
                currentDialog = MessageDialog.show(
                    fragmentManager,
                    false,
                    0,
                    title,
                    content.addRemindConnectingBluetooth(),
                    null,
                    getString(R.string.button_resume_recording),
                    object : MessageDialog.MessageDialogListener {
                        override fun onYesClicked() {
                            if (view?.findViewById<Button>(R.id.pauseButton) != null) {
                                val button = requireView().findViewById<Button>(R.id.pauseButton)
                                handlePauseButtonClicked(button)
                            }
                        }

                        override fun onNoClicked() {

                        }
                    }
                )
            }
        }
    }

    private fun showRestTimeStatusDialog() {
        Log.e(TAG, "handleRestButtonClicked isResting = " + SessionManager.getInstance().isResting)
        // isSession decides whether confirming runs the pause handler. isInRestState decides
        // whether the dialog shows at all while a recording is active.
        var isSession = false
        var isInRestState = false
        var type = 0
        var title = getString(R.string.title_notification)
        var content = getString(R.string.message_you_have_not_started_recording).addRemindConnectingBluetooth()
        var buttonResId = R.string.button_ok

        // The SessionManager flags are tested in the order begin, notify, ended, over, and the
        // first true one wins. If none is true the defaults stay: the not-recording text, the OK
        // button and type 0, and confirming does nothing.
        if (SessionManager.getInstance().isInBeginRestTime) {
            isSession = true
            buttonResId = R.string.button_rest_end
            type = 0
            title = getString(R.string.title_rest_begin)
            content = getString(R.string.message_rest_begin, SessionManager.getInstance().endTime)
            isInRestState = true
            Log.e(TAG, "handleRestButtonClicked isInBeginRestTime")
        } else if (SessionManager.getInstance().isInNotifyRestTime) {
            isSession = true
            buttonResId = R.string.button_rest_end
            type = 1
            title = getString(R.string.title_rest_notify)
            content = getString(R.string.message_rest_notify, SessionManager.getInstance().endTime, SessionManager.getInstance().remainingTime)
            isInRestState = true
            Log.e(TAG, "handleRestButtonClicked isInNotifyRestTime")
        } else if (SessionManager.getInstance().isEndedResting) {
            isSession = true
            buttonResId = R.string.button_rest_end
            // Ended rest uses type 3 here, while a REST_END notification uses type 2 in
            // recordingUpdated.
            type = 3
            title = getString(R.string.title_rest_end)
            content = getString(R.string.message_rest_end, SessionManager.getInstance().endTime)
            isInRestState = true
            Log.e(TAG, "handleRestButtonClicked isEndedResting")
        } else if (SessionManager.getInstance().isInOverRestTime) {
            isSession = true
            buttonResId = R.string.button_rest_end
            type = 3
            title = getString(R.string.title_rest_over)
            content = getString(R.string.message_rest_over, SessionManager.getInstance().overTime)
            isInRestState = true
            Log.e(TAG, "handleRestButtonClicked isInOverRestTime")
        }
        // Without an active recording the dialog is always shown
        var isShowDialog = true
        // Example: recordingId 12 with no rest flag set leaves isShowDialog false, and nothing
        // appears.
        if (SessionManager.getInstance().recordingId > 0) {
            isShowDialog = isInRestState
        }
        Log.e(TAG, "handleRestButtonClicked isShowDialog = " + isShowDialog)
        Log.e(TAG, "handleRestButtonClicked recordingId = " + SessionManager.getInstance().recordingId)
        if (!isShowDialog) {
            return
        }
        // The values are computed before posting, so the dialog shows the flags as they were when
        // this method ran.
        mHandler.post {
            dismissAllDialogs()
            currentDialog = MessageDialog.show(
                fragmentManager,
                false,
                type,
                title,
                content.addRemindConnectingBluetooth(),
                null,
                getString(buttonResId),
                object : MessageDialog.MessageDialogListener {
                    override fun onYesClicked() {
                        if (isSession) {
                            if (view?.findViewById<Button>(R.id.pauseButton) != null) {
                                val button = requireView().findViewById<Button>(R.id.pauseButton)
                                handlePauseButtonClicked(button)
                            }
                        }
                    }

                    override fun onNoClicked() {

                    }
                }
            )
        }
    }

    private fun showRestTimePicker() {
        mHandler.post {
            dismissAllDialogs()
            currentDialog = PickRestTimeDialog.show(
                fragmentManager,
                object : PickRestTimeDialog.PickRestTimeDialogListener {
                    // restTime from the picker is sent as COMMAND_REST_MINUTES, together with the
                    // name of PauseState.RestPause.
                    override fun onConfirm(restTime: Int) {
                        val bundle = Bundle()
                        bundle.putInt(RecorderService.COMMAND_REST_MINUTES, restTime)
                        bundle.putString(RecorderService.COMMAND_PAUSE_STATE, PauseState.RestPause.name)
                        RecorderService.startService(context, RecorderCommand.PAUSE, bundle)
                    }
                }
            )
        }
    }

    private fun showIsNotRecordingDialog() {
        mHandler.post {
            dismissAllDialogs()
            val title = resources.getString(R.string.title_notification)
            val content = resources.getString(R.string.message_you_have_not_started_recording)
            // Unlike the status-driven dialogs, this one and showCanNotStoppingDialog pass true as
            // the second argument, which showCanNotStoppingDialog names showConfirmButton.
            currentDialog = MessageDialog.show(
                fragmentManager,
                true,
                0,
                title,
                content.addRemindConnectingBluetooth(),
                null,
                getString(R.string.button_ok),
                object : MessageDialog.MessageDialogListener {
                    override fun onYesClicked() {

                    }

                    override fun onNoClicked() {

                    }
                }
            )
        }
    }

    private fun showCanNotStoppingDialog() {
        // Reached when record is pressed in a state that neither starts nor stops recording, such
        // as PREPARING, PAUSING or STOPPING. Both listener callbacks are empty.
        mHandler.post {
            dismissAllDialogs()
            currentDialog = MessageDialog.show(
                fragmentManager = fragmentManager,
                showConfirmButton = true,
                iconResId = 0,
                title = resources.getString(R.string.title_notification),
                content = resources.getString(R.string.hint_stop_recording),
                cancelTextResId = null,
                confirmTextResId = getString(R.string.button_ok),
                messageDialogListener = object : MessageDialog.MessageDialogListener {
                    override fun onYesClicked() {

                    }

                    override fun onNoClicked() {

                    }
                }
            )
        }
    }

    /*
        EVENT BUS
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMediaButtonActive(message: MessageMediaButtonActive) {
        // A media button press acts like tapping record, with the same GPS, login and status
        // checks, but only while the view exists.
        Log.d(TAG, "onMediaButtonActive")
        if (view?.findViewById<Button>(R.id.recordButton) != null) {
            val button = requireView().findViewById<Button>(R.id.recordButton)
            handleRecordButtonClicked(button)
        }
    }

    /**
     * Each notification replaces the tracked dialog, so only the latest one shown through
     * currentDialog stays on screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceivedNotification(event: NotificationEvent) {
        Log.e(TAG, "onReceivedNotification")
        recordingUpdated(event)
    }

    /**
     * Refreshes the name on any account event; the event's contents are not read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceivedAccountEvent(event: AccountEvent) {
        Log.e(TAG, "onReceivedAccountEvent")
        displayUsername()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceivedCallingEvent(event: CallingEvent) {
        // The call state is stored before displayRemindDialog runs, so its checks and log read the
        // new value.
        Log.e(TAG, "onReceivedCallingEvent event.callState = " + event.callState)
        callState = event.callState
        displayRemindDialog()
    }

}
