package jp.renvomex.recoris.screens.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import jp.renvomex.recoris.R
import jp.renvomex.recoris.screens.dialog.adapter.RestTimeAdapter
import jp.renvomex.recoris.utilities.Constants

/**
 * Lets the user pick a rest length in minutes and hands it to the listener on confirm.
 */
class PickRestTimeDialog : DialogFragment() {

    interface PickRestTimeDialogListener {
        fun onConfirm(restTime: Int)
    }

    companion object {
        val TAG: String = PickRestTimeDialog::class.java.simpleName

        /**
         * Shows a new picker on [fragmentManager] and returns it so the caller can dismiss it later.
         */
        fun show(fragmentManager: FragmentManager?, listener: PickRestTimeDialogListener): PickRestTimeDialog {
            val dialog = PickRestTimeDialog()
            dialog.listener = listener
            fragmentManager?.beginTransaction()?.add(dialog, TAG)?.commitAllowingStateLoss()
            return dialog
        }
    }

    private var listener: PickRestTimeDialogListener? = null

    /**
     * Every 10 minutes up to the maximum rest: 10, 20, ... 60.
     */
    private val restTimes: List<Int> = (10..Constants.kMaxRestTime step 10).toList()

    /**
     * Starts at the first row, which the adapter shows as selected before any tap.
     */
    private var restTime: Int = restTimes[0]

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
        // The listener lives only in memory. A picker recreated by the system has lost it and
        // closes itself.
        if (listener == null) {
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_pick_rest_time, container, false)

        val recyclerView = view.findViewById<RecyclerView>(R.id.restTimeRecyclerView)
        // requireContext is safe here because onCreateView runs only while the fragment is
        // attached.
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = RestTimeAdapter(requireContext(), restTimes, object : RestTimeAdapter.RestTimeAdapterListener {
            override fun onSelected(restTime: Int) {
                // Only the latest tap counts; confirm sends whatever was selected last.
                this@PickRestTimeDialog.restTime = restTime
            }
        })

        view.findViewById<Button>(R.id.restTimeConfirmButton).setOnClickListener {
            dismissAllowingStateLoss()
            // restTime is still read from this fragment after dismiss, so the chosen value is
            // kept.
            listener?.onConfirm(restTime)
        }

        return view
    }
}
