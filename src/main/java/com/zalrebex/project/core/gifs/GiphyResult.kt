package com.zalrebex.project.core.gifs

/** One GIF the GIF search found: its [id], [title] and where the GIF itself is fetched from ([urlGif]). */
class GiphyResult(val id: String, val title: String, val urlGif: String)
