package com.zalrebex.project.core.managers

/** The changes of a group that go to the messaging server as requests. */
enum class GroupCommand {
    changeRoleAll,
    changeRole,
    delete,
    memberEditName,
    memberEditAvatar,
    memberAddMember,
    addMember,
    create
}
