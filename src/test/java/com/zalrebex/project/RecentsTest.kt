/*
 * Tests the recents tab of MainActivity over three stored calls: two missed calls from one number
 * and one outgoing call to another. Each test signs in against a local ApiServer and stores the
 * calls through ZangiRecentService before opening tab 1. The helper rows waits for the
 * RecentAdapter to reach the expected count, then lays out the RecyclerView at a fixed size so
 * view holders exist. The tests then read holder texts and colors, type into the search field, and
 * tap or long-press rows. Started activities are read from the activity's shadow.
 */
package com.zalrebex.project

import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.adapter.RecentAdapter
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.services.impl.ZangiRecentService
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.screens.recent.ScreenTabRecents
import com.zalrebex.project.server.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RecentsTest {

    @Before
    fun signIn() {
        startServerAndSignIn()
        // The two missed calls from one number are expected to fold into one row with the count
        // (2). The outgoing call has the latest date, 3000, and is expected first in the list.
        store("15550001111", RecentStatus.MISSED, 1000)
        store("15550001111", RecentStatus.MISSED, 2000)
        store("15550002222", RecentStatus.OUTGOING, 3000)
    }

    @After
    fun stopServer() {
        ApiServer.stop()
        System.clearProperty("app.server.url")
    }

    private fun store(number: String, status: RecentStatus, date: Long) {
        ZangiRecentService.getInstance().addRecent(ZangiRecent().also { it.displayNumber = number; it.status = status; it.date = date })
    }

    private fun openRecentsTab(): Pair<MainActivity, ScreenTabRecents> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Index 1 is the recents tab. Idling the main looper lets the tab switch finish before
        // shownTab is read.
        main.tabLayout!!.getTabAt(1)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        return main to main.shownTab() as ScreenTabRecents
    }

    /** Waits for the adapter's filter to publish [count] rows, then lays the list out. */
    private fun rows(screen: ScreenTabRecents, count: Int): RecyclerView {
        // The adapter's count can lag behind the stored calls. The loop alternates between
        // draining the main looper and sleeping briefly, and fails after ten seconds, reporting
        // the count it reached.
        val end = System.currentTimeMillis() + 10_000
        while (screen.adapter!!.itemCount != count) {
            check(System.currentTimeMillis() < end) { "rows: ${screen.adapter!!.itemCount}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // The list is looked up as the third child of the fragment's root, so moving it in the
        // layout breaks this lookup.
        val list = (screen.requireView() as android.view.ViewGroup).getChildAt(2) as RecyclerView
        // Measuring and laying out at 1080 by 1920 creates and binds the visible holders. Without
        // it, findViewHolderForAdapterPosition returns null and the cast in holder throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list
    }

    /**
     * Works only for positions that rows has laid out. The cast throws for a null holder or any
     * other holder type.
     */
    private fun holder(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position) as RecentAdapter.RecentViewHolder

    @Test
    fun recentsTabListsTheStoredCallsWithStatusAndCountAndATapOpensTheNumbersInfo() {
        val (main, screen) = openRecentsTab()
        assertEquals(main.getString(R.string.recents_tab), main.tabLayout!!.getTabAt(1)!!.text)
        val list = rows(screen, 2)

        val outgoing = holder(list, 0)
        assertEquals("15550002222", outgoing.recent_display_number.text.toString())
        // A single call shows an empty count in the outgoing/incoming color. The two missed calls
        // below show the count with a leading space, in the missed color.
        assertEquals("", outgoing.recent_call_count.text.toString())
        assertEquals(ContextCompat.getColor(main, R.color.screen_recent_outgoing_incoming_color), outgoing.recent_call_count.currentTextColor)
        val missed = holder(list, 1)
        assertEquals("15550001111", missed.recent_display_number.text.toString())
        assertEquals(" (2)", missed.recent_call_count.text.toString())
        assertEquals(ContextCompat.getColor(main, R.color.screen_recent_missed_text_color), missed.recent_call_count.currentTextColor)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        missed.itemView.performClick()
        // A tap opens the info screen of the row's number.
        assertEquals("com.zalrebex.project.screens.contacts.ContactInfoFragmentView", shadowOf(main).nextStartedActivity.getStringExtra(com.zalrebex.project.screens.BaseFragmentActivity.FRAGMENT_CLASS))
        // The tapped row's recent is also handed over through ContactsManagerHelper, so its number
        // is checked there.
        assertEquals("15550001111", com.zalrebex.project.managers.ContactsManagerHelper.zangiRecentGroup!!.displayNumber)
    }

    @Test
    fun searchNarrowsTheListAlsoForNumbersWrittenWithDashesOrSpaces() {
        val (_, screen) = openRecentsTab()
        rows(screen, 2)
        // Dashes and spaces in the query are ignored: this query matches only the number ending in
        // 2222.
        screen.searchField!!.setText("555-000 2222")
        assertEquals("15550002222", holder(rows(screen, 1), 0).recent_display_number.text.toString())
        // A leading +1 still matches. Both stored numbers start with 1555000, so both rows come
        // back.
        screen.searchField!!.setText("+1555000")
        rows(screen, 2)
        // No stored number contains 999, so rows waits for a count of 0.
        screen.searchField!!.setText("999")
        rows(screen, 0)
    }

    @Test
    fun aLongPressSelectsARowAndThenATapSelectsInsteadOfOpening() {
        val (main, screen) = openRecentsTab()
        val list = rows(screen, 2)
        // A long press puts the adapter into selection mode with that row selected.
        holder(list, 0).itemView.performLongClick()
        assertEquals(true, screen.adapter!!.isInSelectedMode)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // In selection mode, tapping the second row adds it, making two selected, and starts no
        // activity.
        holder(rows(screen, 2), 1).itemView.performClick()
        assertEquals(2, screen.adapter!!.selectedItems.size)
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }
}
