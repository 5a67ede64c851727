/*
 * Binds the reminders in the list it was given to RecyclerView rows. onCreateViewHolder inflates
 * item_notification, and the holder looks up its three TextViews. onBindViewHolder fills them from
 * the Notification at that position. getItemCount reads the list size on each call, so rows follow
 * the caller's list.
 */
package jp.renvomex.recoris.models

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.Date

import jp.renvomex.recoris.R
import jp.renvomex.recoris.utilities.Constants

/**
 * Lists notifications that have already fired: title, body and the time they fired.
 */
class NotificationAdapter(private val context: Context, private val notifications: ArrayList<Notification>) :
    RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed only so
        // the row's layout parameters are applied.
        val view = LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false)
        return NotificationViewHolder(view)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        val notification = notifications[position]
        holder.titleTextView.text = notification.title
        holder.bodyTextView.text = notification.body
        // pausingTime holds epoch milliseconds, so it is wrapped in a Date for the shared
        // Constants formatter; the row shows when the reminder fired.
        holder.timeTextView.text = Constants.dateFormatHhMm.format(Date(notification.pausingTime))
    }

    override fun getItemCount(): Int {
        return notifications.size
    }

    /**
     * The views are found once, when the holder is made, so binding a recycled row only sets its
     * texts.
     */
    class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        val bodyTextView: TextView = itemView.findViewById(R.id.bodyTextView)
        val timeTextView: TextView = itemView.findViewById(R.id.timeTextView)
    }
}
