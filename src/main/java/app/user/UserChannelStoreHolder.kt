/*
 * One shared UserChannelStore, so its synchronized methods serialise all callers.
 */
package app.user

object UserChannelStoreHolder {
    private val store = UserChannelStore()

    fun get(): UserChannelStore = store
}
