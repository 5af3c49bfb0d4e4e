/*
 * Joins a host and a path: "h/" and "/x" give "h/x", and "" and "x" give "/x".
 */
package util

object UrlBuilder {
    /** [host] + "/" + [path], with exactly one slash between them. */
    fun build(host: String, path: String): String =
        host.trimEnd('/') + "/" + path.trimStart('/')
}
