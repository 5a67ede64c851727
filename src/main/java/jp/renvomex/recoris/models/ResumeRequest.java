/*
 * Mirrors PauseRequest without a pause kind. The constructor sets the fields that toResumeRequest
 * restores, and request() posts recordingId and location to ServicesManager.resume, with deliver
 * sorting the answer.
 */
package jp.renvomex.recoris.models;

import jp.renvomex.recoris.callbacks.RequestCallback;
import jp.renvomex.recoris.managers.ServicesManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the backend that a paused recording goes on.
 */
public class ResumeRequest extends BaseRequest {

    public ResumeRequest(int recordingId, double latitude, double longitude) {
        super("resume");
        this.recordingId = recordingId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void request(RequestCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("recordingId", recordingId);
            json.put("lat", latitude);
            json.put("lng", longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(ServicesManager.resume, json, callback);
    }
}
