package com.zalrebex.project.screens.sms.gallery.interfaces

import com.zalrebex.project.core.utils.ObjectType

/** Told when a gallery item is selected ([add]) or unselected. */
interface SelectionChangeListener {
    fun onSelectionChange(`object`: ObjectType?, add: Boolean)
}
