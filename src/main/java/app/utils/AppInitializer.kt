/*
 * Startup hook that forces PathManager to be created before other code needs it.
 */
package app.utils

import paths.PathManager

/**
 * 启动时的初始化（MyApp.appContext 已经可用）
 */
object AppInitializer {
    fun initialize() {
        // PathManager loads its seeds from the resources when it is created.
        PathManager.getInstance()
    }
}
