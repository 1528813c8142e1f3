package com.zalrebex.project.core.model.sms.info

import com.zalrebex.project.core.services.impl.PathManager
import java.io.File
import java.util.Locale

/** The bytes a chat's saved media take on the device, per media type. */
class ConversationSize {
    var imagesSize: Long = 0
    var videosSize: Long = 0
    var filesSize: Long = 0
    var voiceSize: Long = 0

    /** The chat these media belong to. */
    var jid: String = ""

    companion object {
        private val IMAGES = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic")
        private val VIDEOS = setOf("mp4", "3gp", "mkv", "webm", "mov", "avi")
        private val VOICE = setOf("m4a", "aac", "amr", "ogg", "opus", "wav", "mp3")

        /** Each chat's media: the files in its folder `<app folder>/chats/<chat id>`, largest chat first. */
        @JvmStatic
        fun getList(): List<ConversationSize> {
            val chats = File(PathManager.ZANGI_DIR, "chats").listFiles { file -> file.isDirectory } ?: return emptyList()
            return chats.map { dir ->
                ConversationSize().apply {
                    jid = dir.name
                    dir.walkTopDown().filter { it.isFile }.forEach { file ->
                        when (file.extension.lowercase(Locale.ROOT)) {
                            in IMAGES -> imagesSize += file.length()
                            in VIDEOS -> videosSize += file.length()
                            in VOICE -> voiceSize += file.length()
                            else -> filesSize += file.length()
                        }
                    }
                }
            }.filter { getTotalSize(listOf(it)) > 0 }.sortedByDescending { getTotalSize(listOf(it)) }
        }

        /** The bytes of all media of all [list]'s chats. */
        @JvmStatic
        fun getTotalSize(list: List<ConversationSize>?): Long =
            list?.sumOf { it.imagesSize + it.videosSize + it.filesSize + it.voiceSize } ?: 0L
    }
}
