/*
 * Reads the numbers from the intent and loads every message of each through MessageDao. It keeps
 * the image, video and file messages that have a file path and lists their file names in a
 * ListView; with no extra the list is empty.
 */
package com.zalrebex.project.screens.shared.media

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.R
import com.zalrebex.project.core.dataaccess.dao.MessageDao
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.utils.Constants

/** The pictures, videos and files of the chats with the numbers of the extra USER_PHONE_NUMBER_FOR_MEDIA. */
class SharedMediaActivity : AppCompatActivity() {
    lateinit var listView: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.shared_media_text)
        val numbers = intent.getStringArrayExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA).orEmpty()
        // Results are grouped by number in the extra's order, and only the part after the last
        // slash is shown: a path ending in /media/a.jpg shows a.jpg.
        val media = numbers.flatMap { MessageDao.getAllMessages(it) }
            .filter { it.messageType in listOf(MessageType.image, MessageType.video, MessageType.file) && it.filePath != null }
            .map { it.filePath!!.substringAfterLast('/') }
        listView = ListView(this)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, media)
        setContentView(listView)
    }
}
