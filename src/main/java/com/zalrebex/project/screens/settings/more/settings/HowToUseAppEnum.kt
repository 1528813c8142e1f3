package com.zalrebex.project.screens.settings.more.settings

/**
 * The kinds of row in the help list.
 */
enum class HowToUseAppEnum {
    TEXT_TYPE,
    IMAGE_TYPE
}
