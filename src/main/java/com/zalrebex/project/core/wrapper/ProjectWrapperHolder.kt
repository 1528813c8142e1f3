package com.zalrebex.project.core.wrapper

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R

/** The build's configuration, as the engine gets it. */
object ProjectWrapperHolder {
    /** The address of a UrlConfigType, given by its ordinal. */
    fun getUrlByType(type: Int): String = MainApplication.mainContext.resources.getStringArray(R.array.url_config)[type]
}
