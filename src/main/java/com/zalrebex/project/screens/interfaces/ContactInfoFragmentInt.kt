package com.zalrebex.project.screens.interfaces

import com.zalrebex.project.core.model.ModelForContactInfoFragment
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.recent.ZangiRecentGroup

/** A contact info screen that changes of the contact can update. */
interface ContactInfoFragmentInt {
    fun updateView(contact: Contact?, contactInfo: ModelForContactInfoFragment?, recentGroup: ZangiRecentGroup?, recentGroupList: List<ZangiRecentGroup>?, isLoadAsync: Boolean)

    fun setIsContactInfoUpdate(isContactInfoUpdate: Boolean)
}
