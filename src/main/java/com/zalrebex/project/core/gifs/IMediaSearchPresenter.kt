/*
 * Declares what the GIF panel can ask for: one GIF by id, a page of GIFs for a text starting at an
 * offset, and cancelling searches.
 */
package com.zalrebex.project.core.gifs

/** The GIF panel's searches. */
interface IMediaSearchPresenter {
    fun getSearchedResponceDataWithId(id: String, completion: (GiphyResult?) -> Unit)
    fun getSearchedResponceWithThumbs(text: String, offset: Int, completion: (List<GiphyResult>) -> Unit)
    fun getSearchGifsWithText(text: String, offset: Int, completion: (List<GiphyResult>) -> Unit)
    fun cancelSearchWithId(canceldImageId: String)
    fun cancelRequest()
}
