package util

object UrlHelper {
    /**
     * The stream [remoteUrl] through [path]: path + "/" + remoteUrl; null when either is blank.
     */
    fun buildUrl(path: String, remoteUrl: String): String? {
        if (path.isBlank() || remoteUrl.isBlank()) return null
        return UrlBuilder.build(host = path, path = remoteUrl)
    }
}
