package com.zalrebex.project.core.utils

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.utils.EsyLoader
import java.io.File

/** The app's caches: the loaded pictures, the cache folder and the temporary files. */
object CacheManager {

    /** Empties every cache; kept data (history, settings, profile pictures) stays. */
    fun removeAllCache() {
        EsyLoader.clearCache()
        MainApplication.mainContext.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        File(PathManager.TEMP_DIR).deleteRecursively()
    }

    /** Forgets the loaded picture kept under [key]. */
    fun removeFromCache(key: String) = EsyLoader.removeFromCache(key)
}
