package com.zalrebex.project.core.gifs

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.mainThread
import java.io.File

/** Fetches GIF files from the GIF search service. */
object GiphyUtils {

    /** Fetches the GIF at [url] into ANIMATIONS_DIR/<id>.gif; [completion] gets its path, or null, on the main thread. */
    fun getGifFile(id: String, url: String, completion: (String?) -> Unit) {
        MainApplication.requestServiceExecutor.execute {
            val bytes = GifSearchService.download(url)
            val path = if (bytes == null) null else try {
                val file = File(PathManager.ANIMATIONS_DIR, "$id.gif")
                file.parentFile?.mkdirs()
                file.writeBytes(bytes)
                file.path
            } catch (e: Exception) {
                null
            }
            mainThread { completion(path) }
        }
    }
}
