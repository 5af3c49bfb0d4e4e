/*
 * The scheme of a channel path; ChannelPath.uri writes its name in lower case, e.g. "https".
 */
package paths

enum class PathScheme {
    HTTP,
    HTTPS,
}
