/*
 * Outcome hooks for queued server requests, implemented by RequestManager, where expiry empties
 * the queue and logs out.
 */
package jp.renvomex.recoris.callbacks;

public interface RequestCallback {
   void onSuccess(String message);

   void onFailure(String message);

   void onExpired(String message);
}
