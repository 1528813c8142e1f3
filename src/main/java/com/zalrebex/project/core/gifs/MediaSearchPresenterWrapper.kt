/*
 * Resolves a GIF id to a local file path and reports it, with the caller's obj, to a delegate. If
 * the file is already in the animations directory, that path is reported at once. Otherwise the
 * presenter looks the id up and the GIF is downloaded first. The delegate is held weakly, so
 * results are dropped once it has been collected.
 */
package com.zalrebex.project.core.gifs

import com.zalrebex.project.core.services.impl.PathManager

import java.io.File
import java.lang.ref.WeakReference

class MediaSearchPresenterWrapper : IMediaSearchPresenterWrapper{

    val mediaSearchPresenter = MediaSearchPresenter()
    /**
     * Stays null until setListener is called, so earlier lookups complete without reporting
     * anything.
     */
    var delegate: WeakReference<IMediaSearchPresenterWrapperDelegate>? = null
    override fun getGifsById(id: String, obj: Any?) {

        // For id "abc" this gives the absolute animations directory followed by "/abc.gif".
        val url = File(PathManager.ANIMATIONS_DIR).absolutePath + "/" + id + ".gif"
        val file = File(url)
        if (file.exists()) {
            delegate?.get()?.onCompleted(url, obj)
        } else {
            mediaSearchPresenter.getSearchedResponceDataWithId(id) { result ->
                if (result ==null) {
                    // A failed lookup still reports back, with a null path, so the caller can pair
                    // it with obj.
                    delegate?.get()?.onCompleted(null, obj)
                } else {
                    // Downloads the GIF and reports the saved file to the delegate
                    GiphyUtils.getGifFile(id, result.urlGif) { path ->
                        delegate?.get()?.onCompleted(path, obj)
                    }
                }
            }
        }
    }

    override fun setListener(delegate: IMediaSearchPresenterWrapperDelegate) {
        this.delegate = WeakReference(delegate)
    }
}
