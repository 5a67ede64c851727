package jp.renvomex.recoris.models;

import android.location.Location;

import jp.renvomex.recoris.callbacks.RequestCallback;
import jp.renvomex.recoris.managers.ServicesManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the backend for a new recording id at the given location. It is sent at once, not queued;
 * the answer is read with {@link Recording#parse(String)}.
 */
public class StartRequest extends BaseRequest {

    public StartRequest(Location location) {
        super("start");
        // location must not be null. The coordinates are copied now, so later location fixes do
        // not change this request.
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
    }

    public void request(RequestCallback callback) {
        JSONObject json = new JSONObject();
        try {
            // No recordingId is sent; the answer carries the new one.
            json.put("lat", latitude);
            json.put("lng", longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(ServicesManager.start, json, callback);
    }
}
