/*
 * Runs one recording session as a state machine: assigning `status` notifies the callback and then
 * runs the handler for the new state. `toggleRecording` and `togglePausing` change `status`. The
 * handlers start or stop the M4ARecorder and send start, pause and resume requests to the server.
 * The recorder's delegate callbacks then upload each finished chunk and restart recording while
 * the state is still RECORDING or RESUMING. The recording ID and elapsed seconds are copied into
 * SessionManager so that `setStatusIdle` can restore them, and rest pauses schedule timed
 * notifications through NotificationManager.
 */
package jp.renvomex.recoris.services

import android.location.Location
import android.util.Log

import java.util.Calendar

import jp.renvomex.recoris.BuildConfig
import jp.renvomex.recoris.callbacks.RecordingCallback
import jp.renvomex.recoris.callbacks.RequestCallback
import jp.renvomex.recoris.managers.LocationUtilities
import jp.renvomex.recoris.managers.NotificationManager
import jp.renvomex.recoris.managers.RecorderDelegate
import jp.renvomex.recoris.managers.RequestManager
import jp.renvomex.recoris.managers.SessionManager
import jp.renvomex.recoris.models.AsyncRequest
import jp.renvomex.recoris.models.PauseRequest
import jp.renvomex.recoris.models.Recording
import jp.renvomex.recoris.models.ResumeRequest
import jp.renvomex.recoris.models.StartRequest
import jp.renvomex.recoris.recorders.M4ARecorder
import jp.renvomex.recoris.utilities.Constants
import jp.renvomex.recoris.utilities.toTimeString

import kotlin.math.roundToInt

class RecordingPresenter(callback: RecordingCallback) : RecorderDelegate {

    companion object {
        val TAG: String = RecordingPresenter::class.java.simpleName
    }

    private var callback: RecordingCallback? = callback

    /**
     * Backing value for `status`; writing it directly skips the callback and the state handler.
     */
    private var currentStatus = RecordingStatus.IDLE
        private set

    var isResumeRecording: Boolean = false
        private set(value) {
            field = value
            Log.e(TAG, "isResumeRecording = $value")
        }
    private var isRecording: Boolean = false
    private var recordingDuration: Int = 0
    private var recordingId: Int = 0
    /**
     * Read by `onStoppedRecording`: true means the stop ends one chunk of an ongoing session,
     * false means the session is over and the state goes back to IDLE.
     */
    private var hasNextRecording: Boolean = true
    var currentPauseState: PauseState = PauseState.ManualPause
        private set
    /**
     * Default from the build settings; `init` replaces it with the user's `alertMinutes` scaled by
     * `TimeScale` when a user is signed in.
     */
    var pausingTimerSeconds = (BuildConfig.AlertCycle * BuildConfig.TimeScale).roundToInt()
        private set

    var status: RecordingStatus
        get() = currentStatus
        /**
         * Handlers run synchronously inside this setter, so a handler that assigns `status` again
         * nests a second transition. For example, PREPARING with no location switches to IDLE
         * before this call returns, and the callback sees PREPARING and then IDLE.
         */
        private set(value) {
            currentStatus = value
            callback!!.recordingUpdated(currentStatus)

            when (currentStatus) {
                RecordingStatus.IDLE -> handleIdle()
                RecordingStatus.PREPARING -> requestStartRecording()
                RecordingStatus.RECORDING -> handleRecording()
                RecordingStatus.PAUSING -> handlePausing()
                RecordingStatus.RESUMING -> handleResuming()
                RecordingStatus.STOPPING -> handleStopping()
            }
        }

    var location: Location? = null

    private val recorder: M4ARecorder

    init {
        location = LocationUtilities.getInstance().lastKnownLocation
        if (SessionManager.getInstance().user != null) {
            val alertMinutes = SessionManager.getInstance().user!!.alertMinutes
            pausingTimerSeconds = (alertMinutes * BuildConfig.TimeScale).roundToInt()
        }
        Log.e(TAG, "Pausing in " + pausingTimerSeconds + " seconds")

        // Must run before `setStatusIdle`, because restoring a saved recording sets PAUSING, whose
        // handler calls `recorder.stopRecording()`.
        recorder = M4ARecorder(this)

        setStatusIdle()
    }

    fun setRecording(isRecording: Boolean) {
        this.isRecording = isRecording
    }

    /**
     * Derived from `status`, not from the `isRecording` field that `setRecording` writes.
     */
    fun isRecording(): Boolean{
        return status == RecordingStatus.RECORDING || status == RecordingStatus.RESUMING
    }

