package jp.renvomex.recoris.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.util.Log
import jp.renvomex.recoris.managers.RequestManager

/**
 * Registered by MainActivity for connectivity changes; once the network is connected again the
 * queued requests are sent.
 */
class NetworkChangeReceiver : BroadcastReceiver() {
    companion object {
        val TAG: String = NetworkChangeReceiver::class.java.simpleName
    }

    override fun onReceive(context: Context, intent: Intent) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no network at all, and that counts as not
        // connected.
        val isConnected = connectivityManager.activeNetworkInfo?.isConnected == true
        Log.e(TAG, "isConnected = " + isConnected)
        // A lost connection triggers nothing here.
        if (isConnected) {
            // Does nothing when the queue is already being sent.
            RequestManager.getInstance().startListening()
        }
    }
}
