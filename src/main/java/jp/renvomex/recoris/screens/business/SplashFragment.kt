/*
 * Shows the splash layout and keeps a reference to its debug parameters text view, though nothing
 * in this class writes to that view.
 */
package jp.renvomex.recoris.screens.business

import android.view.View
import android.widget.TextView

import jp.renvomex.recoris.R
import jp.renvomex.recoris.screens.base.BaseFragment

class SplashFragment : BaseFragment()
{
    private lateinit var debugParamsTextView:TextView

    override fun contentViewId() = R.layout.fragment_splash

    override fun initFragmentVariables() {


    }

    override fun configSubViewsOf(view: View)
    {
        debugParamsTextView = view.findViewById(R.id.debugParamsTextView)
    }
}
