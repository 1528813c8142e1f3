package com.zalrebex.project.core.model.sms

/** Who may change a group's name, photo or members: only the admins, or every member; kept as its ordinal. */
enum class MemberConfigeState {
    ONLY_ADMINS,
    ALL_MEMBERS;

    companion object {
        fun valueOf(ordinal: Int): MemberConfigeState = entries.getOrElse(ordinal) { ONLY_ADMINS }
    }
}
