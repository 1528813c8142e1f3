package com.zalrebex.project.core.managers

import com.zalrebex.project.MainApplication
import com.zalrebex.project.addcontact.ContactsController
import com.zalrebex.project.core.utils.mainThread

/** Changes of the phone book itself. */
object ContactsNativeManager {
    /** Deletes the phone contact [identifier] off the main thread; [callback] gets whether it went, on the main thread. */
    fun deleteCNContactByIdentifire(identifier: String?, isInternal: Boolean?, callback: (Boolean) -> Unit) {
        if (identifier.isNullOrEmpty()) {
            callback(false)
            return
        }
        MainApplication.contactExecutor.execute {
            val deleted = ContactsController.isContactDeleted(MainApplication.mainContext, identifier)
            mainThread { callback(deleted) }
        }
    }
}
