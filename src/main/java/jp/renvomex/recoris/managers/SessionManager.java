/*
 * Holds the signed-in user and per-session recording and rest-period state in memory, mirroring
 * each value into PreferencesManager so it survives restarts. The constructor reloads everything
 * from preferences, and each setter writes through immediately, so the fields and stored values
 * stay in step. Login, password reset and logout delegate the network call to ServicesManager and
 * translate its RequestCallback results into AuthenticationCallback events. The rest-time checks
 * compare the current clock against four stored millisecond timestamps treated as consecutive
 * boundaries: begin, notify, end and over.
 */
package jp.renvomex.recoris.managers;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import jp.renvomex.recoris.BuildConfig;
import jp.renvomex.recoris.callbacks.AuthenticationCallback;
import jp.renvomex.recoris.callbacks.RequestCallback;
import jp.renvomex.recoris.models.AccountEvent;
import jp.renvomex.recoris.models.User;
import jp.renvomex.recoris.utilities.Constants;

import org.greenrobot.eventbus.EventBus;

public class SessionManager {
    /**
     * Preference keys; changing any of these strings makes previously saved values unreadable.
     */
    private static final String RECORDING_ID = "RecodingId";
    private static final String RECORDED_SECONDS = "RecodedSeconds";
    private static final String REST_BEGIN = "REST_BEGIN";
    private static final String REST_NOTIFY = "REST_NOTIFY";
    private static final String REST_END = "REST_END";
    private static final String REST_OVER = "REST_OVER";
    public static final String TAG = SessionManager.class.getSimpleName();
    private static SessionManager instance;
    /**
     * Starts as an empty User, but fetchUser in the constructor replaces it with whatever
     * User.parse makes of the stored JSON.
     */
    private User user = new User();
    private int recordingId = 0;
    private int recordedSeconds = 0;
    /**
     * Epoch milliseconds; zero means no rest period has been set.
     */
    private long beginRestTime = 0;
    private long notifyRestTime = 0;
    private long endRestTime = 0;
    private long overRestTime = 0;

    /**
     * Runs fetchUser, so PreferencesManager must already be usable before the first getInstance
     * call.
     */
    private SessionManager() {
        fetchUser();
    }

    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * Half-open windows: with begin 1000, notify 5000 and end 9000, a clock of 5000 is in the
     * notify window, not the begin window.
     */
    public boolean isInBeginRestTime(){
        long currentTime = Calendar.getInstance().getTimeInMillis();
        return (beginRestTime <= currentTime && currentTime < notifyRestTime);
    }
    public boolean isInNotifyRestTime(){
        long currentTime = Calendar.getInstance().getTimeInMillis();
        return (notifyRestTime <= currentTime && currentTime < endRestTime);
    }
    public boolean isInOverRestTime(){
        long currentTime = Calendar.getInstance().getTimeInMillis();
        return (overRestTime <= currentTime);
    }
    /**
     * Inclusive of the end instant; with endRestTime zero this is always false, since the clock is
     * past zero.
     */
    public boolean isInRestTime(){
        long currentTime = Calendar.getInstance().getTimeInMillis();
        return (endRestTime >= currentTime);
    }
    public boolean isEndedResting(){
        long currentTime = Calendar.getInstance().getTimeInMillis();
        return (endRestTime < currentTime && currentTime < overRestTime);
    }

    /**
     * Depends only on whether an end time is stored, so it stays true even after that time has
     * passed, until it is reset to zero.
     */
    public boolean isResting(){
        return endRestTime > 0;
    }
    public String getEndTime(){
        return Constants.Companion.getDateFormatHhMm().format(new Date(endRestTime));
    }
    /**
     * Example: 90,500 ms left becomes 90 after the long division by 1000, then is divided by
     * BuildConfig.TimeScale; outside the notify window the result is 0.
     */
    public int getRemainingTime(){
        if (isInNotifyRestTime()){
            long currentTime = Calendar.getInstance().getTimeInMillis();
            return (int)Math.round((endRestTime - currentTime)/1000/BuildConfig.TimeScale);
        }else{
            return 0;
        }
    }
    /**
     * Measured from endRestTime, not overRestTime, and capped at 10; for example, 25 scaled
     * seconds past the end returns 10.
     */
    public int getOverTime(){
        if (isInOverRestTime()){
            int overTimeTime = (int)Math.round((Calendar.getInstance().getTimeInMillis() - endRestTime)/1000/BuildConfig.TimeScale);
            return overTimeTime > 10 ? 10 : overTimeTime;
        }else{
            return 0;
        }
    }
    public int getRecordingId() {
        return recordingId;
    }
    /**
     * Each setter updates the field and persists it at once, so a restart restores the latest
     * value.
     */
    public void setRecordingId(int recodingId) {
        this.recordingId = recodingId;
        Log.e(TAG, "setRecordingId -> " + recodingId);
        PreferencesManager.getInstance().putInt(RECORDING_ID, recordingId);
    }

    public int getRecordedSeconds() {
        return recordedSeconds;
    }
    public void setRecordedSeconds(int recodedSeconds) {
        this.recordedSeconds = recodedSeconds;
        PreferencesManager.getInstance().putInt(RECORDED_SECONDS, recordedSeconds);
    }

