package jp.renvomex.recoris.models;

import android.util.Log;

import com.google.gson.Gson;

import java.io.File;

import jp.renvomex.recoris.utilities.Constants;

/**
 * One recorded segment of a server-side recording: its audio file, length and the location sent
 * with it. Also the parsed answer of the start request, which carries status and recordingId only.
 * Kept as JSON in pending lists and queued requests, so every field is plain data.
 */
public class Recording {
    private static final String TAG = Recording.class.getSimpleName();

    /**
     * Only Gson sets this, from the start answer; a recording built by the constructor keeps
     * false.
     */
    private boolean status = false;
    private int recordingId = 0;
    private String filePath = "";
    /**
     * Milliseconds recorded so far.
     */
    private long duration = 0;
    /**
     * Epoch milliseconds of the last update.
     */
    private long modifiedDate = 0;
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Tells the server whether another segment of the same recording follows this one.
     */
    public boolean hasNext = true;

    /**
     * Used by Gson and for an unreadable start answer.
     */
    private Recording() {
    }

    /**
     * The file name holds the user, the recording and the creation time, e.g.
     * RECORiS/7_42_1500000000000.m4a, so every segment gets its own file.
     */
    public Recording(int userId, int recordingId) {
        this.recordingId = recordingId;
        // The time is taken once, so modifiedDate and the file name hold the same millisecond.
        this.modifiedDate = System.currentTimeMillis();
        this.filePath = Constants.Companion.getKParentPath() + File.separator
                + userId + "_" + recordingId + "_" + modifiedDate + ".m4a";
    }

    /**
     * Parses the start answer, e.g. {"status":true,"recordingId":42}; anything unreadable gives a
     * recording whose status is false.
     */
    public static Recording parse(String json) {
        try {
            // Gson fills only the keys present; the others keep the defaults above, e.g. a start
            // answer leaves filePath empty.
            Recording recording = new Gson().fromJson(json, Recording.class);
            if (recording != null) {
                return recording;
            }
        } catch (Exception e) {
            Log.e(TAG, "parse error = " + e.getLocalizedMessage());
        }
        // Status false tells the caller that the start failed.
        return new Recording();
    }

    public boolean isStatus() {
        return status;
    }

    public int getRecordingId() {
        return recordingId;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getUrl() {
        return "file://" + filePath;
    }

    public long getDuration() {
        return duration;
    }

    public void updateDuration(long milliseconds) {
        // Adds to the total, so each recorded stretch is passed in once, e.g. 1500 then 2500 gives
        // 4000.
        duration += milliseconds;
    }

    public void updateModifiedDate() {
        modifiedDate = System.currentTimeMillis();
    }

    /**
     * Size of the file in megabytes (1024 * 1024 bytes); 0 while there is no file.
     */
    public double fileSize() {
        // File.length is 0 for a missing file; e.g. 3145728 bytes gives 3.0.
        return (double) new File(filePath).length() / (1024 * 1024);
    }

    public void delete() {
        // The result of delete is ignored, so a file that is already gone is not treated as an
        // error.
        new File(filePath).delete();
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
