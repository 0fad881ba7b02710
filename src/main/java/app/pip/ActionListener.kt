/*
 * Callback that ActionReceiver passes each received broadcast's action string to.
 */
package app.pip

interface ActionListener {
    fun onAction(action: String)
}
