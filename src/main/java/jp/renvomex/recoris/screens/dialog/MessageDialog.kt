package jp.renvomex.recoris.screens.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import jp.renvomex.recoris.R

/**
 * Confirmation, error and rest reminder dialog: an icon, an optional title, the message, an
 * optional cancel button and a confirm button. Either button closes the dialog before its
 * listener method runs.
 */
class MessageDialog : DialogFragment() {

    interface MessageDialogListener {
        fun onYesClicked()
        fun onNoClicked()
    }

    companion object {
        val TAG: String = MessageDialog::class.java.simpleName

        /**
         * Shows a new dialog on [fragmentManager] and returns it so the caller can dismiss it later.
         * [iconResId] is the icon type, 0..3 for rest begin, notify, end and over. The cancel button
         * appears only when [cancelTextResId] is given. The confirm button is always shown;
         * [showConfirmButton] is kept for the callers and does not change that.
         */
        fun show(
            fragmentManager: FragmentManager?,
            showConfirmButton: Boolean,
            iconResId: Int,
            title: String?,
            content: String,
            cancelTextResId: String?,
            confirmTextResId: String,
            messageDialogListener: MessageDialogListener
        ): MessageDialog {
            // Each call builds a new dialog; showing twice puts two dialogs on screen under the
            // same tag.
            val dialog = MessageDialog()
            dialog.iconType = iconResId
            dialog.title = title
            dialog.content = content
            dialog.cancelText = cancelTextResId
            dialog.confirmText = confirmTextResId
            dialog.messageDialogListener = messageDialogListener
            // Allowing state loss lets broadcasts and delayed posts open a dialog even after the
            // activity has saved its state.
            fragmentManager?.beginTransaction()?.add(dialog, TAG)?.commitAllowingStateLoss()
            return dialog
        }
    }

    private var iconType: Int = 0
    private var title: String? = null
    /**
     * content is set by show; it is null only in a dialog the system recreated.
     */
    private var content: String? = null
    private var cancelText: String? = null
    private var confirmText: String? = null
    private var messageDialogListener: MessageDialogListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_TITLE drops the system title bar; the title is the layout's own TextView.
        setStyle(STYLE_NO_TITLE, 0)
        // Texts and listener live only in memory. A dialog recreated by the system has lost them
        // and closes itself.
        if (messageDialogListener == null) {
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_message, container, false)

        // Any other value, 0 included, shows the rest begin icon.
        val iconId = when (iconType) {
            1 -> R.drawable.ic_dialog_rest_notify
            2 -> R.drawable.ic_dialog_rest_end
            3 -> R.drawable.ic_dialog_rest_over
            else -> R.drawable.ic_dialog_rest_begin
        }
        view.findViewById<ImageView>(R.id.dialogIconImageView).setImageResource(iconId)

        val titleTextView = view.findViewById<TextView>(R.id.dialogTitleTextView)
        titleTextView.text = title
        // Only null hides the title; an empty string leaves a blank line.
        titleTextView.visibility = if (title == null) View.GONE else View.VISIBLE

        view.findViewById<TextView>(R.id.dialogContentTextView).text = content

        val cancelButton = view.findViewById<Button>(R.id.dialogCancelButton)
        cancelButton.text = cancelText
        // Only null hides the cancel button; an empty string shows it with no text.
        cancelButton.visibility = if (cancelText == null) View.GONE else View.VISIBLE
        cancelButton.setOnClickListener {
            dismissAllowingStateLoss()
            // The safe call covers a recreated dialog whose listener is gone.
            messageDialogListener?.onNoClicked()
        }

        val confirmButton = view.findViewById<Button>(R.id.dialogConfirmButton)
        confirmButton.text = confirmText
        confirmButton.setOnClickListener {
            dismissAllowingStateLoss()
            messageDialogListener?.onYesClicked()
        }

        return view
    }
}
