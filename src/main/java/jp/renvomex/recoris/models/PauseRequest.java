/*
 * The constructor fills the shared BaseRequest fields, the ones RequestManager stores, so
 * toPauseRequest can rebuild this request. request() turns those fields into JSON and posts it
 * through BaseRequest.post to ServicesManager.pause, where deliver sorts the answer.
 */
package jp.renvomex.recoris.models;

import jp.renvomex.recoris.callbacks.RequestCallback;
import jp.renvomex.recoris.managers.ServicesManager;
import jp.renvomex.recoris.services.PauseState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the backend that a recording is paused, with the kind of pause as its int value.
 */
public class PauseRequest extends BaseRequest {

    public PauseRequest(int recordingId, double latitude, double longitude, PauseState pauseState) {
        super("pause");
        this.recordingId = recordingId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.pauseState = pauseState;
    }

    public void request(RequestCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("recordingId", recordingId);
            json.put("lat", latitude);
            json.put("lng", longitude);
            // pauseState must be set here, since getValue on null throws NullPointerException,
            // which the JSONException catch does not take.
            json.put("pauseState", pauseState.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(ServicesManager.pause, json, callback);
    }
}
