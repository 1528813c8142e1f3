package com.zalrebex.project.screens.stikers

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TabHost
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.zalrebex.project.core.model.http.StickersTabInfoItem
import com.zalrebex.project.core.services.impl.ZangiStickerServiceImpl

/**
 * The sticker store's pages, kept in step with the tab host: page 0 lists the server's first tab (in the user's pack
 * order), page 1 ("All recent") every pack of every tab, newest first. Tabs are found by their tag, the page number.
 */
class StickersTabViewAdapter(
    fragmentManager: FragmentManager,
    private val tabsInfo: ArrayList<StickersTabInfoItem>,
    private val activity: Activity,
    private val tabHost: TabHost,
    private val viewPager: ViewPager
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT), TabHost.OnTabChangeListener,
    ViewPager.OnPageChangeListener {

    private val tabClasses = ArrayList<Class<*>>()

    init {
        viewPager.clearOnPageChangeListeners()
        viewPager.addOnPageChangeListener(this)
    }

    /** Adds a tab to the tab host (its content an empty view) and a page for it; [fragmentClass] names the page's kind. */
    fun addTab(tabSpec: TabHost.TabSpec, fragmentClass: Class<*>, args: Bundle?) {
        tabSpec.setContent { View(activity).apply { minimumWidth = 0; minimumHeight = 0 } }
        tabHost.addTab(tabSpec)
        tabClasses.add(fragmentClass)
        notifyDataSetChanged()
    }

    override fun getCount(): Int = tabClasses.size

    override fun getItem(position: Int): Fragment {
        val service = ZangiStickerServiceImpl.getInstance()
        val packs = if (position == 0) {
            service.sortedByUserOrder(tabsInfo.firstOrNull()?.packs.orEmpty())
        } else {
            tabsInfo.flatMap { it.packs.orEmpty() }.distinctBy { it.id }.sortedByDescending { it.id }
        }
        return StickerPacksFragment.newInstance(ArrayList(packs))
    }

    override fun onTabChanged(tabId: String) {
        tabId.toIntOrNull()?.let { viewPager.currentItem = it }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        tabHost.setCurrentTabByTag(position.toString())
        tabHost.tabWidget.setCurrentTab(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }
}
