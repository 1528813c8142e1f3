package com.zalrebex.project.core.model.http

import java.io.Serializable

/** One tab of the sticker store: its label ([value]) and the sticker packs it lists. */
class StickersTabInfoItem(
    val key: String = "",
    val value: String = "",
    val packs: List<StickerPackItem>? = null
) : Serializable
