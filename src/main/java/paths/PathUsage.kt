/*
 * Each value gets its own path list and cursor when PathManager is built.
 */
package paths

/**
 * What a path is fetched for; each usage keeps its own cursor in [PathManager].
 */
enum class PathUsage {
    FOR_BROWSER,
    FOR_MEDIA,
    FOR_QRCODE,
}
