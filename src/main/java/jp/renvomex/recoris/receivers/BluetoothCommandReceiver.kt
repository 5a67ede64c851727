package jp.renvomex.recoris.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.KeyEvent
import jp.renvomex.recoris.models.MessageMediaButtonActive
import org.greenrobot.eventbus.EventBus

/**
 * Media button receiver registered by RecorderService: a press of the headset or Bluetooth button
 * is posted on EventBus, and the recording screen treats it as a tap on its record button.
 */
class BluetoothCommandReceiver : BroadcastReceiver() {
    companion object {
        val TAG: String = BluetoothCommandReceiver::class.java.simpleName
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast that reaches this receiver is ignored.
        if (Intent.ACTION_MEDIA_BUTTON != intent.action) {
            return
        }
        // The extra may be missing, which gives null and posts nothing.
        val keyEvent = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
        Log.e(TAG, "onReceive " + keyEvent)
        // Each press sends a down and an up event, and holding the button repeats the down; only
        // the first down counts, so one press gives one event.
        if (keyEvent != null && keyEvent.action == KeyEvent.ACTION_DOWN && keyEvent.repeatCount == 0) {
            // The event carries no data, so which button was pressed is not passed on.
            EventBus.getDefault().post(MessageMediaButtonActive())
        }
    }
}
