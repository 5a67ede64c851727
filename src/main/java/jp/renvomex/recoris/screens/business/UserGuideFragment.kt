/*
 * Steps through a nine-image user guide. A row of step buttons jumps to any step, and the next
 * button advances until the last step, where it leaves through the parent activity's back stack.
 * Every display change goes through the currentIndex setter, which swaps the image, gives the
 * chosen step button the selected indicator and relabels the next button. configSubViewsOf binds
 * the views, fills buttonsList and sets currentIndex to 0 to draw the first step.
 */
package jp.renvomex.recoris.screens.business

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView

import jp.renvomex.recoris.R
import jp.renvomex.recoris.screens.base.BaseFragment

class UserGuideFragment : BaseFragment()
{
    private lateinit var userGuideImageView:ImageView

    private lateinit var backButton: ImageButton
    private lateinit var accountButton: ImageButton


    private lateinit var nextButton: Button


    // Tutorial Menu Items
    private lateinit var step1Button: Button
    private lateinit var step2Button: Button
    private lateinit var step3Button: Button
    private lateinit var step4Button: Button
    private lateinit var step5Button: Button
    private lateinit var step6Button: Button
    private lateinit var step7Button: Button
    private lateinit var step8Button: Button
    private lateinit var step9Button: Button
    /**
     * Step buttons in step order; the setter and stepAction both rely on index i meaning step i+1.
     */
    private val buttonsList = ArrayList<Button>()

    // Numbers Of Steps
    private var numberOfSteps = 9

    // Selected step; setting it updates the image, the indicators and the next button label.
    private var currentIndex = 0
        /**
         * Needs value in 0 until buttonsList.size and userGuideImageView already bound, otherwise
         * the list lookup or the lateinit access throws.
         */
        private set(value) {
            field = value
            // Step images are consecutive drawable resources
            userGuideImageView.setImageResource(R.drawable.guide_step1 + value)
            buttonsList.forEach {
                val itId = it.id
                val selectedId = buttonsList[value].id
                val resId = if ( itId == selectedId) R.drawable.ic_indicator_selected else R.drawable.ic_indicator_normal
                it.background = resources.getDrawable(resId)
            }
            // With nine steps, index 8 gets the back-to-menu label and indexes 0 to 7 get the next
            // label.
            nextButton.text = resources.getText( if (value < numberOfSteps-1) R.string.button_next else R.string.button_back_menu )
        }


    override fun contentViewId() = R.layout.fragment_user_guide

    override fun initFragmentVariables() {


    }

    override fun configSubViewsOf(view: View)
    {
        backButton = view.findViewById(R.id.backButton)
        backButton.setOnClickListener {
            getParentActivity()?.popBackStack()
        }

        accountButton = view.findViewById(R.id.accountButton)
        accountButton.setOnClickListener {
            handleAccountButtonClicked()
        }


        nextButton = view.findViewById(R.id.nextButton)
        nextButton.setOnClickListener {
            nextAction()
        }


        step1Button = view.findViewById(R.id.step1Button)
        step2Button = view.findViewById(R.id.step2Button)
        step3Button = view.findViewById(R.id.step3Button)
        step4Button = view.findViewById(R.id.step4Button)
        step5Button = view.findViewById(R.id.step5Button)
        step6Button = view.findViewById(R.id.step6Button)
        step7Button = view.findViewById(R.id.step7Button)
        step8Button = view.findViewById(R.id.step8Button)
        step9Button = view.findViewById(R.id.step9Button)

        // Order here defines step indexes; buttonsList[i] must match the i-th image. A recreated
        // view brings new buttons, so those of the old view are dropped first.
        buttonsList.clear()
        buttonsList.add(step1Button)
        buttonsList.add(step2Button)
        buttonsList.add(step3Button)
        buttonsList.add(step4Button)
        buttonsList.add(step5Button)
        buttonsList.add(step6Button)
        buttonsList.add(step7Button)
        buttonsList.add(step8Button)
        buttonsList.add(step9Button)

        buttonsList.forEach {
            it.setOnClickListener {view ->
                stepAction(view)
            }
        }

        // Bound before currentIndex is set, because the setter loads an image into this view at
        // once.
        userGuideImageView = view.findViewById(R.id.userGuideImageView)
        currentIndex = 0


    }

    private fun handleAccountButtonClicked()
    {
        getParentActivity()?.showNotificationsScreen()
    }

    /**
     * Null when the fragment is detached or hosted by another activity; each caller uses a safe
     * call.
     */
    private fun getParentActivity()=activity as? MainActivity


    private fun nextAction() {
        // From index 7 a tap moves to 8; from 8 it leaves the guide instead of going past the last
        // step.
        if (currentIndex < numberOfSteps - 1) {
            currentIndex += 1
        }
        else {
            getParentActivity()?.popBackStack()
        }
    }

    private fun stepAction(v: View) {
        // Uses the clicked button's id offset from step1Button's id, so step4Button gives 3 only
        // when the step ids follow each other in order.
        val index = v.id - R.id.step1Button
        currentIndex = index
    }
}
