// Stand-in for the app server's sticker store and payment tokens (not reachable here): the countries, the sticker
// packs of each country with their banners, and the one-time tokens the billing page is opened with, kept in memory
// and answered by ApiServer.
package com.zalrebex.project.server

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Base64
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.Deflater

/** The sticker store's stored state: packs by country, their banners, and issued payment tokens. */
object StickerStore {
    /** A pack on sale; a country "WORLD WIDE" pack shows in every country. */
    class Pack(val id: Int, val country: String, val name: String, val description: String, val stickersCount: Int, val price: String, val color: Int)

    private val packs = ArrayList<Pack>()
    private val paymentTokens = HashMap<String, String>()

    init {
        reset()
    }

    /** Back to the starting packs; tokens are forgotten. */
    @Synchronized
    fun reset() {
        packs.clear()
        paymentTokens.clear()
        packs.add(Pack(101, "WORLD WIDE", "Smileys", "Faces for every mood", 24, "", 0xFFE0A030.toInt()))
        packs.add(Pack(102, "WORLD WIDE", "Cats", "Cats being cats", 16, "0.99", 0xFF3070C0.toInt()))
        packs.add(Pack(201, "RUSSIA", "Matryoshka", "Nested dolls", 12, "", 0xFFC03040.toInt()))
        packs.add(Pack(301, "ARMENIA", "Ararat", "Mountains and sun", 12, "", 0xFF40A060.toInt()))
    }

    /** Adds (or replaces) a pack. */
    @Synchronized
    fun addPack(pack: Pack) {
        packs.removeAll { it.id == pack.id }
        packs.add(pack)
    }

    /** The countries with packs, "WORLD WIDE" first. */
    @Synchronized
    fun countries(): List<String> = packs.map { it.country }.distinct().sortedBy { if (it == "WORLD WIDE") "" else it }

    /**
     * The store for a country ("" = WORLD WIDE): tab 0 lists the country's own packs then the world-wide ones;
     * the banners are the ids of those packs. Null for a country without packs.
     */
    @Synchronized
    fun market(lang: String?, country: String?): Map<String, Any>? {
        val code = country?.trim()?.uppercase()?.takeIf { it.isNotEmpty() } ?: "WORLD WIDE"
        if (packs.none { it.country == code }) return null
        val shown = packs.filter { it.country == code } + packs.filter { it.country == "WORLD WIDE" && code != "WORLD WIDE" }
        val label = if (lang == "ru") "Популярные" else "Popular"
        val tab = mapOf("key" to "popular", "value" to label, "packs" to shown.map {
            mapOf("id" to it.id, "name" to it.name, "description" to it.description, "stickersCount" to it.stickersCount, "price" to it.price)
        })
        return mapOf("tabInfo" to listOf(tab), "banners" to shown.map { it.id })
    }

    /** A store file in Base64: "banner.png" of "<pack id>/baners<density>" is the pack's banner. Null when unknown. */
    @Synchronized
    fun file(path: String?, name: String?): String? {
        val id = path?.substringBefore('/')?.toIntOrNull() ?: return null
        val pack = packs.firstOrNull { it.id == id } ?: return null
        if (name != "banner.png" || path.substringAfter('/', "").startsWith("baners").not()) return null
        return Base64.getEncoder().encodeToString(png(64, 24, pack.color))
    }

    /** Issues a one-time billing token for the user name. */
    @Synchronized
    fun paymentToken(username: String): String = UUID.randomUUID().toString().also { paymentTokens[it] = username }

    /** The user name a billing token was issued for; null for an unknown token. */
    @Synchronized
    fun paymentTokenOwner(token: String): String? = paymentTokens[token]

    /** A plain PNG of one colour (ARGB). */
    private fun png(width: Int, height: Int, color: Int): ByteArray {
        val raw = ByteArrayOutputStream()
        repeat(height) {
            raw.write(0)
            repeat(width) { raw.write(color shr 16 and 0xFF); raw.write(color shr 8 and 0xFF); raw.write(color and 0xFF) }
        }
        val deflater = Deflater()
        deflater.setInput(raw.toByteArray())
        deflater.finish()
        val compressed = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (!deflater.finished()) compressed.write(buffer, 0, deflater.deflate(buffer))
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            out.write(ByteBuffer.allocate(4).putInt(data.size).array())
            val typed = type.toByteArray() + data
            out.write(typed)
            out.write(ByteBuffer.allocate(4).putInt(CRC32().apply { update(typed) }.value.toInt()).array())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", compressed.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
