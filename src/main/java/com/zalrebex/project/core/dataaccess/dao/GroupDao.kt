package com.zalrebex.project.core.dataaccess.dao

import android.content.ContentValues
import com.zalrebex.project.core.model.sms.Group

/** The t_group rows: one per group chat, keyed by the group's id (the jid of its conversation). */
object GroupDao {

    /** The stored group with [uid], stored first when it is new; null without a database. */
    @Synchronized
    fun createAndGet(uid: String): Group? {
        val db = DatabaseHelper.writableDb ?: return null
        val c = db.query("t_group", null, "g_group_uid = ?", arrayOf(uid), null, null, null)
        try {
            if (c != null && c.moveToFirst()) return Group(c)
        } finally {
            c?.close()
        }
        val values = ContentValues()
        values.put("g_group_uid", uid)
        val id = db.insert("t_group", null, values)
        if (id == -1L) return null
        return Group().apply { filedId = id; filedUid = uid }
    }

    /** Stores the name and the members of [group] in its row, each member as number:ROLE, comma-separated. */
    fun update(group: Group) {
        val values = ContentValues()
        values.put("g_group_name", group.name)
        values.put("g_group_members", group.allMembers.joinToString(",") { "${it.memberJid}:${it.memberType}" })
        DatabaseHelper.writableDb?.update("t_group", values, "g_group_id = ?", arrayOf(group.filedId.toString()))
    }

    /** The group with the server id [uid]; null when unknown. */
    fun getGroupByUId(uid: String): Group? {
        val cursor = DatabaseHelper.readableDb?.rawQuery("SELECT * FROM t_group WHERE g_group_uid = ?", arrayOf(uid)) ?: return null
        try {
            if (!cursor.moveToFirst()) return null
            return Group(cursor)
        } finally {
            cursor.close()
        }
    }
}
