/*
 * Forwards GIF searches to a model and passes each model callback result unchanged to the caller's
 * completion. The two text-search methods make the identical model call with the same text and
 * offset. All work runs through the nullable model field.
 */
package com.zalrebex.project.core.gifs

class MediaSearchPresenter : IMediaSearchPresenter {

    /**
     * If this is set to null, every search call is skipped and its completion is never invoked.
     */
    var model: IMediaSearchModel? = MediaSearchModel()

    override fun getSearchedResponceDataWithId(id: String, completion: (GiphyResult?) -> Unit) {
        model?.searchGifsWithId(id) { result ->
            completion(result)
        }
    }

    override fun getSearchedResponceWithThumbs(
        text: String,
        offset: Int,
        completion: (List<GiphyResult>) -> Unit,
    ) {
        model?.searchGifsWithText(text, offset) { result ->
            completion(result)
        }
    }

    /**
     * Same model call as getSearchedResponceWithThumbs, so both return identical results for the
     * same text and offset.
     */
    override fun getSearchGifsWithText(
        text: String,
        offset: Int,
        completion: (List<GiphyResult>) -> Unit,
    ) {
        model?.searchGifsWithText(text, offset) { result ->
            completion(result)
        }
    }

    override fun cancelSearchWithId(canceldImageId: String) {
        TODO("not implemented")
    }

    override fun cancelRequest() {
        TODO("not implemented")
    }
}
