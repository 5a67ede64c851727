/*
 * Shows the privacy policy text bundled as an app asset in a scrollable TextView, with back
 * navigation and a button that opens the notifications screen.
 */
package jp.renvomex.recoris.screens.business

import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import jp.renvomex.recoris.R
import jp.renvomex.recoris.screens.base.BaseFragment

class PrivacyPolicyFragment : BaseFragment() {
    private lateinit var backButton: ImageButton
    private lateinit var accountButton: ImageButton
    private lateinit var contentTextView: TextView
    private var content: String = ""

    override fun initFragmentVariables() {
        // Reads the whole asset and closes the reader through use. If no activity is attached, the
        // chain gives null and content falls back to an empty string.
        content = activity?.assets?.open("privacy_policy.txt")
            ?.bufferedReader()
            .use { it?.readText() } ?: ""
    }

    override fun configSubViewsOf(view: View) {
        contentTextView = view.findViewById(R.id.contentTextView)
        // ScrollingMovementMethod lets the TextView itself scroll the long policy text.
        contentTextView.movementMethod = ScrollingMovementMethod()
        // Shows whatever content holds at the moment this runs.
        contentTextView.text = content

        backButton = view.findViewById(R.id.backButton)
        backButton.setOnClickListener {
            val activity = getParentActivity()
            activity?.popBackStack()
        }

        accountButton = view.findViewById(R.id.accountButton)
        accountButton.setOnClickListener { handleAccountButtonClicked() }
    }

    private fun handleAccountButtonClicked() {
        getParentActivity()?.showNotificationsScreen()
    }

    private fun getParentActivity(): MainActivity? {
        return activity as? MainActivity
    }

    override fun contentViewId(): Int {
        return R.layout.fragment_privacy_policy
    }
}
