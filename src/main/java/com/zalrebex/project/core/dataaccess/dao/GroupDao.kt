package com.zalrebex.project.core.dataaccess.dao

import com.zalrebex.project.core.model.sms.Group

/** The groups the user is in, in the table t_group. */
object GroupDao {
    /** The group with the server id [uid]; null when unknown. */
    fun getGroupByUId(uid: String): Group? {
        val cursor = DatabaseHelper.readableDb?.rawQuery("SELECT * FROM t_group WHERE g_group_uid = ?", arrayOf(uid)) ?: return null
        try {
            if (!cursor.moveToFirst()) return null
            val group = Group()
            group.filedUid = cursor.getString(cursor.getColumnIndex("g_group_uid"))
            group.name = cursor.getString(cursor.getColumnIndex("g_group_name"))
            return group
        } finally {
            cursor.close()
        }
    }
}
