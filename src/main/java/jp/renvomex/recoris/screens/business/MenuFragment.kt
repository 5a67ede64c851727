/*
 * Builds the menu screen, where each button hands navigation to the hosting MainActivity and the
 * My Page button picks the account or login screen by session state. Three flag buttons change the
 * app language through a confirmation dialog, and confirming stores the new locale and ends the
 * process. The flag for the language already stored is disabled during view setup. The version and
 * storage usage text are refreshed on every start from BuildConfig and FileManager.
 */
package jp.renvomex.recoris.screens.business

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import jp.renvomex.recoris.BuildConfig
import jp.renvomex.recoris.R
import jp.renvomex.recoris.managers.FileManager
import jp.renvomex.recoris.managers.SessionManager
import jp.renvomex.recoris.screens.base.BaseFragment
import jp.renvomex.recoris.screens.dialog.MessageDialog
import jp.renvomex.recoris.utilities.LocaleUtils

import kotlin.system.exitProcess

class MenuFragment : BaseFragment() {
    private lateinit var backButton: ImageButton
    private lateinit var myPageButton: Button
    private lateinit var userGuideButton: Button
    private lateinit var privacyPolicyButton: Button
    private lateinit var termOfServiceButton: Button
    private lateinit var enTranslateButton: ImageButton
    private lateinit var jaTranslateButton: ImageButton
    private lateinit var koTranslateButton: ImageButton
    private lateinit var accountButton: ImageButton

    override fun initFragmentVariables() {
    }

    override fun configSubViewsOf(view: View) {
        backButton = view.findViewById(R.id.backButton)
        // Clicks go through getParentActivity, so if the fragment is detached or hosted by another
        // activity the cast yields null and nothing happens.
        backButton.setOnClickListener {
            val activity = getParentActivity()
            activity?.popBackStack()
        }

        myPageButton = view.findViewById(R.id.myPageButton)
        myPageButton.setOnClickListener {
            val sessionManager = SessionManager.getInstance()
            // Logged-in users go to the account screen, and everyone else is sent to login first.
            if (sessionManager.isLoggedIn()) {
                val activity = getParentActivity()
                activity?.showAccountScreen()
            } else {
                val activity = getParentActivity()
                activity?.showLoginScreen()
            }
        }

        userGuideButton = view.findViewById(R.id.userGuideButton)
        userGuideButton.setOnClickListener {
            val activity = getParentActivity()
            activity?.showUserGuideScreen()
        }

        privacyPolicyButton = view.findViewById(R.id.privacyPolicyButton)
        privacyPolicyButton.setOnClickListener {
            val activity = getParentActivity()
            activity?.showPrivacyPolicyScreen()
        }

        termOfServiceButton = view.findViewById(R.id.termOfServiceButton)
        termOfServiceButton.setOnClickListener {
            val activity = getParentActivity()
            activity?.showTermsOfService()
        }

        enTranslateButton = view.findViewById(R.id.en_button)
        // Each flag passes the stored preference key plus a language name that is only used to
        // fill the confirmation message.
        enTranslateButton.setOnClickListener { confirmToChangeLanguageTo(LocaleUtils.LANGUAGE_KEY_ENGLISH, LocaleUtils.LANGUAGE_ENGLISH) }

        jaTranslateButton = view.findViewById(R.id.ja_button)
        jaTranslateButton.setOnClickListener { confirmToChangeLanguageTo(LocaleUtils.LANGUAGE_KEY_JAPAN, LocaleUtils.LANGUAGE_JAPANESE) }

        koTranslateButton = view.findViewById(R.id.ko_button)
        koTranslateButton.setOnClickListener { confirmToChangeLanguageTo(LocaleUtils.LANGUAGE_KEY_KOREAN, LocaleUtils.LANGUAGE_KOREAN) }

        // Must run after all three flag buttons are bound, since it may disable any of them.
        disableTranslateButton()

        accountButton = view.findViewById(R.id.accountButton)
        accountButton.setOnClickListener { handleAccountButtonClicked() }
    }

    private fun handleAccountButtonClicked() {
        // Opens the notifications screen, the same target the account button in
        // PrivacyPolicyFragment uses.
        getParentActivity()?.showNotificationsScreen()
    }

    private fun getParentActivity(): MainActivity? {
        return activity as? MainActivity
    }

    override fun contentViewId(): Int {
        return R.layout.fragment_menu
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, not just the first, so the file count and usage refresh when the
        // user returns to this screen.
        displayAppInfo()
    }

    private fun displayAppInfo() {
        // requireView does not throw here because onStart runs after the view has been created.
        requireView().findViewById<TextView>(R.id.versionTextView).text =
            getString(R.string.hint_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)

        requireView().findViewById<TextView>(R.id.usageTextView).text =
            getString(R.string.hint_usage,
                FileManager.getInstance().numberOfFiles,
                FileManager.getInstance().getTotalInMB())
    }

    private fun disableTranslateButton() {
        // Only the button for the current preference is disabled and tinted with mainTint, so the
        // user cannot confirm a switch to the language already in use; a preference matching none
        // of the three keys leaves every button enabled.
        if (LocaleUtils.getLanguagePref(requireContext()) == LocaleUtils.LANGUAGE_KEY_ENGLISH) {
            enTranslateButton.isEnabled = false
            enTranslateButton.setBackgroundResource(R.color.mainTint)
        } else if (LocaleUtils.getLanguagePref(requireContext()) == LocaleUtils.LANGUAGE_KEY_JAPAN) {
            jaTranslateButton.isEnabled = false
            jaTranslateButton.setBackgroundResource(R.color.mainTint)
        } else if (LocaleUtils.getLanguagePref(requireContext()) == LocaleUtils.LANGUAGE_KEY_KOREAN) {
            koTranslateButton.isEnabled = false
            koTranslateButton.setBackgroundResource(R.color.mainTint)
        }
    }

    private fun confirmToChangeLanguageTo(lang: String, langType: String) {
        MessageDialog.show(fragmentManager, false, 0,
            getString(R.string.title_notification),
            getString(R.string.message_confirm_translate, langType),
            getString(R.string.button_no), getString(R.string.button_yes),
            object : MessageDialog.MessageDialogListener {
                override fun onYesClicked() {
                    // The locale is saved first and then the process exits with status 0, so the
                    // new language applies only when the app is launched again.
                    LocaleUtils.setNewLocale(requireContext(), lang)
                    exitProcess(0)
                }

                // Declining leaves the language unchanged.
                override fun onNoClicked() {
                }
            })
    }
}
