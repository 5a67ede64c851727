/*
 * Shows terms-of-service text from the app's assets in a scrollable text view. It also has a back
 * button that pops the parent activity's back stack and an account button that opens its
 * notifications screen. initFragmentVariables reads the text into content, and configSubViewsOf
 * shows whatever content holds when it runs.
 */
package jp.renvomex.recoris.screens.business

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.text.method.ScrollingMovementMethod

import jp.renvomex.recoris.R
import jp.renvomex.recoris.screens.base.BaseFragment

class TermOfServiceFragment : BaseFragment()
{
    private var content : String = ""
    private lateinit var contentTextView:TextView
    private lateinit var backButton: ImageButton
    private lateinit var accountButton: ImageButton

    override fun contentViewId()= R.layout.fragment_term_of_service


    override fun initFragmentVariables() {

        // If activity is null, the safe calls give a null stream and content falls back to an
        // empty string; use closes the stream once it has been read.
        activity?.assets?.open("terms_of_service.txt").use { inputStream ->
            content = inputStream?.bufferedReader()?.use { it.readText() } ?: ""
        }
    }

    override fun configSubViewsOf(view: View)
    {
        contentTextView = view.findViewById(R.id.contentTextView)
        // Lets the text view scroll long text by itself, without an enclosing scroll view.
        contentTextView.movementMethod = ScrollingMovementMethod()
        contentTextView.text = content

        backButton = view.findViewById(R.id.backButton)
        backButton.setOnClickListener {
            getParentActivity()?.popBackStack()
        }
        accountButton = view.findViewById(R.id.accountButton)
        accountButton.setOnClickListener {
            handleAccountButtonClicked()
        }
    }
    private fun handleAccountButtonClicked()
    {
        getParentActivity()?.showNotificationsScreen()
    }
    /**
     * Null when the fragment is detached or hosted elsewhere, so callers use safe calls and do
     * nothing then.
     */
    private fun getParentActivity()=activity as? MainActivity
}
