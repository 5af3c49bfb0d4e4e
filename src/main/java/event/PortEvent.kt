package event

/**
 * A key sent from the remote-input page (KeyEvent key code, or 65536 for "clear"), with its
 * KeyEvent action.
 */
data class PortEvent(val keyCode: Int, val action: Int)
