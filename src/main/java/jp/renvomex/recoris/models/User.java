package jp.renvomex.recoris.models;

import android.util.Log;

import com.google.gson.Gson;

import jp.renvomex.recoris.BuildConfig;

/**
 * The signed-in user as answered by the login request. Stored as JSON in preferences under
 * {@link #TAG}; an empty user id means nobody is signed in.
 */
public class User {
    public static final String TAG = User.class.getSimpleName();

    /**
     * False when the server refused the login; message then says why.
     */
    private boolean status = false;
    private String message = "";
    private String userId = "";
    /**
     * Sent as the bearer token of every authorized request.
     */
    private String apiKey = "";
    private String name = "";
    private String email = "";
    /**
     * Reminder interval in minutes while paused or resting.
     */
    private double alertMinutes = BuildConfig.AlertCycle;

    /**
     * An empty or malformed string gives a signed-out user, never null (Gson answers null for "").
     */
    public static User parse(String json) {
        try {
            User user = new Gson().fromJson(json, User.class);
            if (user != null) {
                return user;
            }
        } catch (Exception e) {
            Log.e(TAG, "parse error = " + e.getLocalizedMessage());
        }
        return new User();
    }

    public String toJson() {
        // Every field goes into the stored JSON, apiKey included, and parse reads it back.
        return new Gson().toJson(this, User.class);
    }

    public boolean isLoggedIn() {
        // A default user, or one parsed from an unreadable string, counts as signed out.
        return !userId.isEmpty();
    }

    public boolean isStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getUserId() {
        return userId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        // Email is the only field that can change after parsing.
        this.email = email;
    }

    public double getAlertMinutes() {
        return alertMinutes;
    }
}
