/*
 * Keeps an ordered queue of server requests that survives restarts, because it is saved as JSON in
 * preferences after each change. A worker thread wakes every five seconds and, while a user is
 * logged in and nothing is in flight, takes the head and sends it with this manager as callback.
 * On failure the request goes back to the front, and on expiry the queue is emptied and the user
 * logged out. The worker stops when the queue empties, and enqueue or push restarts it.
 */
package jp.renvomex.recoris.managers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import jp.renvomex.recoris.callbacks.RequestCallback;
import jp.renvomex.recoris.models.BaseRequest;

public class RequestManager implements RequestCallback {
   public static final String TAG = RequestManager.class.getSimpleName();
   public static final Long SLEEP = 5000L;

   private static RequestManager instance = null;
   private ArrayList<BaseRequest> requests = new ArrayList<>();
   private BaseRequest request;
   /**
    * Volatile because the worker, the request callbacks and callers read and change these from
    * different threads.
    */
   private volatile boolean isSending = false;
   private volatile boolean isRunning = false;
   private int count = 0;
   private Thread thread;

   public static RequestManager parse(String json) {
      // Null or empty input becomes "[]", and parse errors are only logged, so the manager's list
      // is never null and is empty at worst.
      if (json == null || json.isEmpty()) {
         json = "[]";
      }
      RequestManager manager = new RequestManager();
      try {
         Type listType = new TypeToken<ArrayList<BaseRequest>>() {
         }.getType();
         ArrayList<BaseRequest> requests = new Gson().fromJson(json, listType);
         if (requests != null) {
            Log.e(TAG, "parse requests = " + requests.size());
            manager.requests = requests;
         } else {
            Log.e(TAG, "parse requests = 0");
         }
      } catch (Exception exception) {
         Log.e(TAG, "parse error = " + exception.getLocalizedMessage());
      }
      return manager;
   }

   public static RequestManager getInstance() {
      if (instance == null) {
         // On first use the saved queue is restored from the string stored under this class's TAG.
         instance = parse(PreferencesManager.getInstance().getString(TAG));
      }
      return instance;
   }

   public synchronized void startListening() {
      // Repeat calls while the worker runs do nothing, so enqueue and push can call this freely.
      if (isRunning) {
         Log.e(TAG, "startListening -> someone is running...");
         return;
      }

      count = 0;
      request = null;
      isSending = false;
      isRunning = true;
      thread = new Thread(() -> {
         while (isRunning) {
            Log.e(TAG, "startListening -> request manager is running... " + (count++));
            sendFirstRequest();
            try {
               Thread.sleep(SLEEP);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
      });
      thread.start();
   }

   public synchronized void stopListening() {
      Log.e(TAG, "stopListening");
      count = 0;
      request = null;
      isSending = false;
      isRunning = false;
      if (thread != null) {
         // The interrupt cuts the sleep short, and the caught exception lets the loop see
         // isRunning false and exit; if the worker itself calls this, its next sleep throws at
         // once.
         thread.interrupt();
         thread = null;
      }
   }

   void removeAllRequests() {
      Log.e(TAG, "removeAllRequests -> " + requests.size());
      // Recordings of queued async requests are deleted along with their entries.
      synchronized (requests) {
         for (BaseRequest request : requests) {
            if (request.getRequestType().equals("async") && request.recording != null) {
               request.recording.delete();
            }
         }
         requests.clear();
         saveAllRequests();
      }
      Log.e(TAG, "removeAllRequests -> " + requests.size());
   }

   public void enqueue(BaseRequest request) {
      synchronized (requests) {
         requests.add(request);
         saveAllRequests();
      }
      startListening();
   }

   public void push(BaseRequest request) {
      synchronized (requests) {
         requests.add(0, request);
         saveAllRequests();
      }
      startListening();
   }

   private void saveAllRequests() {
      Gson gson = new GsonBuilder().setPrettyPrinting().create();
      String json = gson.toJson(requests);
      Log.e(TAG, "saveAllRequests -> " + requests.size());
      PreferencesManager.getInstance().putString(RequestManager.TAG, json);
   }

   private void sendFirstRequest() {
      if (!SessionManager.getInstance().isLoggedIn()) {
         Log.e(TAG, "sendFirstRequest -> there is no user...");
         return;
      }

      // isSending stays true from taking a request until a callback clears it, which keeps one
      // request in flight at a time.
      if (isSending) {
         if (request != null) {
            Log.e(TAG, "sendFirstRequest -> someone is sending... " + request.getRequestId());
         }
         return;
      }

      isSending = true;

      synchronized (requests) {

         if (!requests.isEmpty()) {
            // Removed and saved before sending, so the stored list holds only requests not yet
            // taken.
            request = requests.remove(0);
            saveAllRequests();
            synchronized (request) {
               switch (request.getRequestType()) {
                  case "pause":
                     request.toPauseRequest().request(this);
                     break;
                  case "resume":
                     request.toResumeRequest().request(this);
                     break;
                  case "async":
                     request.toAsyncRequest().request(this);
                     break;
               }
            }
         } else {
            stopListening();
            Log.e(TAG, "sendFirstRequest -> there is empty request");
         }
      }
   }

   private void deleteFileAfterAsync() {
      // Relies on request still being set, so the callbacks run this before clearing the field.
      if (request.getRequestType().equals("async") && request.recording != null) {
         request.recording.delete();
         Log.e(TAG, "deleteFileAfterAsync -> " + request.recording.getFilePath());
      }
   }

   @Override
   public void onSuccess(String times) {
      Log.e(TAG, "onSuccess " + times);
      deleteFileAfterAsync();
      request = null;
      isSending = false;
   }

   @Override
   public void onFailure(String e) {
      Log.e(TAG, "onFailure " + e);
      // For example, a first failure sends the request back to the front, where the worker retries
      // it within about five seconds. Once isGoingToRemove is true, the request is dropped and its
      // recording deleted.
      request.updateFailedCount();
      if (!request.isGoingToRemove()) {
         push(request);
      } else {
         deleteFileAfterAsync();
      }
      request = null;
      isSending = false;
   }

   @Override
   public void onExpired(String e) {
      Log.e(TAG, "onExpired " + e);
      request = null;
      isSending = false;
      // The queue and its recordings are cleared before logging out and stopping the worker.
      removeAllRequests();
      SessionManager.getInstance().logout(null);
      stopListening();
   }

   public boolean isSending() {
      return isSending;
   }
}