    /**
     * Also updates SessionManager, so the elapsed time outlives this presenter.
     */
    private fun setRecordingDuration(value: Int) {
        recordingDuration = value
        SessionManager.getInstance().recordedSeconds = value
        updateDuration()
    }

    private fun setRecordingId(value: Int) {
        recordingId = value
        SessionManager.getInstance().recordingId = value
    }

    /**
     * Restores the saved session: a nonzero recording ID resumes in PAUSING, which stops the
     * recorder and re-sends a pause request. An ID of 0 gives IDLE, which zeroes the restored
     * duration.
     */
    private fun setStatusIdle() {
        setRecordingId(SessionManager.getInstance().recordingId)
        setRecordingDuration(SessionManager.getInstance().recordedSeconds)
        currentPauseState =
            if (SessionManager.getInstance().isResting) PauseState.RestPause else PauseState.ManualPause
        val status = if (recordingId == 0) RecordingStatus.IDLE else RecordingStatus.PAUSING
        this.status = status

        location = LocationUtilities.getInstance().lastKnownLocation
        Log.i(TAG, "00. Current recording ID -> $recordingId -> " + recordingDuration.toTimeString())
        Log.i(TAG, "\tStatus = ${this.status}, location = $location")
    }

    fun updateDuration() {
        // No time is pushed until the server has assigned an ID.
        if (recordingId > 0) {
            callback!!.recordingUpdated(recordingDuration.toTimeString())
        }
    }

    private fun handleIdle() {
        setRecordingDuration(0)
    }

    private fun handleRecording() {
        // A fresh RECORDING starts the counter at zero; RESUMING keeps the count it already had.
        setRecordingDuration(0)
        startRecording()
    }

    private fun handlePausing() {
        // For manual and auto pauses, an over-rest notification is scheduled at the current time.
        // Rest pauses get their schedule from `setRestTime` instead.
        if (currentPauseState != PauseState.RestPause) {
            val cal = Calendar.getInstance()
            NotificationManager.getInstance().setOverRestTimeNotification(cal, recordingId, true)
        }

        // The recorder stops with `hasNextRecording` true, so `onStoppedRecording` uploads the
        // chunk but does not restart, because the state is now PAUSING.
        pauseRecording()
        requestPauseRecording()
    }

    private fun handleResuming() {
        requestResumeRecording()
        startRecording()
        // Clears any rest or over-rest notifications left from the pause.
        NotificationManager.getInstance().removeAllNotifications()
    }

    private fun handleStopping() {
        stopRecording()
    }

    private fun startRecording() {
        hasNextRecording = true
        val userId = SessionManager.getInstance().userId()
        recorder.startRecording(userId, recordingId)
    }

    private fun pauseRecording() {
        hasNextRecording = true
        recorder.stopRecording()
    }

    private fun stopRecording() {
        // False here makes `onStoppedRecording` reset the ID and duration and return to IDLE.
        hasNextRecording = false
        recorder.stopRecording()
    }

    private fun noticeSessionExpired() {
        forceStopping()
        callback!!.onSessionExpired()
    }

    private fun noticeStartRecordingError() {
        this.status = RecordingStatus.IDLE
        callback!!.onStartRecordingError()
    }

    private fun requestAsyncRecording(recording: Recording) {
        Log.i(TAG, "02. Send short recording to $recordingId")

        val file = recording.filePath
        // An empty path means the recorder produced no file, so nothing is queued.
        if (file.isEmpty()) {
            Log.e(TAG, "\tCan't send file because the file is too short!")
            return
        }

        val asyncRequest = AsyncRequest(recording)
        RequestManager.getInstance().enqueue(asyncRequest)
    }

