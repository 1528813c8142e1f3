package com.zalrebex.project.core.managers

/** The sizes an avatar is drawn in (AvatarManager gives their pixels). */
enum class AvatarSizeType {
    REACTION_SMALL,
    SMALL,
    MIDDLE,
    BIG,
    CONFERENCE
}
