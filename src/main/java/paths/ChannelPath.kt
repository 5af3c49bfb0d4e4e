/*
 * A channel path built from a seed URL. The of factory splits the seed into scheme, host and port
 * and keeps the trimmed seed text. name, label and uri are recomputed from those fields on every
 * read.
 */
package paths

import java.net.URI

/**
 * One channel path. [seedStr] is the seed URL the path was made from (no trailing '/'), so
 * "$seedStr/check" and "$seedStr/szzd.json" are its endpoints.
 */
data class ChannelPath(
    val host: String,
    val type: PathType = PathType.CF,
    val port: Int = 0,
    val seedStr: String,
    val scheme: PathScheme = PathScheme.HTTPS,
    val timestamp: Long = 0L,
    val priority: Int = 0,
) {
    val name: String
        get() = host

    /**
     * The type name and the priority, e.g. CF with priority 2 gives "CF-2".
     */
    val label: String
        get() = "${type.name}-$priority"

    /**
     * Base URL "scheme://host:port", the port left out when it is 0.
     */
    val uri: String
        get() = "${scheme.name.lowercase()}://$host" + (if (port > 0) ":$port" else "")

    companion object {
        /**
         * Parses a seed URL such as "http://127.0.0.1:18765/r3"; a seed without a scheme is taken
         * as https.
         */
        fun of(seed: String, priority: Int = 0): ChannelPath {
            val text = seed.trim().trimEnd('/')
            val parsed = try {
                URI(if (text.contains("://")) text else "https://$text")
            } catch (e: Exception) {
                // An unparsable seed still yields a path, with host "", port 0 and HTTPS.
                null
            }
            val scheme = if (parsed?.scheme.equals("http", ignoreCase = true)) PathScheme.HTTP
                         else PathScheme.HTTPS
            return ChannelPath(
                host = parsed?.host ?: "",
                port = if ((parsed?.port ?: -1) > 0) parsed!!.port else 0,
                seedStr = text,
                scheme = scheme,
                priority = priority,
            )
        }
    }
}
