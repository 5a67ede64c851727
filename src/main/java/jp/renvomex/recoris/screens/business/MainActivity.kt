/*
 * Hosts the app's screens as fragments in a single container, opening on a splash screen and then,
 * after a delay, checking location, audio and storage permissions before moving to the recording
 * screen. Each show method builds a fragment, sets this activity as its authentication callback,
 * and hands it to replaceFragment, so login and logout results come back here. Those callbacks run
 * their UI work by posting to mHandler. A network-change receiver is registered in onStart and
 * removed in onStop. Back presses are handled differently depending on which fragment is current.
 */
package jp.renvomex.recoris.screens.business

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import jp.renvomex.recoris.R
import jp.renvomex.recoris.callbacks.AuthenticationCallback
import jp.renvomex.recoris.models.User
import jp.renvomex.recoris.receivers.NetworkChangeReceiver
import jp.renvomex.recoris.screens.base.BaseActivity
import jp.renvomex.recoris.screens.base.BaseFragment
import jp.renvomex.recoris.screens.dialog.MessageDialog
import jp.renvomex.recoris.utilities.Constants

class MainActivity : BaseActivity(), AuthenticationCallback {

    companion object {
        val TAG = MainActivity::class.java.simpleName
        const val BLUETOOTH_REQUEST_CODE: Int = 2000
    }

