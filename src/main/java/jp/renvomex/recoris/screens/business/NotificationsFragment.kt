/*
 * Lists the notifications stored as JSON in preferences whose pausing time has already passed,
 * newest first, in a RecyclerView, and shows a no-data message when none qualify.
 * fetchNotifications rebuilds the list and the adapter, and it runs on each start and again
 * whenever a NotificationEvent is posted. The fragment stays registered on the default EventBus
 * only between onStart and onStop, so events posted while it is stopped are not received.
 */
package jp.renvomex.recoris.screens.business

import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import jp.renvomex.recoris.R
import jp.renvomex.recoris.managers.NotificationManager
import jp.renvomex.recoris.managers.PreferencesManager
import jp.renvomex.recoris.models.Notification
import jp.renvomex.recoris.models.NotificationAdapter
import jp.renvomex.recoris.models.NotificationEvent
import jp.renvomex.recoris.models.Notifications
import jp.renvomex.recoris.screens.base.BaseFragment

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NotificationsFragment : BaseFragment() {
    companion object {
        private val ktag = NotificationsFragment::class.java.simpleName
    }
    private lateinit var backButton: ImageButton
    private lateinit var recyclerView: RecyclerView
    // CUSTOM LIST PROPERTIES
    private var notifications: ArrayList<Notification> = arrayListOf()

    /**
     * Sort key for the list, where a larger pausing time sorts earlier.
     */
    private fun selector(notification: Notification): Long = notification.pausingTime

    // FRAGMENT EVENTS
    override fun initFragmentVariables() {
    }

    override fun configSubViewsOf(view: View) {
        recyclerView = view.findViewById<RecyclerView>(R.id.recycle_view_recording_info)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        backButton = view.findViewById(R.id.backButton)
        backButton.setOnClickListener {
            val activity = getParentActivity()
            activity?.popBackStack()
        }
    }

    private fun getParentActivity(): MainActivity? {
        return activity as? MainActivity
    }

    override fun contentViewId(): Int {
        return R.layout.fragment_notifications
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        fetchNotifications()
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    private fun fetchNotifications() {
        // The raw string is read fresh on every call, so a NotificationEvent refresh picks up
        // whatever is currently saved under NOTIFICATION_LIST.
        val stringAsJson = PreferencesManager.getInstance().getString(NotificationManager.NOTIFICATION_LIST)
        val notifyObj = Notifications.parse(stringAsJson)
        Log.d(ktag, notifyObj.size().toString())

        if (notifyObj.size() > 0) {
            val current = System.currentTimeMillis()
            // Only notifications whose pausing time has already passed
            val list = notifyObj.get().filter { it.pausingTime <= current }.toList()

            // A single match is wrapped directly with arrayListOf, so the ArrayList casts below
            // only handle two or more items. For example, pausing times 100, 300 and 200, all in
            // the past, end up ordered 300, 200, 100.
            if (list.size == 1) {
                notifications = arrayListOf(list[0])
            } else if (list.size > 1) {
                notifications = list as ArrayList<Notification>
                notifications = notifications.sortedByDescending { selector(it) }.toList() as ArrayList<Notification>
            }
        }

        // A new adapter is attached on every fetch rather than updating the old one.
        val adapter = NotificationAdapter(requireContext(), notifications)
        recyclerView.adapter = adapter

        requireView().findViewById<TextView>(R.id.noDataTextView).visibility =
            if (notifications.isEmpty()) View.VISIBLE else View.INVISIBLE
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, where the RecyclerView update has to
     * happen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceivedNotification(event: NotificationEvent) {
        Log.e(RecordingFragment.TAG, "onReceivedNotification")
        fetchNotifications()
    }
}
