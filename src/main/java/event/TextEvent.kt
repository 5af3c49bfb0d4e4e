package event

/**
 * Text typed on the remote-input page, posted on the EventBus for the focused field.
 */
data class TextEvent(val text: String)
