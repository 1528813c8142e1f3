package com.zalrebex.project.core.model.recent

import java.io.Serializable

/** The calls with one number or address grouped as one row of the call history: who the calls were with. */
class ZangiRecentGroup : Serializable {
    var displayNumber: String = ""
    var displayEmail: String? = null
}
