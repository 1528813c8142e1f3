/*
 * Drives the four-page tour screen under Robolectric. It checks that Previous is hidden on the
 * first page and Next on the last, that the buttons move the pager one page each way, and that
 * Close finishes the activity.
 */
package com.zalrebex.project

import android.os.Looper
import android.view.View
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WhyZangiTourTest {

    @Test
    fun tourPagesWithPreviousNextAndClose() {
        val activity = Robolectric.buildActivity(WhyZangiFragmentActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        val previous = activity.findViewById<View>(R.id.preview_button_id)
        val next = activity.findViewById<View>(R.id.next_button_id)
        assertEquals(4, pager.adapter!!.count)
        assertEquals(View.GONE, previous.visibility)

        // Each tap is followed by idling the main looper so the page change and button visibility
        // settle. Three taps go from page 0 to page 3, the last of four.
        repeat(3) { next.performClick(); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(3, pager.currentItem)
        assertEquals(View.GONE, next.visibility)
        previous.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, pager.currentItem)

        activity.findViewById<View>(R.id.close_button).performClick()
        assertTrue(activity.isFinishing)
    }
}
