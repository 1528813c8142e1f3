package com.zalrebex.project.bottomPanel

import com.zalrebex.project.utils.ProjectUtils

/** The chat's gallery panel; so far only the height of its limited-access banner, which the gallery screen shares. */
class ChatGalleryView {
    companion object {
        val ACCESS_LIMIT_VIEW_SIZE: Int = ProjectUtils.dpToPx(48)
    }
}
