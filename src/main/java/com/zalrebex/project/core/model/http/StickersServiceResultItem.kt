package com.zalrebex.project.core.model.http

/** The sticker store's answer for one country and language: its tabs and the pack ids that have banners. */
class StickersServiceResultItem(
    val tabInfo: List<StickersTabInfoItem>? = null,
    val banners: List<Int> = emptyList()
)
