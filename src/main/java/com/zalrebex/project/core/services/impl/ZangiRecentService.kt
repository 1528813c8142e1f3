/*
 * Writes calls into the recent table and reads them back as ZangiRecent objects, newest first.
 * addRecent inserts one row and, for a stored missed call, raises the badge count and shows a
 * notification. getRecents reads every row through recentFromCursor, and getRecentGroupList folds
 * that ordered list into list rows by merging neighbours with equal number and status. One shared
 * instance is reached through getInstance.
 */
package com.zalrebex.project.core.services.impl

import android.content.ContentValues
import com.zalrebex.project.core.dataBase.ZNotification
import com.zalrebex.project.core.dataaccess.cursor.ZCursor
import com.zalrebex.project.core.dataaccess.dao.DatabaseHelper
import com.zalrebex.project.core.dataaccess.dao.GroupDao
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.model.sms.Group
import com.zalrebex.project.core.services.BadgeManager

/** The call history, in the table recent: stores the calls and answers them grouped as the recents list shows them. */
class ZangiRecentService private constructor() {

    /** Stores [recent] and gives its row id; a missed call also counts on the badge and is notified. */
    fun addRecent(recent: ZangiRecent): Long {
        val values = ContentValues()
        values.put("recent_number", recent.displayNumber)
        values.put("recent_email", recent.displayEmail)
        // The status is stored by its ordinal, so reordering RecentStatus changes what stored rows
        // mean when recentFromCursor reads them back.
        values.put("recent_status", recent.status.ordinal)
        values.put("recent_date", recent.date)
        values.put("recent_end_time", recent.endTime)
        values.put("recent_call_id", recent.callId)
        values.put("recent_is_conference", if (recent.isConferenceCall) 1 else 0)
        // With no writable database open, or a failed insert, id is -1, and the badge and
        // notification below are skipped.
        val id = DatabaseHelper.writableDb?.insert("recent", null, values) ?: -1
        recent.id = id
        if (id >= 0 && (recent.status == RecentStatus.MISSED || recent.status == RecentStatus.MISSED_GROUP_CALL)) {
            BadgeManager.setMissedCallsCount(BadgeManager.getMissedCallsCount() + 1)
            ZangiNotificationService.show(ZNotification(recent))
        }
        return id
    }

    /** Every stored call, the latest first. */
    fun getRecents(): List<ZangiRecent> {
        // Rows with the same recent_date are ordered by the newer row id first, so the order fed
        // to the grouping is stable.
        val cursor = DatabaseHelper.readableDb?.rawQuery("SELECT * FROM recent ORDER BY recent_date DESC, recent_id DESC", null)
            ?: return emptyList()
        val recents = ArrayList<ZangiRecent>()
        try {
            if (cursor.moveToFirst()) {
                do {
                    recents.add(recentFromCursor(cursor))
                } while (cursor.moveToNext())
            }
        } finally {
            cursor.close()
        }
        return recents
    }

    /** The rows of the recents list: consecutive calls with one number and the same status make one row; conference calls only [withGroupCalls]. */
    fun getRecentGroupList(withGroupCalls: Boolean): List<ZangiRecentGroup> {
        val groups = ArrayList<ZangiRecentGroup>()
        for (recent in getRecents()) {
            if (recent.isConferenceCall && !withGroupCalls) continue
            // Only the previous row is compared, so calls from one number split by another
            // number's call make separate rows: A missed, B missed, A missed gives three rows.
            val last = groups.lastOrNull()
            if (last != null && last.displayNumber == recent.displayNumber && last.status == recent.status) {
                last.zangiRecentList.add(recent)
                continue
            }
            val group = ZangiRecentGroup()
            group.displayNumber = recent.displayNumber
            // The row keeps the email of its newest call, the first one seen.
            group.displayEmail = recent.displayEmail
            group.zangiRecentList.add(recent)
            groups.add(group)
        }
        return groups
    }

    private fun recentFromCursor(cursor: ZCursor): ZangiRecent {
        val recent = ZangiRecent()
        recent.id = cursor.getLong(cursor.getColumnIndex("recent_id"))
        // A null number becomes empty, so the grouping compares plain strings.
        recent.displayNumber = cursor.getString(cursor.getColumnIndex("recent_number")) ?: ""
        recent.displayEmail = cursor.getString(cursor.getColumnIndex("recent_email"))
        // An ordinal outside RecentStatus, e.g. 99, falls back to OUTGOING instead of throwing.
        recent.status = RecentStatus.entries.getOrElse(cursor.getInt(cursor.getColumnIndex("recent_status"))) { RecentStatus.OUTGOING }
        recent.date = cursor.getLong(cursor.getColumnIndex("recent_date"))
        recent.endTime = cursor.getLong(cursor.getColumnIndex("recent_end_time"))
        recent.callId = cursor.getString(cursor.getColumnIndex("recent_call_id"))
        recent.isConferenceCall = cursor.getInt(cursor.getColumnIndex("recent_is_conference")) == 1
        if (recent.isConferenceCall) {
            // For a conference call the number holds the group id; when no stored group matches, a
            // new Group is built with that id as both uid and name.
            recent.group = GroupDao.getGroupByUId(recent.displayNumber) ?: Group().also { it.filedUid = recent.displayNumber; it.name = recent.displayNumber }
        }
        return recent
    }

    companion object {
        private val instance = ZangiRecentService()

        @JvmStatic
        fun getInstance(): ZangiRecentService = instance
    }
}
