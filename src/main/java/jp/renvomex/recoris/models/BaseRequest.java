package jp.renvomex.recoris.models;

import java.io.IOException;
import java.util.UUID;

import jp.renvomex.recoris.callbacks.RequestCallback;
import jp.renvomex.recoris.managers.ServicesManager;
import jp.renvomex.recoris.services.PauseState;
import jp.renvomex.recoris.utilities.Constants;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the backend as RequestManager stores it. The queue is restored from JSON as plain
 * BaseRequest objects, so this class holds the fields of every kind and the to*Request methods
 * rebuild the kind named by requestType.
 */
public class BaseRequest {
    /**
     * A request that has failed this many times is dropped from the queue.
     */
    public static final int MAX_FAILED_COUNT = 5;

    private static final String UNAUTHENTICATED = "Unauthenticated.";
    /**
     * One client is shared by every request, so all calls use the same OkHttp connection pool and
     * dispatcher threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    protected String requestType;
    protected String requestId;
    protected int failedCount = 0;
    /**
     * Set only for async requests; the recording's file is deleted once the upload is done with.
     */
    public Recording recording;
    /**
     * Pause, resume and start share these fields; a kind leaves the ones it does not use at 0 or
     * null.
     */
    protected int recordingId;
    protected double latitude;
    protected double longitude;
    protected PauseState pauseState;

    /**
     * Used by Gson when RequestManager restores the queue; the stored fields then replace the
     * defaults.
     */
    private BaseRequest() {
    }

    protected BaseRequest(String requestType) {
        this.requestType = requestType;
        // Each new request gets a fresh id; a request rebuilt from the queue keeps its old one
        // through keepIdentity.
        this.requestId = UUID.randomUUID().toString();
    }

    public String getRequestType() {
        return requestType;
    }

    public String getRequestId() {
        return requestId;
    }

    public void updateFailedCount() {
        // Called after each failed attempt; with MAX_FAILED_COUNT 5, the fifth failure makes
        // isGoingToRemove true.
        failedCount++;
    }

    public boolean isGoingToRemove() {
        // With >=, a restored count already above the limit is dropped too.
        return failedCount >= MAX_FAILED_COUNT;
    }

    /**
     * Each of these copies only the fields its own kind needs; the others are not passed on.
     */
    public PauseRequest toPauseRequest() {
        return keepIdentity(new PauseRequest(recordingId, latitude, longitude, pauseState));
    }

    public ResumeRequest toResumeRequest() {
        return keepIdentity(new ResumeRequest(recordingId, latitude, longitude));
    }

    public AsyncRequest toAsyncRequest() {
        return keepIdentity(new AsyncRequest(recording));
    }

    /**
     * The rebuilt request keeps this one's id and failure count, so retries are counted across
     * restarts.
     */
    private <T extends BaseRequest> T keepIdentity(T request) {
        request.requestId = requestId;
        request.failedCount = failedCount;
        return request;
    }

    /**
     * Posts the JSON with the bearer token of the current session and reports the answer through
     * {@link #deliver}.
     */
    protected static void post(String url, JSONObject json, final RequestCallback callback) {
        RequestBody body = RequestBody.create(ServicesManager.MEDIA_TYPE, json.toString());
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", ServicesManager.token())
                .header("User-Agent", Constants.Companion.getKUserAgent())
                .build();
        // enqueue answers on an OkHttp thread, not the main thread, so callbacks must not touch
        // views directly.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors, timeouts and cancelled calls come here with no body, only the
                // exception's message.
                callback.onFailure(e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Every HTTP status comes here, error codes included; only the body decides the
                // outcome.
                deliver(response.body().string(), callback);
            }
        });
    }

    /**
     * Sorts an answer by its body alone, since uploads only hand over the body: status true is a
     * success, the "Unauthenticated." message a refused token, anything else (status false, an
     * error page) a failure.
     */
    protected static void deliver(String body, RequestCallback callback) {
        JSONObject json;
        try {
            // An empty body, or one that is not a JSON object, fails here and goes to onFailure as
            // it is.
            json = new JSONObject(body);
        } catch (JSONException e) {
            callback.onFailure(body);
            return;
        }
        // optBoolean gives false when status is missing, so such an answer falls through to the
        // message check.
        if (json.optBoolean("status")) {
            callback.onSuccess(body);
        } else if (UNAUTHENTICATED.equals(json.optString("message"))) {
            callback.onExpired(body);
        } else {
            callback.onFailure(body);
        }
    }
}
