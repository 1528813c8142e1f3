/*
 * Each search makes two hops: the service call runs on MainApplication.requestServiceExecutor,
 * then mainThread carries the result to the completion. Nothing is cached or cancelled here.
 */
package com.zalrebex.project.core.gifs

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.utils.mainThread

/** Asks the GIF search service in the background; the answers come on the main thread. */
class MediaSearchModel : IMediaSearchModel {

    override fun searchGifsWithId(id: String, completion: (GiphyResult?) -> Unit) {
        MainApplication.requestServiceExecutor.execute {
            val result = GifSearchService.getById(id)
            mainThread { completion(result) }
        }
    }

    override fun searchGifsWithText(text: String, offset: Int, completion: (List<GiphyResult>) -> Unit) {
        MainApplication.requestServiceExecutor.execute {
            // Asks for PAGE_SIZE (25) GIFs starting at offset, and passes the list to completion
            // as the service returns it.
            val result = GifSearchService.search(text, offset, PAGE_SIZE)
            mainThread { completion(result) }
        }
    }

    companion object {
        const val PAGE_SIZE = 25
    }
}
