/*
 * Forwards the action of every broadcast it receives to the given listener; broadcasts without an
 * action are dropped silently.
 */
package app.pip

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ActionReceiver(private val listener: ActionListener) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        intent.action?.let { listener.onAction(it) }
    }
}