    /**
     * onFinishRequesting fires before the reply is parsed; a reply whose status flag is false
     * becomes onLoginFailure with its message, and only transport failures become
     * onLostConnection.
     */
    public void login(final String email, String password, final AuthenticationCallback callback) {
        callback.onStartRequesting();

        ServicesManager.getInstance().login(email, password, new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                callback.onFinishRequesting();
                // The email is not taken from the reply but copied from the argument before the
                // user is stored.
                User user = User.parse(result);
                if (user.isStatus()) {
                    user.setEmail(email);
                    SessionManager.this.setUser(user);
                    callback.onLoginSuccess(user);
                } else {
                    callback.onLoginFailure(user.getMessage());
                }
            }

            @Override
            public void onFailure(String result) {
                callback.onFinishRequesting();
                System.out.println(result);
                callback.onLostConnection(result);
            }

            @Override
            public void onExpired(String result) {
            }
        });
    }

    public void forgot(String email, final AuthenticationCallback callback) {
        callback.onStartRequesting();

        ServicesManager.getInstance().forgot(email, new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                callback.onFinishRequesting();
                callback.onResetSuccess(result);
                System.out.println(result);
            }

            @Override
            public void onFailure(String result) {
                callback.onFinishRequesting();
                callback.onLostConnection(result);
                System.out.println(result);
            }

            @Override
            public void onExpired(String result) {
            }
        });
    }

    /**
     * A null callback is allowed; every callback use below is guarded.
     */
    public void logout(final AuthenticationCallback callback){
        if (callback != null){
            callback.onStartRequesting();
        }

        ServicesManager.getInstance().logout(new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                if (callback != null){
                    callback.onFinishRequesting();
                }
                Log.e(TAG, "logout -> onSuccess -> " + result);
            }

            @Override
            public void onFailure(String result) {
                if (callback != null){
                    callback.onFinishRequesting();
                }
                Log.e(TAG, "logout -> onFailure -> " + result);
            }

            @Override
            public void onExpired(String result) {
                Log.e(TAG, "logout -> onExpired -> " + result);
            }
        });

        // Local cleanup runs straight away without waiting for the server, so the user is signed
        // out even if the request fails; the token was already captured when ServicesManager built
        // the request.
        clearAllUserInfo();
        RequestManager.getInstance().removeAllRequests();
        FileManager.getInstance().removeAllFiles();
        NotificationManager.Companion.getInstance().removeAllNotifications();
        PreferencesManager.getInstance().clear();
        EventBus.getDefault().post(new AccountEvent(false));
        if (callback != null){
            // An empty User is reported through onLoginSuccess to signal the signed-out state.
            callback.onLoginSuccess(new User());
        }
    }

    /**
     * setUser persists the empty user, and saveUser then removes notifications if its id is empty.
     */
    private void clearAllUserInfo() {
        setUser(new User());
        setRecordedSeconds(0);
        setRecordingId(0);
    }

    public boolean isLoggedIn() {
        if (user == null) {
            return false;
        }
        return user.isLoggedIn();
    }

    /**
     * Integer.parseInt throws NumberFormatException when the stored id is not a decimal integer,
     * for example an empty string.
     */
    public int userId() {
        if (user == null) {
            return 0;
        }
        return Integer.parseInt(user.getUserId());
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        saveUser();
    }

    private void fetchUser() {
        String userJson = PreferencesManager.getInstance().getString(User.TAG);
        Log.i(TAG, "fetchUser");
        user = User.parse(userJson);
        recordedSeconds = PreferencesManager.getInstance().getInt(RECORDED_SECONDS);
        recordingId = PreferencesManager.getInstance().getInt(RECORDING_ID);
        beginRestTime = PreferencesManager.getInstance().getLong(REST_BEGIN);
        notifyRestTime = PreferencesManager.getInstance().getLong(REST_NOTIFY);
        endRestTime = PreferencesManager.getInstance().getLong(REST_END);
        overRestTime = PreferencesManager.getInstance().getLong(REST_OVER);
    }

    /**
     * Every user change is persisted as JSON under User.TAG; an empty user id is treated as signed
     * out and clears all notifications.
     */
    private void saveUser() {
        String userJson = user.toJson();
        Log.i(TAG, "saveUser");
        PreferencesManager.getInstance().putString(User.TAG, userJson);
        if (user.getUserId().isEmpty()){
            NotificationManager.Companion.getInstance().removeAllNotifications();
        }
    }

    public long getBeginRestTime() {
        return beginRestTime;
    }

    public void setBeginRestTime(long beginRestTime) {
        this.beginRestTime = beginRestTime;
        PreferencesManager.getInstance().putLong(REST_BEGIN, beginRestTime);
    }

    public long getNotifyRestTime() {
        return notifyRestTime;
    }

    public void setNotifyRestTime(long notifyRestTime) {
        this.notifyRestTime = notifyRestTime;
        PreferencesManager.getInstance().putLong(REST_NOTIFY, notifyRestTime);
    }

    public long getEndRestTime() {
        return endRestTime;
    }

    public void setEndRestTime(long endRestTime) {
        this.endRestTime = endRestTime;
        PreferencesManager.getInstance().putLong(REST_END, endRestTime);
    }

    public long getOverRestTime() {
        return overRestTime;
    }

    /**
     * Like the other rest-time setters, this writes the value straight through to preferences
     * under its key.
     */
    public void setOverRestTime(long overRestTime) {
        this.overRestTime = overRestTime;
      PreferencesManager.getInstance().putLong(REST_OVER, overRestTime);
    }
}
