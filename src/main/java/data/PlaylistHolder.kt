/*
 * Audio list taken straight from SzzdHolder; it is empty until data is loaded.
 */
package data

import app.resources.SzzdHolder
import model.PlaylistItem

object PlaylistHolder {
    /** The audio items of the programme data. */
    fun playlist(): List<PlaylistItem> = SzzdHolder.data?.audios ?: emptyList()
}
