package com.zalrebex.project.core.utils

import java.util.regex.Pattern

/** The build's feature switches, setting keys and broadcast names. */
object Constants {
    const val IS_NEW_SERVER_ENABLED = false
    const val IS_GETTING_STARTED_ENABLED = true
    const val IS_PASSWORD_ENABLE_IN_REGISTRATION = false
    const val IS_WHY_APP_ENABLED = true
    const val IS_DISPLAY_EMAIL_TURN_ON = false
    const val IS_SET_PASSWORD_ENABLE_IN_PROFILE = true
    const val IS_CALL_HISTORY_ON = false
    const val IS_CONTACTS_SEND_TO_SERVER = false
    const val IS_NOTIFY_WHO_JOINS = true
    /** The app lock may be opened with a fingerprint where the device has one. */
    const val HAS_UNLOCK_WITH_FINGERPRINT = true

    const val LANGUAGE_CODE = "LANGUAGE_CODE.com.beint.zangi.core.c.b"

    /** Setting: a share that unlocks a sticker pack finished; the sticker store reloads once and clears it. */
    const val IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER = "com.vrmessaging.vrapp.IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER"

    /** Setting: the id of the sticker pack the store opened last (its banner was tapped). */
    const val STICKERS_GROUP_ID = "com.vrmessaging.vrapp.STICKERS_GROUP_ID"

    /** Setting: the sticker store's chosen country (upper-case name, e.g. "WORLD WIDE"). */
    const val STICKER_COUNTRY_CODE = "com.vrmessaging.vrapp.STICKER_COUNTRY_CODE"

    /** Broadcast: a sticker store file finished downloading (extras download_complite, fileName, file_path, bucket_id). */
    const val DOWNLOAD_SINGL_STICKER = "com.vrmessaging.vrapp.DOWNLOAD_SINGL_STICKER"

    /** Setting: the code of the currency the user's balance is kept in, stored once from the first balance answer. */
    const val CURRENCY_CODE_VALUE = "com.vrmessaging.vrapp.CURRENCY_CODE_VALUE"

    /** Credit is bought in the app store (a billing client); off: there is none here. */
    const val IS_GOOG_PLAY_PURCHASE_ENABLED = false
    /** Credit is bought on the web top-up page. */
    const val IS_WEB_PURCHASE_ENABLED = true
    const val IS_PROMO_CODE = true
    const val IS_MY_FREE_MINUTES_ENABLED = true
    const val IS_ABOUT_CREDIT = true
    /** A result or code not known yet. */
    const val UNDEFINED = -1

    /** Setting: the tallest soft keyboard seen (px), kept by the add-profile step. */
    const val KEYBOARD_HEIGHT = "KEYBOARD_HEIGHT"

    /** Setting: quick reply from a message notification is on ("true"/"false"); sent to the server as the user's status. */
    const val QUICK_CHAT_ENABLE = "com.vrmessaging.vrapp.QUICK_CHAT_ENABLE"

    /** Setting: the server notifies this user when a contact joins ("true"/"false"). */
    const val JOIN_PUSH = "com.vrmessaging.vrapp.JOIN_PUSH"

    /** Setting: the messaging server host chosen in the server list. */
    const val SERVER_HOST = "com.vrmessaging.vrapp.SERVER_HOST"

    const val COUNTRY_ITEM_CKICK = "com.vrmessaging.vrapp.COUNTRY_ITEM_CKICK"
    const val AFTER_COUNTRY_ITEM_CKICK = "com.vrmessaging.vrapp.AFTER_COUNTRY_ITEM_CKICK"

    /** Intent extra: the MultySelectType the contact picker (MultiSelectListFragment) is opened for. */
    const val LOAD_ONLY_NOT_ZANGI_CONTACTS = "com.vrmessaging.vrapp.LOAD_ONLY_NOT_ZANGI_CONTACTS"

    /** The contact info screen offers paid calls out to phone numbers and invitations. */
    const val IS_CALL_OUT_ENABLED = true
    const val HAS_INVITE_FRIENDS = true

    /** Setting: the phone book is being sent to the server. */
    const val SYNCING = "com.vrmessaging.vrapp.SYNCING"

    /** Intent extra: the number whose chat wallpaper is chosen. */
    const val USER_INDIVIDUAL_BACKGROUND = "com.vrmessaging.vrapp.USER_INDIVIDUAL_BACKGROUND"

    /** Intent extra: the numbers whose shared media are shown. */
    const val USER_PHONE_NUMBER_FOR_MEDIA = "com.vrmessaging.vrapp.USER_PHONE_NUMBER_FOR_MEDIA"

    /** More tab rows shown in this build. */
    const val IS_BALANCE_ENABLE = true
    const val IS_DESKTOP_WEB_ENABLED = true
    const val IS_LOW_BANDWIDTH_ENABLED = true
    const val IS_PERSONAL_MESSAGES_ENABLED = true
    const val IS_STICKER_MARKET_ENABLED = true
    const val IS_LANGUAGE = true
    const val IS_CALL_FORWARDING_ENABLED = true
    const val IS_FAQ_ENABLED = true
    const val IS_HOW_TO_USE_ZANGI_ENABLED = true
    /** Debug rows that turn message decryption off and on; off in a release. */
    const val IS_ENCRYPTION_TEST = false

    /** Setting: calls go around networks that block VoIP ("true"/"false"). */
    const val TURN_ON_VOIP_BLOCKING = "com.vrmessaging.vrapp.TURN_ON_VOIP_BLOCKING"

    /** Setting: calls use less data ("true"/"false"). */
    const val TURN_ON_LOW_BANDWIDTH_MODE = "com.vrmessaging.vrapp.TURN_ON_LOW_BANDWIDTH_MODE"

    /** Extra of the forward screen: the string resource of its title. */
    const val FORWARD_MESSAGE_TITLE = "com.vrmessaging.vrapp.FORWARD_MESSAGE_TITLE"

    @JvmField
    val VALID_EMAIL_ADDRESS_REGEX: Pattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE)
}
