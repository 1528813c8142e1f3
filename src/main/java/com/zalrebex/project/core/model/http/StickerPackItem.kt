package com.zalrebex.project.core.model.http

import java.io.Serializable

/** A sticker pack in the store: its id (also its banner's id), name, description, sticker count and price ("" when free). */
class StickerPackItem(
    val id: Int = 0,
    val name: String = "",
    val description: String = "",
    val stickersCount: Int = 0,
    val price: String = ""
) : Serializable
