package jp.renvomex.recoris.models;

import jp.renvomex.recoris.callbacks.RequestCallback;
import jp.renvomex.recoris.managers.ServicesManager;

/**
 * Uploads one recorded segment to its recording; RequestManager deletes the file afterwards.
 */
public class AsyncRequest extends BaseRequest {

    /**
     * The recording is stored as it is, so a restored queue still knows the file path and location
     * to upload.
     */
    public AsyncRequest(Recording recording) {
        super("async");
        this.recording = recording;
    }

    /**
     * ServicesManager hands every HTTP answer to onSuccess, so the body is sorted here like the
     * other requests' answers.
     */
    public void request(final RequestCallback callback) {
        ServicesManager.getInstance().uploadAudioFile(recording, new RequestCallback() {
            @Override
            public void onSuccess(String message) {
                // A body whose status is not true ends in onFailure or onExpired, even though the
                // upload call itself answered.
                deliver(message, callback);
            }

            @Override
            public void onFailure(String message) {
                callback.onFailure(message);
            }

            @Override
            public void onExpired(String message) {
                callback.onExpired(message);
            }
        });
    }
}
