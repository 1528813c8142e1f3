/*
 * Holds one row of a forward-target list: an id, an optional contact or conversation, the row's
 * view type and a selection flag, plus the numbers gathered for it. Rows with a non-empty infoId
 * compare equal by that id, so list lookups match them by id.
 */
package com.zalrebex.project.utils

import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.sms.EnumCompanion
import com.zalrebex.project.core.model.sms.Conversation

class ForwardItemInfo(var infoId: String, var contact: Contact?, var conversation: Conversation?, var contentType: ViewType,
                      var contentTypeName: String?, var checkBoxFlag: Boolean) {
    var numbers: ArrayList<String> = ArrayList()

    override fun equals(other: Any?): Boolean {
        // A match needs the other row's infoId to be non-empty and equal; otherwise Any's
        // reference identity decides.
        val forwardItemInfo = other as ForwardItemInfo

        if (forwardItemInfo.infoId != "" && forwardItemInfo.infoId == this.infoId) return true

        return super.equals(other)
    }

    override fun hashCode(): Int {
        // Every row with a non-empty id returns the same constant, which keeps id-equal rows
        // hashing alike as equals requires.
        return if (infoId != "") 1234567
        else super.hashCode()
    }

    enum class ViewType(val x: Int) {
        FAVORITE_TYPE(0),
        CONTACT_TYPE(1),
        CHAT_TYPE(2),
        CREATE_CONTACT_TYPE(3),
        PERSONAL_TYPE(4),
        TITLE_TYPE(5),
        SEARCH_TYPE(6);

        /**
         * Builds the map from x to constant that EnumCompanion lookups use.
         */
        companion object:  EnumCompanion<Int, ViewType>(values().associateBy { it.x })
    }
}
