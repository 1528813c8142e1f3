/*
 * Mutable holder of four group settings with getters and setters and no checks of its own. Group
 * starts every instance with a fresh object, so a group keeps the defaults below until
 * setConfiguration replaces them.
 */
package com.zalrebex.project.core.model.sms;

/** A group's settings: whether all members are admins, and who may change its name, photo and members. */
public class GroupConfiguration {
    private AdminState adminState = AdminState.NOT_ALL_ADMIN;
    /**
     * ONLY_ADMINS is also what MemberConfigeState.valueOf returns for an out-of-range ordinal. A
     * new object and one read from an unknown stored number therefore agree on the most
     * restrictive choice.
     */
    private MemberConfigeState editNameState = MemberConfigeState.ONLY_ADMINS;
    private MemberConfigeState editPhotoState = MemberConfigeState.ONLY_ADMINS;
    private MemberConfigeState addMemberState = MemberConfigeState.ONLY_ADMINS;

    public AdminState getAdminState() {
        return adminState;
    }

    public void setAdminState(AdminState adminState) {
        this.adminState = adminState;
    }

    public MemberConfigeState getEditNameState() {
        return editNameState;
    }

    public void setEditNameState(MemberConfigeState editNameState) {
        this.editNameState = editNameState;
    }

    public MemberConfigeState getEditPhotoState() {
        return editPhotoState;
    }

    public void setEditPhotoState(MemberConfigeState editPhotoState) {
        this.editPhotoState = editPhotoState;
    }

    public MemberConfigeState getAddMemberState() {
        return addMemberState;
    }

    public void setAddMemberState(MemberConfigeState addMemberState) {
        this.addMemberState = addMemberState;
    }
}
