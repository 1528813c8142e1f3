package com.zalrebex.project.screens.utils

/** Loads a contact's avatar, or its initials when it has none, into a view (the More tab keeps a field of this type). */
class ContactAvatarAndInitialLoder
