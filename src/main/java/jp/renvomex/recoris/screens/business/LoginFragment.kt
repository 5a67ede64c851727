/*
 * Login screen: the login button checks the email with isEmail, then the password with isPassword,
 * and calls SessionManager.login only if both pass. The first failed check shows a long toast and
 * stops. The forgot button asks MainActivity to show the forgot-password screen. Login results
 * return through the AuthenticationCallback overrides and are forwarded to
 * parentAuthenticationCallback. Login failure also shows an invalid-account dialog, and a lost
 * connection shows the base network dialog.
 */
package jp.renvomex.recoris.screens.business

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import jp.renvomex.recoris.R
import jp.renvomex.recoris.callbacks.AuthenticationCallback
import jp.renvomex.recoris.managers.SessionManager
import jp.renvomex.recoris.models.User
import jp.renvomex.recoris.screens.base.BaseFragment
import jp.renvomex.recoris.screens.dialog.MessageDialog
import jp.renvomex.recoris.utilities.dismissKeyboard
import jp.renvomex.recoris.utilities.isEmail
import jp.renvomex.recoris.utilities.isPassword

class LoginFragment: BaseFragment(), AuthenticationCallback {

    private lateinit var emailEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var loginButton: Button
    private lateinit var forgotButton: Button

    override fun contentViewId(): Int {
        return R.layout.fragment_login
    }

    override fun initFragmentVariables() {

    }

    /**
     * All views are found before listeners are set; the fields are read at click time, not here.
     */
    override fun configSubViewsOf(view: View) {
        emailEditText = view.findViewById(R.id.emailEditText)
        passwordEditText = view.findViewById(R.id.passwordEditText)
        loginButton = view.findViewById(R.id.loginButton)
        forgotButton = view.findViewById(R.id.forgotButton)

        loginButton.setOnClickListener {
            startLoggingIn()
        }

        forgotButton.setOnClickListener {
            forgotPassword()
        }
    }

    private fun startLoggingIn() {
        // The keyboard is closed before validation, so it goes away even when a toast follows.
        activity?.dismissKeyboard()
        val email = emailEditText.text.toString()
        // Email is checked first, so if both fields are invalid only the email toast appears.
        if(!email.isEmail()) {
            Toast.makeText(activity, resources.getString(R.string.message_invalid_email), Toast.LENGTH_LONG).show()
            return
        }
        // The password is read only after the email has passed.
        val password = passwordEditText.text.toString()
        if(!password.isPassword()) {
            Toast.makeText(activity, resources.getString(R.string.message_invalid_password), Toast.LENGTH_LONG).show()
            return
        }
        val sessionManager = SessionManager.getInstance()
        // With this as the callback, results pass through the overrides below, not straight to the
        // parent.
        sessionManager.login(email, password, this)
    }

    private fun forgotPassword() {
        // The safe cast leaves the click with no effect when the host is not a MainActivity.
        getParentActivity()?.showForgotPasswordScreen()
    }

    private fun getParentActivity(): MainActivity? {
        return activity as? MainActivity
    }

    private fun showInvalidAccountDialog() {
        MessageDialog.show(fragmentManager, true, 0, getString(R.string.title_notification),
            getString(R.string.message_invalid_account), null, getString(R.string.button_ok),
            object : MessageDialog.MessageDialogListener {
                override fun onYesClicked() {
                    // OK returns focus to the email field for another attempt.
                    emailEditText.requestFocus()
                }

                override fun onNoClicked() {

                }
            })
    }

    /**
     * This and the following overrides forward each event to the parent unchanged, unless noted.
     */
    override fun onStartRequesting() {
        parentAuthenticationCallback.onStartRequesting()
    }

    override fun onFinishRequesting() {
        parentAuthenticationCallback.onFinishRequesting()
    }

    override fun onRegisterSuccess(user: User?) {
        parentAuthenticationCallback.onRegisterSuccess(user)
    }

    override fun onRegisterFailure(message: String?) {
        parentAuthenticationCallback.onRegisterFailure(message)
    }

    override fun onLoginSuccess(user: User?) {
        // Success is only forwarded; any navigation after login is left to the parent callback.
        parentAuthenticationCallback.onLoginSuccess(user)
    }

    override fun onLoginFailure(message: String?) {
        // The parent is notified before the dialog is shown.
        parentAuthenticationCallback.onLoginFailure(message)
        showInvalidAccountDialog()
    }

    override fun onLogoutSuccess(message: String?) {
        parentAuthenticationCallback.onLogoutSuccess(message)
    }

    override fun onLogoutFailure(message: String?) {
        parentAuthenticationCallback.onLogoutFailure(message)
    }

    override fun onResetSuccess(message: String?) {
        parentAuthenticationCallback.onResetSuccess(message)
    }

    override fun onResetFailure(message: String?) {
        parentAuthenticationCallback.onResetFailure(message)
    }

    override fun onLostConnection(message: String?) {
        parentAuthenticationCallback.onLostConnection(message)
        // After forwarding, the shared network-error dialog from BaseFragment is shown.
        showLostConnectionDialog()
    }
}
