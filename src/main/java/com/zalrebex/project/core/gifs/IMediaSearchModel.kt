package com.zalrebex.project.core.gifs

/** The GIF search service as the presenter asks it: one GIF by id, or a page of GIFs for a text. */
interface IMediaSearchModel {
    fun searchGifsWithId(id: String, completion: (GiphyResult?) -> Unit)
    fun searchGifsWithText(text: String, offset: Int, completion: (List<GiphyResult>) -> Unit)
}
