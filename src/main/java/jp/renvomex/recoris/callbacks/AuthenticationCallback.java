/*
 * Listener for account requests, where login, registration, logout and reset each report success
 * or failure, plus hooks for a request starting and finishing and for a lost connection.
 */
package jp.renvomex.recoris.callbacks;

import jp.renvomex.recoris.models.User;

public interface AuthenticationCallback {
   void onStartRequesting();

   void onFinishRequesting();

   void onLoginSuccess(User user);

   void onLoginFailure(String message);

   void onLostConnection(String message);

   void onLogoutSuccess(String message);

   void onLogoutFailure(String message);

   void onRegisterSuccess(User user);

   void onRegisterFailure(String message);

   void onResetSuccess(String message);

   void onResetFailure(String message);
}
