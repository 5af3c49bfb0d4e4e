/*
 * Hands out one reachable channel path per usage. Each usage has its own list of the seed paths
 * and its own cursor into that list. fetchFinalPath probes from the cursor, leaves the cursor on
 * the path that answered and marks the usage as handed out; refresh and switchSource then advance
 * cursors, so the next fetch starts one path further on. getInstance builds the single instance
 * lazily, and release drops it so that the next getInstance reads the seeds again.
 */
package paths

import org.dravenex.szmjtv.MyApp
import org.t401.szmjtv.R
import util.NetworkUtil
import utils.CodecUtils

/**
 * Keeps the channel paths per usage, seeded from R.array.path_seeds (every seed serves every
 * usage). Worker threads call it, so the state is guarded by this object's lock; the network
 * checks run outside the lock.
 */
class PathManager private constructor() {

    /**
     * For each usage, the candidate paths in seed order; every usage starts with its own copy of
     * the same seed list.
     */
    private val paths = mutableMapOf<PathUsage, MutableList<ChannelPath>>()
    /**
     * The index in the usage's list where the next fetch starts probing.
     */
    private val cursors = mutableMapOf<PathUsage, Int>()
    /**
     * Usages that returned a path since the last refresh; refresh advances only these.
     */
    private val handedOut = mutableSetOf<PathUsage>()
    private val stack = ArrayList<ChannelPath>()

    init {
        // Seeds that decode to blank are dropped before indexing, so a path's priority is its
        // position among the seeds that were kept.
        val seeds = MyApp.appContext.resources.getStringArray(R.array.path_seeds)
            .map { CodecUtils.decodeSeed(it) }
            .filter { it.isNotBlank() }
            .mapIndexed { index, seed -> ChannelPath.of(seed, index) }
        PathUsage.values().forEach { usage ->
            paths[usage] = seeds.toMutableList()
            cursors[usage] = 0
        }
    }

    /**
     * Blocking. Checks the usage's paths from its cursor, wrapping once around the list; the first
     * whose "$seedStr/check" answers 2xx is returned and the cursor stays on it. null when none
     * answers.
     */
    fun fetchFinalPath(usage: PathUsage, first: Boolean = false): ChannelPath? {
        // Copies the list and cursor under the lock, so the slow checks below run without holding
        // it and don't block other threads.
        val (list, start) = synchronized(this) {
            if (first) cursors[usage] = 0
            pathsOf(usage).toList() to (cursors[usage] ?: 0)
        }
        if (list.isEmpty()) return null
        for (i in list.indices) {
            // Wraps around the list: with 3 paths and cursor 2, the order is 2, 0, 1.
            val index = (start + i) % list.size
            val path = list[index]
            // Each check can wait up to CHECK_TIMEOUT to connect and again to read, so a fetch
            // over n dead paths can block for roughly 10 s times n.
            if (NetworkUtil.checkUrl("${path.seedStr}/check", 1, CHECK_TIMEOUT, true)) {
                synchronized(this) {
                    cursors[usage] = index
                    handedOut.add(usage)
                }
                return path
            }
        }
        return null
    }

    /**
     * FOR_BROWSER moves on to its next path.
     */
    @Synchronized
    fun switchSource() {
        moveOn(PathUsage.FOR_BROWSER)
    }

    /**
     * Every usage whose path was already handed out moves on to its next path.
     */
    @Synchronized
    fun refresh() {
        // Each handed-out usage moves one step, e.g. cursor 2 of 3 wraps to 0. The set is then
        // emptied, so a second refresh with no fetch in between changes nothing.
        handedOut.toList().forEach { moveOn(it) }
        handedOut.clear()
    }

    private fun moveOn(usage: PathUsage) {
        val size = pathsOf(usage).size
        if (size == 0) return
        cursors[usage] = ((cursors[usage] ?: 0) + 1) % size
    }

    private fun pathsOf(usage: PathUsage): MutableList<ChannelPath> =
        paths.getOrPut(usage) { mutableListOf() }

    @Synchronized
    fun getPathList(): List<ChannelPath> = paths.values.flatten().distinct()

    @Synchronized
    fun addPath(path: ChannelPath, usage: PathUsage) {
        val list = pathsOf(usage)
        // Duplicates are judged by data class equality over all fields, so the same host with a
        // different priority counts as a new path.
        if (!list.contains(path)) list.add(path)
    }

    @Synchronized
    fun resetStack() {
        stack.clear()
    }

    @Synchronized
    fun push(path: ChannelPath) {
        stack.add(path)
    }

    fun release() {
        // Drops the singleton under the same lock that getInstance uses, so a later getInstance
        // builds a fresh manager; the identity check keeps an older instance from clearing a newer
        // one.
        synchronized(PathManager::class.java) {
            if (instance === this) instance = null
        }
        synchronized(this) {
            paths.clear()
            cursors.clear()
            handedOut.clear()
            stack.clear()
        }
    }

    companion object {
        private const val CHECK_TIMEOUT = 5000

        @Volatile
        private var instance: PathManager? = null

        /**
         * Double-checked: once the instance exists, the volatile read skips the lock, and the
         * second read inside the lock stops two threads from each building one.
         */
        fun getInstance(): PathManager =
            instance ?: synchronized(PathManager::class.java) {
                instance ?: PathManager().also { instance = it }
            }
    }
}