    private fun requestStartRecording() {
        Log.i(TAG, "01. Getting Recording ID...")
        val requestLocation = this.location
        // Without a known location no start request is sent; it counts as a start error and
        // returns to IDLE.
        if (requestLocation != null) {
            Log.e(
                TAG,
                "Lat: " + requestLocation.latitude + "  Lng; " + requestLocation.longitude + " "
            )
            // The dialog is hidden in every response branch.
            callback!!.onShowDialog()
            val startRequest = StartRequest(requestLocation)
            startRequest.request(object : RequestCallback {
                override fun onSuccess(response: String) {
                    val updatedRecording = Recording.parse(response)

                    if (updatedRecording.isStatus) {
                        Log.e(TAG, "	requestStartRecording -> onSuccess -> $recordingId -> $response")
                        // The ID is stored before RECORDING is set, because `handleRecording`
                        // passes it to the recorder.
                        setRecordingId(updatedRecording.recordingId)
                        status = RecordingStatus.RECORDING
                    } else {
                        Log.e(TAG, "	requestStartRecording -> onSuccess -> $recordingId -> $response")
                        noticeStartRecordingError()
                    }

                    callback!!.onHideDialog()
                }

                override fun onExpired(response: String?) {
                    Log.e(TAG, "	requestStartRecording -> onExpired -> $response")
                    callback!!.onHideDialog()
                    noticeSessionExpired()
                }

                override fun onFailure(response: String) {
                    Log.e(TAG, "	requestStartRecording -> onFailure -> $recordingId -> $response")
                    callback!!.onHideDialog()
                    noticeStartRecordingError()
                }
            })
        } else {
            noticeStartRecordingError()
        }
    }

    private fun requestResumeRecording() {
        Log.i(TAG, "03. Request resume Recording ID... $recordingId")
        // With no server ID yet, a resume falls back to asking for a new recording.
        if (recordingId <= 0) {
            return requestStartRecording()
        }

        val requestLocation = location
        // Without a location the resume is not sent, and nothing reports it.
        if (requestLocation != null) {
            val resumeRequest =
                ResumeRequest(recordingId, requestLocation.latitude, requestLocation.longitude)
            RequestManager.getInstance().enqueue(resumeRequest)
        }
    }

    private fun requestPauseRecording() {
        Log.i(TAG, "04. Request Pause State $currentPauseState Recording ID... $recordingId")
        // As with resume, a missing ID turns the pause into a start request.
        if (recordingId <= 0) {
            requestStartRecording()
            return
        }

        val requestLocation = location
        if (requestLocation != null) {
            val pauseRequest = PauseRequest(
                recordingId,
                requestLocation.latitude,
                requestLocation.longitude,
                currentPauseState
            )
            RequestManager.getInstance().enqueue(pauseRequest)
        }
    }

    /**
     * Setting IDLE already zeroes the duration. The ID is cleared afterwards, so the IDLE
     * transition never sees ID 0 and pushes no time string.
     */
    fun forceStopping() {
        status = RecordingStatus.IDLE
        setRecordingId(0)
        setRecordingDuration(0)
    }

    fun toggleRecording() {
        // PAUSING, PREPARING and STOPPING ignore this toggle; a paused session can only be left
        // through `togglePausing`.
        when (status) {
            RecordingStatus.IDLE -> this.status = RecordingStatus.PREPARING
            RecordingStatus.RECORDING -> this.status = RecordingStatus.STOPPING
            RecordingStatus.RESUMING -> this.status = RecordingStatus.STOPPING
            else -> {
            }
        }
    }

    fun togglePausing(typePausing: PauseState, restMinutes: Int = 60) {
        // Must run before the `when`, because it reads `isRecording()` while `status` still holds
        // the old state.
        setResumingAfterPause(typePausing)

        when (status) {
            RecordingStatus.PAUSING -> {
                // For example, in PAUSING a ManualPause or AutoPause sets the flag, so the session
                // resumes. A RestPause leaves it false, so the session stays paused, the rest
                // schedule is renewed and the pause request is re-sent with the new pause state.
                if (isResumeRecording) {
                    this.status = RecordingStatus.RESUMING
                }
                if (typePausing == PauseState.RestPause) {
                    setRestTime(restMinutes)
                    requestPauseRecording()
                }
            }
            RecordingStatus.RECORDING -> {
                this.status = RecordingStatus.PAUSING
                // `setRestTime` only acts for RestPause, so manual and auto pauses schedule
                // nothing here.
                setRestTime(restMinutes)
            }
            RecordingStatus.RESUMING -> {
                this.status = RecordingStatus.PAUSING
                setRestTime(restMinutes)
            }
            else -> {
            }
        }
    }

    private fun setResumingAfterPause(typePausing: PauseState) {
        Log.e(TAG, "setResumingAfterPause -> isResumeRecording -> $typePausing")
        currentPauseState = typePausing

        when {
            // AutoPause always sets the flag, but the flag is only read in the PAUSING branch.
            // From RECORDING or RESUMING the session still pauses.
            typePausing == PauseState.AutoPause -> {
                isResumeRecording = true
            }
            // ManualPause toggles: resume when not recording, pause when recording.
            typePausing == PauseState.ManualPause && !isRecording() -> {
                isResumeRecording = true
            }
            else -> {
                isResumeRecording = false
            }
        }
    }

