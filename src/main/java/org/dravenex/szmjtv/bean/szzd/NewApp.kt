/*
 * Release info; isValid needs all three fields non-blank, so the empty defaults fail it.
 */
package org.dravenex.szmjtv.bean.szzd

/**
 * The newest app release: [pageID] is the apk's path under the download path.
 */
data class NewApp(
    val version: String = "",
    val appname: String = "",
    val pageID: String = "",
) {
    fun isValid(): Boolean = version.isNotBlank() && appname.isNotBlank() && pageID.isNotBlank()
}
