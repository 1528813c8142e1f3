package com.zalrebex.project.screens.sms

/** One item of a message's long-press menu: what it does and the text it shows. */
class ZConversationOptionsMenuModel(val type: ZOptionsMenuModelType, val title: String)
