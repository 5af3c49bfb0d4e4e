/*
 * Keeps UserChannel entries as one JSON string in the shared preferences file. Every call reloads
 * and rewrites the whole list, and the synchronized members keep each read-modify-write whole for
 * callers of the same instance.
 */
package app.user

import app.utils.PrefsUtils
import com.google.gson.Gson

/**
 * The user's channel choices, kept as a JSON array in SharedPreferences.
 */
class UserChannelStore {
    private val gson = Gson()

    val all: List<UserChannel>
        @Synchronized get() = load()

    @Synchronized
    fun add(c: UserChannel) {
        // Appended without a duplicate check; copy() stores a snapshot because UserChannel's
        // fields are mutable.
        save(load() + c.copy())
    }

    /** Replaces the saved entry of the same channel. */
    @Synchronized
    fun update(c: UserChannel) {
        // An absent channel is not added, and every entry with that channel is replaced.
        save(load().map { if (it.channel == c.channel) c.copy() else it })
    }

    private fun load(): List<UserChannel> {
        val json = PrefsUtils.prefs().getString(KEY, null) ?: return emptyList()
        return try {
            gson.fromJson(json, Array<UserChannel>::class.java)?.toList() ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun save(list: List<UserChannel>) {
        PrefsUtils.prefs().edit().putString(KEY, gson.toJson(list)).apply()
    }

    companion object {
        private const val KEY = "user_channels"
    }
}
