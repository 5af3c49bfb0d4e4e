package app.user

/**
 * A channel's saved choice: the resolution [name] and whether it is the favourite channel.
 */
data class UserChannel(
    val channel: String,
    var name: String,
    var isFavorite: Boolean,
)
