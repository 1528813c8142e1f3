package com.zalrebex.project.core.services.impl

import android.content.Intent
import android.util.Base64
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.http.StickerPackItem
import com.zalrebex.project.core.model.http.StickersServiceResultItem
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import java.io.File

/**
 * The sticker store: loads the store's tabs from the server, keeps the last answer, and downloads store files
 * (banners) into the app's sticker folder, announcing each with the [Constants.DOWNLOAD_SINGL_STICKER] broadcast.
 */
class ZangiStickerServiceImpl private constructor() {

    /** The last store answer loaded, for the screens the store opens. */
    @Volatile
    var lastMarketList: StickersServiceResultItem? = null
        private set

    /** The store's tabs for the [lang] and the country [code] ("" for the server's default); null when offline. */
    fun downloadMarketList(lang: String, code: String): ServiceResult<StickersServiceResultItem>? {
        val result = ZangiHTTPServices.getInstance().getStickersMarket(lang, code, false)
        if (result != null && result.isOk && result.body != null) {
            lastMarketList = result.body
        }
        return result
    }

    /** The pack with this id among the last store answer's tabs; null when it isn't there. */
    fun getPack(id: Int): StickerPackItem? =
        lastMarketList?.tabInfo.orEmpty().flatMap { it.packs.orEmpty() }.firstOrNull { it.id == id }

    /** [packs] in the order the user arranged them (DragNDropListActivity); packs not arranged yet come last. */
    fun sortedByUserOrder(packs: List<StickerPackItem>): List<StickerPackItem> {
        val order = ZangiConfigurationService.getString(PACKS_ORDER, "").orEmpty().split(',').mapNotNull { it.toIntOrNull() }
        return packs.sortedBy { order.indexOf(it.id).let { i -> if (i < 0) Int.MAX_VALUE else i } }
    }

    /** Keeps the user's order of the packs, by id. */
    fun savePacksOrder(ids: List<Int>) {
        ZangiConfigurationService.putString(PACKS_ORDER, ids.joinToString(","), true)
    }

    /** Where the banner of the pack [bucketId] is kept once downloaded. */
    fun getDovnloadedBanersPath(bucketId: String): String = File(File(stickersDir(), bucketId), "banner.png").path

    /**
     * Downloads the store file [fileName] of [face] ("<pack id>/<kind><density>") in the background into the pack's
     * folder (its sub-folder [folder] when not empty), then broadcasts DOWNLOAD_SINGL_STICKER with `download_complite`,
     * `fileName`, `file_path` and `bucket_id` (the pack id as text).
     */
    fun downloadSingleSticker(face: String, fileName: String, folder: String) {
        MainApplication.requestServiceExecutor.execute {
            val bucketId = face.substringBefore('/')
            val result = ZangiHTTPServices.getInstance().getStickerFile(face, fileName, false)
            val data = result?.body
            var target: File? = null
            if (result != null && result.isOk && data != null) {
                try {
                    val dir = if (folder.isEmpty()) File(stickersDir(), bucketId) else File(File(stickersDir(), bucketId), folder)
                    dir.mkdirs()
                    target = File(dir, fileName)
                    target.writeBytes(Base64.decode(data, Base64.DEFAULT))
                } catch (e: Exception) {
                    Log.e(TAG, "sticker file not saved: " + e.message)
                    target = null
                }
            }
            val context = MainApplication.mainContext
            val intent = Intent(Constants.DOWNLOAD_SINGL_STICKER)
                .setPackage(context.packageName)
                .putExtra("download_complite", target != null)
                .putExtra("fileName", fileName)
                .putExtra("file_path", target?.path)
                .putExtra("bucket_id", bucketId)
            context.sendBroadcast(intent)
        }
    }

    private fun stickersDir(): File = File(PathManager.ZANGI_DIR, "stickers")

    companion object {
        private val TAG = ZangiStickerServiceImpl::class.java.canonicalName
        private val instance = ZangiStickerServiceImpl()
        private const val PACKS_ORDER = "com.vrmessaging.vrapp.STICKER_PACKS_ORDER"

        @JvmStatic
        fun getInstance(): ZangiStickerServiceImpl = instance
    }
}
