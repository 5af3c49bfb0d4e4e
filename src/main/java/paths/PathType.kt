/*
 * The kind of a channel path, used as ChannelPath's default type and as the first part of its
 * label.
 */
package paths

enum class PathType {
    CF,
}
