/*
 * Account screen: shows the name and email of the user held by SessionManager and wires three
 * buttons. Back pops MainActivity's back stack, the account button opens the notifications screen,
 * and logout asks for confirmation before calling handleLogout. Every AuthenticationCallback event
 * is forwarded unchanged to parentAuthenticationCallback. Because handleLogout passes
 * parentAuthenticationCallback to SessionManager, logout results go straight to the parent, not
 * through these overrides.
 */
package jp.renvomex.recoris.screens.business

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import jp.renvomex.recoris.R
import jp.renvomex.recoris.callbacks.AuthenticationCallback
import jp.renvomex.recoris.managers.SessionManager
import jp.renvomex.recoris.models.User
import jp.renvomex.recoris.screens.base.BaseFragment
import jp.renvomex.recoris.screens.dialog.MessageDialog

class AccountFragment: BaseFragment(), AuthenticationCallback {

    private lateinit var nameTextView: TextView
    private lateinit var emailTextView : TextView
    private lateinit var accountButton : ImageButton
    private lateinit var backButton: ImageButton
    private lateinit var logoutButton: Button

    override fun contentViewId(): Int {
        return R.layout.fragment_account
    }

    override fun initFragmentVariables() {

    }

    /**
     * The text views must be found before displayAccountInfo writes to them, or lateinit access
     * throws.
     */
    override fun configSubViewsOf(view: View) {
        nameTextView = view.findViewById(R.id.nameTextView)
        emailTextView = view.findViewById(R.id.emailTextView)
        // This runs each time the view is created, so it shows the session user at that moment and
        // is not refreshed later.
        displayAccountInfo()

        backButton = view.findViewById(R.id.backButton)
        logoutButton = view.findViewById(R.id.logoutButton)

        backButton.setOnClickListener {
            handleBack()
        }

        logoutButton.setOnClickListener {
            confirmLogout()
        }

        // accountButton is looked up last; its lateinit is unset until this line runs.
        accountButton = view.findViewById(R.id.accountButton)
        accountButton.setOnClickListener {
            handleAccountButtonClicked()
        }
    }

    private fun handleAccountButtonClicked() {
        // Through the safe cast, the click does nothing unless the host is a MainActivity.
        getParentActivity()?.showNotificationsScreen()
    }

    private fun confirmLogout() {
        // Unlike the base network dialog, this one has both No and Yes labels; only Yes leads to
        // logout.
        MessageDialog.show(fragmentManager, false, 0, getString(R.string.title_notification),
            getString(R.string.message_confirm_logout), getString(R.string.button_no),
            getString(R.string.button_yes), object: MessageDialog.MessageDialogListener {
                override fun onYesClicked() {
                    handleLogout()
                }

                override fun onNoClicked() {

                }
            })
    }

    private fun displayAccountInfo() {
        val sessionManager = SessionManager.getInstance()
        // The values are copied into the text views once and are not tied to later session
        // changes.
        val user = sessionManager.getUser()
        nameTextView.text = user.name
        emailTextView.text = user.email
    }

    private fun handleBack() {
       getParentActivity()?.popBackStack()
    }

    /**
     * Returns null under any other host, where the base getMainActivity would throw.
     */
    private fun getParentActivity(): MainActivity? {
        return activity as? MainActivity
    }

    /**
     * This and the following overrides pass each event on unchanged; each one throws if
     * parentAuthenticationCallback is unset.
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

    override fun onResetFailure(message: String?) {
        parentAuthenticationCallback.onResetFailure(message)
    }

    override fun onLostConnection(message: String?) {
        parentAuthenticationCallback.onLostConnection(message)
    }

}
