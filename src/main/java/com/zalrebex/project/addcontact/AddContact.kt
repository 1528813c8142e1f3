package com.zalrebex.project.addcontact

import android.content.ContentUris
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.items.ContactInfoItem

/** Adds a number to the phone book, or edits a contact there, through the phone's contacts app. */
class AddContact : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        val item = contactInfoItem
        contactInfoItem = null
        val intent = if (item != null && item.isEdit && !item.identifier.isNullOrEmpty()) {
            Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, item.identifier.toLong()))
        } else {
            Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI).apply {
                val name = item?.let { listOfNotNull(it.firstName, it.lastName).joinToString(" ") } ?: this@AddContact.intent.getStringExtra(EXTRA_NAME)
                if (!name.isNullOrEmpty()) putExtra(ContactsContract.Intents.Insert.NAME, name)
                (item?.numbers?.firstOrNull() ?: this@AddContact.intent.getStringExtra(EXTRA_NUMBER))?.let { putExtra(ContactsContract.Intents.Insert.PHONE, it) }
                (item?.emails?.firstOrNull() ?: this@AddContact.intent.getStringExtra(EXTRA_EMAIL))?.let { putExtra(ContactsContract.Intents.Insert.EMAIL, it) }
            }
        }
        try {
            startActivityForResult(intent, REQUEST_CODE)
        } catch (e: Exception) {
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) completed?.invoke()
        setResult(resultCode)
        finish()
    }

    companion object {
        const val EXTRA_NUMBER = "com.vrmessaging.vrapp.ADD_CONTACT_NUMBER"
        const val EXTRA_EMAIL = "com.vrmessaging.vrapp.ADD_CONTACT_EMAIL"
        const val EXTRA_NAME = "com.vrmessaging.vrapp.ADD_CONTACT_NAME"
        private const val REQUEST_CODE = 2445

        /** Runs once a contact was saved. */
        @JvmStatic
        var completed: (() -> Unit)? = null

        private var contactInfoItem: ContactInfoItem? = null

        /** The contact the next add/edit screen starts from. */
        @JvmStatic
        fun setContactInfoItem(item: ContactInfoItem) {
            contactInfoItem = item
        }
    }
}
