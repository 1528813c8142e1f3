package com.zalrebex.project.core.managers

/** The sizes avatars are drawn and kept in. */
enum class AvatarSizeType {
    REACTION_SMALL,
    SMALL,
    MIDDLE,
    BIG,
    CONFERENCE
}
