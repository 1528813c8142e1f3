package com.zalrebex.project.core.gifs

/** Fetches GIF files by id for the chat; the result goes to the listener. */
interface IMediaSearchPresenterWrapper {
    fun getGifsById(id: String, obj: Any?)
    fun setListener(delegate: IMediaSearchPresenterWrapperDelegate)
}

/** Gets the path of a fetched GIF file (null when it could not be had) with the object the request carried. */
interface IMediaSearchPresenterWrapperDelegate {
    fun onCompleted(path: String?, obj: Any?)
}