    // Schedules the rest notifications; the reminder comes 10 minutes before the end, but no sooner than 5 seconds.
    fun setRestTime(minutes: Int) {
        if (currentPauseState != PauseState.RestPause) {
            return
        }

        // Clears any earlier schedule so that repeated rest toggles do not pile up notifications.
        NotificationManager.getInstance().removeAllNotifications()
        var restDurationSeconds = (minutes * BuildConfig.TimeScale).roundToInt()
        // A local value that shadows the property of the same name, which stays unchanged. For
        // example, with minutes 30, a TimeScale of 2 and an AlertCycle of 10, the rest lasts 60
        // seconds and the reminder comes after 40.
        val pausingTimerSeconds = ((minutes - BuildConfig.AlertCycle) * BuildConfig.TimeScale).roundToInt()
        val beginRestTime = Calendar.getInstance()
        var notifyRestTime = Calendar.getInstance()
        val endRestTime = Calendar.getInstance()
        val overRestTime = Calendar.getInstance()

        var notifyInSeconds = pausingTimerSeconds
        // A reminder at or below `kMoreRestSeconds` is raised to exactly that value.
        if (notifyInSeconds <= Constants.kMoreRestSeconds) notifyInSeconds = Constants.kMoreRestSeconds

        // Every time below is offset by `kDelayRestSeconds` from now. The end and over-rest
        // notifications fall on the same instant.
        beginRestTime.add(Calendar.SECOND, Constants.kDelayRestSeconds)
        notifyRestTime.add(Calendar.SECOND, notifyInSeconds + Constants.kDelayRestSeconds)
        endRestTime.add(Calendar.SECOND, restDurationSeconds + Constants.kDelayRestSeconds)
        overRestTime.add(Calendar.SECOND, restDurationSeconds + Constants.kDelayRestSeconds)

        Log.e(TAG, "notifyInSeconds = $notifyInSeconds")

        Log.e(TAG, "beginRestTime   = " + Constants.dateFormatHhMmSs.format(beginRestTime.time))
        Log.e(TAG, "notifyRestTime  = " + Constants.dateFormatHhMmSs.format(notifyRestTime.time))
        Log.e(TAG, "endRestTime     = " + Constants.dateFormatHhMmSs.format(endRestTime.time))
        Log.e(TAG, "overRestTime    = " + Constants.dateFormatHhMmSs.format(overRestTime.time))

        NotificationManager.getInstance().setBeginRestingNotification(
            beginRestTime,
            endRestTime, recordingId
        )
        NotificationManager.getInstance().setNotifyEndRestTimeNotification(
            notifyRestTime,
            endRestTime, recordingId
        )
        NotificationManager.getInstance().setEndRestTimeNotification(endRestTime, recordingId)
        NotificationManager.getInstance().setOverRestTimeNotification(overRestTime, recordingId)
    }

    override fun onStartedRecording(recording: Recording) {
        Log.e(TAG, "onStartedRecording " + recording.filePath)
    }

    override fun onRecordedRecording(recording: Recording) {
        // Adds one second only when the chunk duration is an exact multiple of 1000. For example,
        // 3000 adds 1 and 3250 adds 0.
        setRecordingDuration(recordingDuration + (if (recording.duration % 1000 > 0) 0 else 1))
    }

    override fun onStoppedRecording(recording: Recording) {
        recording.hasNext = hasNextRecording
        // Without a known location, the chunk is tagged with 0.0 coordinates.
        recording.latitude = if (location != null) location!!.latitude else 0.0
        recording.longitude = if (location != null) location!!.longitude else 0.0
        Log.e(TAG, "onStoppedRecording " + recording.filePath)
        requestAsyncRecording(recording)

        if (hasNextRecording) {
            Log.e(TAG, "Has Next Recording")
            // Only continuing states restart the recorder. In PAUSING the chunk is uploaded and
            // recording stays off.
            if (status == RecordingStatus.RECORDING || status == RecordingStatus.RESUMING) {
                startRecording()
            }
        } else {
            Log.e(TAG, "Switch IDLE status")
            setRecordingDuration(0)
            setRecordingId(0)
            // Setting IDLE last runs `handleIdle` once the ID is already 0.
            this.status = RecordingStatus.IDLE
        }
    }
}
