/*
 * Base class for screens: onCreateView inflates the layout whose id the subclass returns from
 * contentViewId, and onViewCreated then runs initFragmentVariables before configSubViewsOf.
 * onAttach swaps in a context from LocaleUtils.setLocale, so resources use the app's locale. The
 * other methods are shared helpers for the host's loading indicator, logout through
 * SessionManager, system settings screens and MessageDialog prompts. parentAuthenticationCallback
 * must be assigned before handleLogout or any subclass forwarding reads it.
 */
package jp.renvomex.recoris.screens.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import jp.renvomex.recoris.R
import jp.renvomex.recoris.callbacks.AuthenticationCallback
import jp.renvomex.recoris.managers.SessionManager
import jp.renvomex.recoris.screens.business.MainActivity
import jp.renvomex.recoris.screens.dialog.MessageDialog
import jp.renvomex.recoris.utilities.LocaleUtils
import jp.renvomex.recoris.utilities.dismissKeyboard

abstract class BaseFragment: Fragment() {

    /**
     * Set by whoever creates the fragment; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var parentAuthenticationCallback : AuthenticationCallback
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
     */
    val mHandler = Handler()

    abstract fun contentViewId():Int
    abstract fun initFragmentVariables()
    abstract fun configSubViewsOf(view:View)

    /**
     * Variables are initialised first so that view wiring in configSubViewsOf can read them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initFragmentVariables()
        configSubViewsOf(view)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View {
        val id = contentViewId()
        // attachToRoot is false because the fragment manager adds the returned view itself; the
        // container only supplies layout params.
        return inflater.inflate(id, container, false)
    }

    // Attach with a context that carries the app's selected locale
    override fun onAttach(base: Context) {
        val contextLanguage = LocaleUtils.setLocale(base)
        super.onAttach(contextLanguage)
    }

    fun showLoading() {
        (activity as? BaseActivity)?.showLoading()
    }

    fun hideLoading() {
        (activity as? BaseActivity)?.hideLoading()
    }

    fun  handleLogout() {
        val sessionManager = SessionManager.getInstance()
        // The logout result goes straight to the parent callback, not through this fragment.
        sessionManager.logout(parentAuthenticationCallback)
    }

    fun dismissKeyboard() {
        // The !! throws NullPointerException if the fragment is not attached to an activity.
        activity!!.dismissKeyboard()
    }

    fun getMainActivity() : MainActivity {
        // This unchecked cast throws ClassCastException under any other host; subclasses use as?
        // instead.
        return activity as MainActivity
    }

    fun openWirelessSettings() {
        val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
        // The flag starts the settings screen as a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    fun openBluetoothSettings() {
        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    fun showLostConnectionDialog() {
        // Only an OK label is given, with null where the Bluetooth prompt passes No, and both
        // listener methods are empty, so the dialog has no follow-up action.
        MessageDialog.show(fragmentManager, false, 0, getString(R.string.title_network_error), getString(R.string.message_network_error),
            null, getString(R.string.button_ok), object : MessageDialog.MessageDialogListener {
                override fun onYesClicked() {

                }

                override fun onNoClicked() {

                }
            })
    }

    fun showConfirmBluetoothDialog() {
        MessageDialog.show(fragmentManager, false, 0, getString(R.string.title_notification), getString(R.string.message_confirm_bluetooth), getString(R.string.button_no), getString(R.string.button_yes), object:MessageDialog.MessageDialogListener {
            override fun onYesClicked() {
                // Only Yes acts, sending the user to the Bluetooth settings screen.
                openBluetoothSettings()
            }

            override fun onNoClicked() {

            }
        })
    }

}
