/*
 * Wraps the app's HTTP calls to its backend API: JSON posts for register, login and password
 * reset, a token-authorised logout, and a multipart audio upload. Each public-facing method builds
 * an OkHttp request against an endpoint derived from the build's API host and enqueues it, then
 * relays the outcome to a RequestCallback. The bearer token for authorised calls is read from the
 * SessionManager's current user at the moment the request is built. All network work is
 * asynchronous, so callbacks arrive on OkHttp's worker threads rather than the caller's thread.
 */
package jp.renvomex.recoris.managers;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import jp.renvomex.recoris.BuildConfig;
import jp.renvomex.recoris.callbacks.RequestCallback;
import jp.renvomex.recoris.models.Recording;
import jp.renvomex.recoris.utilities.Constants;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicesManager {

    /**
     * Content type for the JSON bodies sent by register, login and forgot; the upload builds its
     * own multipart body instead.
     */
    public final static MediaType MEDIA_TYPE = MediaType.parse("application/json");
    /**
     * Every endpoint string is fixed once at class load from the build's API host, so changing the
     * host needs a rebuild, not a runtime setting.
     */
    public static final String apiEndpoint = "https://" + BuildConfig.APIHost + "/api";
    public static final String register = apiEndpoint + "/register";
    public static final String forgot = apiEndpoint + "/users/forget";
    public static final String login = apiEndpoint + "/login";
    public static final String logout = apiEndpoint + "/logout";
    public static final String upload = apiEndpoint + "/recognize/async";
    public static final String start = apiEndpoint + "/recognize/start";
    public static final String pause = apiEndpoint + "/recognize/pause";
    public static final String resume = apiEndpoint + "/recognize/resume";

    private static final String TAG = ServicesManager.class.getSimpleName();
    /**
     * Created lazily on the first getInstance call and then reused, so every call shares the one
     * OkHttpClient field below.
     */
    public static ServicesManager instance;
    private OkHttpClient client = new OkHttpClient();

    private ServicesManager(){
    }

    public static ServicesManager getInstance() {
        if(instance == null){
            instance = new ServicesManager();
        }
        return instance;
    }

    /**
     * Evaluated each time a request is built, so it carries whichever user's API key the session
     * holds at that instant, not one cached at startup.
     */
    public static String token() {
        String token = "Bearer " + SessionManager.getInstance().getUser().getApiKey();
        return token;
    }

    /**
     * Sends a fixed name and company id along with the credentials; a JSONException is only
     * printed, so the request still goes out with whatever fields were already put.
     */
    void register(String email, String password, final RequestCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("email", email);
            json.put("password", password);
            json.put("name", "テスト太郎");
            json.put("companyId", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(MEDIA_TYPE, json.toString());
        Request request = new Request.Builder()
                .url(register)
                .post(body)
                .header("User-Agent", Constants.Companion.getKUserAgent())
                .build();

        // Only transport errors (IOException) reach onFailure; any HTTP response, including error
        // status codes, is handed to onSuccess with its raw body text for the caller to interpret.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads and consumes the whole body, so it can be read only once per
                // response.
                String body = response.body().string();
                callback.onSuccess(body);
            }
        });
    }

    void login(String email, String password, final RequestCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("email", email);
            json.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Same JSON-post pattern as register, with explicit Accept and Content-Type headers added.
        RequestBody body = RequestBody.create(MEDIA_TYPE, json.toString());
        Request request = new Request.Builder()
                .url(login)
                .post(body)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("User-Agent", Constants.Companion.getKUserAgent())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                callback.onSuccess(body);
            }
        });
    }

    /**
     * Only the email is sent; the server's reply text is passed through unchanged to the callback.
     */
    void forgot(String email, final RequestCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(MEDIA_TYPE, json.toString());
        Request request = new Request.Builder()
                .url(forgot)
                .post(body)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("User-Agent", Constants.Companion.getKUserAgent())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                callback.onSuccess(body);
            }
        });
    }

    /**
     * No method is set on the builder, so OkHttp sends a GET; the Authorization value is resolved
     * here, synchronously, before SessionManager.logout goes on to clear the stored user.
     */
    void logout(final RequestCallback callback) {
        Request request = new Request.Builder()
                .url(logout)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", token())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                callback.onSuccess(body);
            }
        });
    }

    /**
     * The existence check happens before any network work; a missing file is reported through
     * onFailure on the calling thread and no request is sent.
     */
    public void uploadAudioFile(Recording recording, final RequestCallback callback){
        File file = new File(recording.getFilePath());
        if (!file.exists()){
            callback.onFailure("File isn't exist!");
            return;
        }
        Log.e(TAG, " Location: " + recording.getLatitude() + ", " + recording.getLongitude() + " -> " + recording.getUrl() );
        // This local client shadows the shared field, so uploads use their own client instance.
        final OkHttpClient client = new OkHttpClient();
        // Multipart form with the audio file plus text parts; hasNext is sent as the literal
        // strings true or false, and lat and lng as String.valueOf of the recording's coordinates.
        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("audio", file.getName(),
                        RequestBody.create(MediaType.parse("audio/*"), file))
                .addFormDataPart("hasNext", recording.isHasNext()? "true":"false")
                .addFormDataPart("lat", String.valueOf(recording.getLatitude()))
                .addFormDataPart("lng", String.valueOf(recording.getLongitude()))
                .build();
        // A recording id of zero or below starts a new upload at the base async URL; a positive
        // id, for example 42, targets upload + "/42".
        String url = recording.getRecordingId() <= 0 ? upload : upload + "/" + recording.getRecordingId();
        Request request = new Request.Builder()
                .url(url)
                .header("Content-Type", "form-data")
                .header("Authorization", token())
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                callback.onSuccess(body);
            }
        });
    }
}