    /**
     * A new receiver is created on every onStart, so onStop always unregisters the instance
     * registered by the most recent onStart. Because onStop only follows an onStart, the lateinit
     * field is always set by the time it is read.
     */
    private lateinit var networkChangeReceiver: NetworkChangeReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        replaceFragment(SplashFragment())
        // postDelayed takes milliseconds, so the splash fragment stays on screen for
        // Constants.kSplashDelayed before any permission prompt or the recording screen can
        // replace it.
        mHandler.postDelayed({ requestAllPermissions() }, Constants.kSplashDelayed)
    }

    override fun onStart() {
        super.onStart()
        registerNetworkChangeReceiver()
    }

    override fun onStop() {
        super.onStop()
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this call must stay paired with the registration in onStart.
        unregisterReceiver(networkChangeReceiver)
    }

    /**
     * Register Network Status Change
     */
    private fun registerNetworkChangeReceiver() {
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        networkChangeReceiver = NetworkChangeReceiver()
        registerReceiver(networkChangeReceiver, filter)
    }

    override fun onBackPressed() {
        // The splash screen and the recording screen never fall through to the default back-stack
        // pop: the first closes the activity at once, and the second asks for confirmation first.
        if (mCurrentFragment is SplashFragment) {
            finish()
        } else if (mCurrentFragment is RecordingFragment) {
            confirmExit()
        } else {
            // Popping the back stack does not update mCurrentFragment, so it is recomputed
            // afterwards from the fragment manager: the last fragment it holds if entries remain,
            // or null if the stack is now empty.
            super.onBackPressed()
            if (supportFragmentManager.backStackEntryCount > 0) {
                val fragmentList: List<Fragment> =
                    supportFragmentManager.fragments
                // This cast requires every fragment added to this activity to be a BaseFragment.
                mCurrentFragment = fragmentList.last() as BaseFragment
            } else mCurrentFragment = null
        }
    }

    private fun confirmExit() {
        // If no fragment is current, no dialog is shown and the back press is ignored. Choosing
        // Yes finishes the activity, and choosing No leaves everything as it is.
        mCurrentFragment?.let {
            MessageDialog.show(
                it.fragmentManager, false, 0,
                getString(R.string.title_notification), getString(R.string.message_confirm_exit),
                getString(R.string.button_no), getString(R.string.button_yes),
                object : MessageDialog.MessageDialogListener {
                    override fun onYesClicked() {
                        finish()
                    }

                    override fun onNoClicked() {

                    }
                }
            )
        }
    }

    fun showMenuScreen() {
        val fragment = MenuFragment()
        // The callback is set before replaceFragment, so the fragment can already report
        // authentication events here as soon as it is shown. The other show methods follow the
        // same pattern.
        fragment.parentAuthenticationCallback = this@MainActivity
        replaceFragment(fragment)
    }

    fun showNotificationsScreen() {
        val fragment = NotificationsFragment()
        fragment.parentAuthenticationCallback = this@MainActivity
        replaceFragment(fragment)
    }

    fun showUserGuideScreen() {
        val fragment = UserGuideFragment()
        fragment.parentAuthenticationCallback = this@MainActivity
        replaceFragment(fragment)
    }

    fun showPrivacyPolicyScreen() {
        val fragment = PrivacyPolicyFragment()
        fragment.parentAuthenticationCallback = this@MainActivity
        replaceFragment(fragment)
    }

    fun showTermsOfService() {
        val fragment = TermOfServiceFragment()
        fragment.parentAuthenticationCallback = this@MainActivity
        replaceFragment(fragment)
    }

    fun showLoginScreen() {
        val fragment = LoginFragment()
        fragment.parentAuthenticationCallback = this@MainActivity
        replaceFragment(fragment)
    }

    fun showRecordScreen() {
        val fragment = RecordingFragment()
        fragment.parentAuthenticationCallback = this@MainActivity
        replaceFragment(fragment)
    }

    fun showForgotPasswordScreen() {
        val fragment = ForgotPasswordFragment()
        fragment.parentAuthenticationCallback = this@MainActivity
        replaceFragment(fragment)
    }

    fun showAccountScreen() {
        val fragment = AccountFragment()
        fragment.parentAuthenticationCallback = this@MainActivity
        replaceFragment(fragment)
    }

    private fun requestAllPermissions() {

        // Check GPS permission
        val checkLocationFine =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val checkLocationCoarse =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)

        // Check Record Audio permission
        val checkRecordAudio =
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
        val checkWriteStorage =
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Only permissions not yet granted are requested. For example, if only RECORD_AUDIO is
        // missing, the array has one entry. If nothing is missing, the recording screen opens
        // directly without a request. This method runs again after each permission answer.
        val requestPermissions = mutableListOf<String>()
        if (checkLocationFine != PackageManager.PERMISSION_GRANTED) {
            requestPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (checkLocationCoarse != PackageManager.PERMISSION_GRANTED) {
            requestPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (checkRecordAudio != PackageManager.PERMISSION_GRANTED) {
            requestPermissions.add(Manifest.permission.RECORD_AUDIO)
        }
        if (checkWriteStorage != PackageManager.PERMISSION_GRANTED) {
            requestPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (requestPermissions.isNotEmpty()) {
            // The user's answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                this,
                requestPermissions.toTypedArray(),
                Constants.kRequestPermissionCode
            )
        } else {
            showRecordScreen()
        }

    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every activity result, whatever its request code, is passed on to checkBluetoothEnable.
        super.onActivityResult(requestCode, resultCode, data)
        checkBluetoothEnable()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // requestCode is not checked, so every permission result goes through the same re-check
        // below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Re-checks every permission after any answer, so a denied permission is asked for again
        // until all four are granted; only then does the recording screen open. One refused for
        // good is answered at once without asking, so it is not asked for again.
        if (permissions.indices.none { grantResults[it] != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[it]) }) {
            requestAllPermissions()
        }
    }

    /**
     * Authentication callback methods
     *
     */
    override fun onStartRequesting() {
        // Posting through mHandler moves the loading indicator change off the caller's stack and
        // onto the handler's queue. onFinishRequesting does the same for hiding it.
        mHandler.post {
            showLoading()
        }
    }

    override fun onFinishRequesting() {
        mHandler.post {
            hideLoading()
        }
    }

    override fun onLoginSuccess(user: User?) {
        mHandler.post {
            Log.e(TAG, "stackCount = ${stackCount()}")
            // Back-stack entries are removed based on the current depth: one popBackStack call at
            // a count of 3, two calls at a count of 4, and none for any other count.
            when (stackCount()) {
                3 -> {
                    popBackStack()
                }

                4 -> {
                    popBackStack()
                    popBackStack()
                }
            }
        }
    }

    override fun onLoginFailure(message: String?) {

        mHandler.post {
        }
    }

    override fun onRegisterSuccess(user: User?) {
        user?.run {
            mHandler.post {

            }
        }
    }

    override fun onRegisterFailure(message: String?) {
        mHandler.post {

        }
    }

    override fun onLogoutSuccess(message: String?) {
        // A logout pops two back-stack entries, whatever the current depth.
        mHandler.post {
            popBackStack()
            popBackStack()
        }
    }

    override fun onLogoutFailure(message: String?) {
        mHandler.post {
            // A failed logout shows the message as a long toast, then pops the same two entries as
            // a successful logout, so both outcomes return to the same place.
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            popBackStack()
            popBackStack()
        }
    }

    override fun onResetSuccess(message: String?) {
        mHandler.post {

        }
    }

    override fun onResetFailure(message: String?) {
        mHandler.post {

        }
    }

    override fun onLostConnection(message: String?) {
        mHandler.post {
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Every key event's code is logged at error level and then passed on unchanged. A null
        // event is logged as "null".
        Log.e(TAG, "dispatchKeyEvent -> ${event?.keyCode}")
        return super.dispatchKeyEvent(event)
    }

    override fun fragmentContainerViewId(): Int {
        // Supplies the view id that this activity's fragment operations use as their container.
        return R.id.mainLayout
    }

    private fun checkBluetoothEnable() {

    }
}
