/*
 * Makes a path start with a single slash: "//a" and "a" both give "/a", and "" gives "/".
 */
package util

object PathUtil {
    /** [path] with exactly one leading "/". */
    fun resolve(path: String): String = "/" + path.trimStart('/')
}
