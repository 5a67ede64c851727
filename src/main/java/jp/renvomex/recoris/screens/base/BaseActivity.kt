/*
 * Gives fragment-hosting screens shared fragment navigation, a blocking progress dialog and a
 * locale-wrapped context; subclasses name the container through fragmentContainerViewId.
 * mCurrentFragment tracks the fragment on top. add and replace set it before their transactions
 * commit, the back-stack listener resets it from the container after each change, and the remove
 * methods reset it from the fragment list after committing synchronously. The progress dialog is
 * built in onCreate and is shown or hidden only through posts to mHandler; onDestroy clears those
 * posts and dismisses the dialog.
 */
package jp.renvomex.recoris.screens.base

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import jp.renvomex.recoris.R
import jp.renvomex.recoris.utilities.LocaleUtils

abstract class BaseActivity : FragmentActivity() {

    /**
     * Created with the activity on the main thread, so showLoading and hideLoading run their work
     * there in the order it was posted.
     */
    protected var mHandler: Handler = Handler()
    private var progressDialog: ProgressDialog? = null
    var mCurrentFragment: BaseFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configWindow()
        initSubViews()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleUtils.setLocale(base))
    }

    private fun configWindow() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)
        supportFragmentManager.addOnBackStackChangedListener {
            // Null when the container holds no fragment or holds one that is not a BaseFragment.
            mCurrentFragment = supportFragmentManager.findFragmentById(fragmentContainerViewId()) as? BaseFragment
        }
    }

    /**
     * The tag is both the fragment tag and the back-stack entry name; add keeps any fragment
     * already in the container underneath.
     */
    fun addFragment(fragment: BaseFragment, tag: String = "") {
        mCurrentFragment = fragment
        supportFragmentManager.beginTransaction()
                .add(fragmentContainerViewId(),
                        fragment,
                        tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss()
    }

    /**
     * The four animations are, in order, enter, exit, pop-enter and pop-exit, so popping plays the
     * reverse slide.
     */
    fun replaceFragment(fragment: BaseFragment, tag: String = "") {
        mCurrentFragment = fragment
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                        R.anim.from_right_in,
                        R.anim.from_left_out,
                        R.anim.from_left_in,
                        R.anim.from_right_out
                )
                .replace(
                        fragmentContainerViewId(),
                        fragment,
                        tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss()
    }

    fun removeFragment(fragment: BaseFragment) {
        // This removal is not recorded on the back stack.
        supportFragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss()
        // The remove is committed at once, so the fragment list no longer holds the removed
        // fragment; with none left there is no current fragment.
        mCurrentFragment = supportFragmentManager.fragments.lastOrNull() as? BaseFragment
    }

    fun clearBackStackFragment() {
        val count = supportFragmentManager.backStackEntryCount
        // Each popBackStack call only queues one asynchronous pop; with 3 entries, three pops are
        // queued and run after this returns.
        for (i in 0 until count) {
            supportFragmentManager.popBackStack()
        }
    }

    fun removeCurrentFragment() {
        if (mCurrentFragment != null) {
            supportFragmentManager.beginTransaction().remove(mCurrentFragment!!).commitNowAllowingStateLoss()
            mCurrentFragment = supportFragmentManager.fragments.lastOrNull() as? BaseFragment
        }
    }

    fun removeCurrentFragmentInBackStack() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStackImmediate()
        }
        // Updated even when nothing was popped; the pop has already run, so this is the fragment
        // now on top, or none when the last one was popped.
        mCurrentFragment = supportFragmentManager.fragments.lastOrNull() as? BaseFragment
    }

    fun stackCount(): Int {
        return supportFragmentManager.backStackEntryCount
    }

    fun popBackStack() {
        supportFragmentManager.popBackStack()
    }

    private fun initSubViews() {
        progressDialog = ProgressDialog(this, R.style.ProgressDialog)
        progressDialog!!.setMessage(resources.getString(R.string.hint_requesting))
        progressDialog!!.setCancelable(false)
        progressDialog!!.isIndeterminate = true
    }

    override fun onDestroy() {
        // Drops posted shows and closes a shown dialog, so its window doesn't outlive the activity.
        mHandler.removeCallbacksAndMessages(null)
        progressDialog?.dismiss()
        super.onDestroy()
    }

    abstract fun fragmentContainerViewId(): Int

    fun showLoading() {
        mHandler.post {
            // Checked when the post runs, so repeated calls don't show an already visible dialog
            // twice.
            if (progressDialog != null && !progressDialog!!.isShowing) {
                progressDialog!!.show()
            }
        }
    }

    fun hideLoading() {
        mHandler.post {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
    }
}
