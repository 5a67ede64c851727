/*
 * Reset-password screen: on the reset button it reads the email field, checks it with isEmail and
 * calls SessionManager.forgot, passing itself as the callback. Results come back through the
 * AuthenticationCallback overrides, each forwarded to parentAuthenticationCallback. Two of them
 * also act here: a reset failure shows an invalid-account dialog, and a lost connection shows the
 * base network dialog. The back button pops MainActivity's back stack.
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

class ForgotPasswordFragment: BaseFragment(), AuthenticationCallback {

    private lateinit var emailEditText : EditText
    private lateinit var backButton: Button
    private lateinit var resetButton: Button

    override fun contentViewId(): Int {
        return R.layout.fragment_forgot_password
    }

    override fun initFragmentVariables() {

    }

    /**
     * emailEditText is looked up last, which works because it is read only when the reset button
     * is clicked.
     */
    override fun configSubViewsOf(view: View) {
        backButton = view.findViewById(R.id.backButton)
        backButton.setOnClickListener {
            // Does nothing unless the host is a MainActivity.
            getParentActivity()?.popBackStack()
        }

        resetButton = view.findViewById(R.id.resetButton)
        resetButton.setOnClickListener {
            startResettingPassword()
        }

        emailEditText = view.findViewById(R.id.emailEditText)
    }

    private fun getParentActivity(): MainActivity? {
        return activity as? MainActivity
    }

    private fun startResettingPassword() {
        // The keyboard is closed first, whether or not the input passes.
        activity?.dismissKeyboard()
        val email = emailEditText.text.toString()
        // When isEmail rejects the text, a long toast is shown and no request is sent.
        if(!email.isEmail()) {
            Toast.makeText(activity, resources.getText(R.string.message_invalid_email), Toast.LENGTH_LONG).show()
            return
        }
        val sessionManager = SessionManager.getInstance()
        // Passing this routes the results through the overrides below, which forward them and add
        // local dialogs.
        sessionManager.forgot(email, this)
    }

    private fun showInvalidAccountDialog() {
        MessageDialog.show(fragmentManager, true, 0, getString(R.string.title_notification),
            getString(R.string.message_invalid_account), null, getString(R.string.button_ok),
            object : MessageDialog.MessageDialogListener {
                override fun onYesClicked() {
                    // OK moves focus back to the email field so the address can be corrected.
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

    override fun onLoginSuccess(user: User?) {
        parentAuthenticationCallback.onLoginSuccess(user)
    }

    override fun onLoginFailure(message: String?) {
        parentAuthenticationCallback.onLoginFailure(message)
    }

    override fun onRegisterSuccess(user: User?) {
        parentAuthenticationCallback.onRegisterSuccess(user)
    }

    override fun onRegisterFailure(message: String?) {
        parentAuthenticationCallback.onRegisterFailure(message)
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

    /**
     * The parent is told first, then the dialog is shown over this screen.
     */
    override fun onResetFailure(message: String?) {
        parentAuthenticationCallback.onResetFailure(message)
        showInvalidAccountDialog()
    }

    /**
     * After forwarding, the shared network-error dialog from BaseFragment is shown.
     */
    override fun onLostConnection(message: String?) {
        parentAuthenticationCallback.onLostConnection(message)
        showLostConnectionDialog()
    }
}
