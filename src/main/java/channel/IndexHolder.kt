/*
 * Process-wide position of the audio item last started by ZxAudioFragment.
 */
package channel

/**
 * Index of the audio item being played.
 */
object IndexHolder {
    var index = 0

    fun currentIndex(): Int = index
}
