/*
 * Runs an onboarding screen that pages through four feature fragments in a ViewPager while
 * scrubbing one Lottie animation in step with the swipe. onCreate builds the view tree and plays
 * the intro segment of the animation. It then wires the adapter, page indicator and buttons, and
 * finally swaps in a faster scroller. Scroll callbacks map the page position and offset onto the
 * ANIMATION_TIMES keyframes, and page selection toggles the Previous and Next buttons. Each page
 * fragment reads its section number from its arguments to pick its layout and decide what its
 * learn-more button opens.
 */
package com.zalrebex.project

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.ImageView
import android.widget.Scroller
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.project.core.lerp
import com.zalrebex.project.screens.settings.premium.PremiumActivity
import com.zalrebex.project.screens.sms.AppModeNotifierActivity
import com.zalrebex.project.utils.rd.PageIndicatorView
import com.zalrebex.project.utils.ui.GettingSartedSecondPageUi
import com.zalrebex.project.utils.ui.GettingStartedFirstPageUI
import com.zalrebex.project.utils.ui.GettingStartedFourthPageUI
import com.zalrebex.project.utils.ui.GettingStartedSeventhPageUI
import com.zalrebex.project.utils.ui.GettingStartedThirdPageUI
import com.zalrebex.project.utils.ui.WhyZangiFragmentActivityUI

class WhyZangiFragmentActivity : AppModeNotifierActivity(), View.OnClickListener {
    /**
     * Lottie progress keyframes, where entry i is the progress shown while page i is settled. Page
     * 0 sits at 0.2, where the intro animator in onCreate stops. Only indices 0 to 4 are reached
     * with four pages.
     */
    private val ANIMATION_TIMES = floatArrayOf(0.2f, 0.4f, 0.6f, 0.8f, 1.0f, 1.2f)

    private lateinit var mCloseButton: ImageView
    private lateinit var mNextButton: TextView
    private lateinit var mPreviousButton: TextView
    private lateinit var mViewPager: ViewPager
    private lateinit var mPagerIndicator: PageIndicatorView
    private lateinit var mPagerAdapter: WhyZangiPagerAdapter
    private lateinit var mLottieAnimationView: LottieAnimationView

    /**
     * Divisor the replacement Scroller applies to every scroll duration; 2 halves paging time, so
     * a 600 ms settle becomes 300 ms.
     */
    private val ANIMATION_SPEED_FACTOR = 2

    companion object {
        private const val PAGE_COUNT = 4
    }

    // Interpolates the Lottie progress between the keyframes of the current and next page
    private fun setAnimationProgress(position: Int, offset: Float) {
        // position is at most 3 because the adapter reports four pages, so position + 1 stays
        // inside the six-entry array. For example, position 1 blends between 0.4 and 0.6 as the
        // offset grows.
        val startProgress = ANIMATION_TIMES[position]
        val endProgress = ANIMATION_TIMES[position + 1]
        mLottieAnimationView.progress = lerp(startProgress, endProgress, offset)
    }

    // Replaces the ViewPager's private scroller via reflection to change the paging speed
    private fun setViewPagerScroller() {
        // Both fields are private ViewPager internals looked up by name; if either is missing or
        // inaccessible, the exceptions are swallowed and the pager keeps its stock scroller and
        // speed.
        try {
            val scrollerField = ViewPager::class.java.getDeclaredField("mScroller")
            scrollerField.isAccessible = true

            val intrpFiled = ViewPager::class.java.getDeclaredField("sInterpolator")
            intrpFiled.isAccessible = true

            // sInterpolator is static, so it is read with a null receiver and reused to keep the
            // original easing curve.
            val interpolator: Any? = intrpFiled.get(null)
            val scroller = object : Scroller(this@WhyZangiFragmentActivity, interpolator as Interpolator) {
                override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
                    // Only the duration is changed; the start point and distance pass through
                    // untouched.
                    super.startScroll(startX, startY, dx, dy, duration / ANIMATION_SPEED_FACTOR)
                }
            }
            scrollerField.set(mViewPager, scroller)
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalAccessException) {
        }
    }

    private fun updateButtonState(position: Int) {
        // Both buttons are hidden first so each branch only turns on what it needs; a position
        // outside 0..3 leaves both hidden.
        mPreviousButton.visibility = View.GONE
        mNextButton.visibility = View.GONE

        if (position == 0) {
            mNextButton.visibility = View.VISIBLE
        } else if (position == 1 || position == 2) {
            mNextButton.visibility = View.VISIBLE
            mPreviousButton.visibility = View.VISIBLE
        } else if (position == 3) {
            mPreviousButton.visibility = View.VISIBLE
        }
    }

    fun isTablet(context: Context?): Boolean {
        // The context!! assertion throws on a null context. The size bucket 4 is the xlarge value,
        // so both large and xlarge screens count as tablets.
        val xlarge = ((context!!.resources.configuration.screenLayout
                and Configuration.SCREENLAYOUT_SIZE_MASK) == 4)
        val large = ((context.resources.configuration.screenLayout
                and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
        return xlarge || large
    }

    override fun onClick(v: View) {
        if (v.id == R.id.close_button) {
            finish()
        } else if (v.id == R.id.preview_button_id) {
            // Keeps Previous from moving below the first page.
            if (mViewPager.currentItem > 0) {
                mViewPager.currentItem = mViewPager.currentItem - 1
            }
        } else if (v.id == R.id.next_button_id) {
            // On the last page the Next button is already hidden by updateButtonState, so this
            // branch normally runs only from pages 0 to 2.
            if (mViewPager.currentItem < mPagerAdapter.count) {
                mViewPager.currentItem = mViewPager.currentItem + 1
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val isTablet = isTablet(this)
        val whyZangiFragmentActivityUI = WhyZangiFragmentActivityUI(this, isTablet)
        setContentView(whyZangiFragmentActivityUI)

        mLottieAnimationView = whyZangiFragmentActivityUI.animationView!!
        mLottieAnimationView.setAnimation("why-zangi.json")

        // The intro plays progress 0 to 0.2 over one second, ending at ANIMATION_TIMES[0], so the
        // first swipe continues from where it stopped.
        val valueAnimator: ValueAnimator = ValueAnimator.ofFloat(0.0f, 0.2f)
        valueAnimator.duration = 1000
        valueAnimator.addUpdateListener { valueAnimator -> mLottieAnimationView.progress = valueAnimator.animatedValue as Float }
        valueAnimator.start()

        mPagerAdapter = WhyZangiPagerAdapter(supportFragmentManager)
        mViewPager = whyZangiFragmentActivityUI.viewPager!!
        mViewPager.adapter = mPagerAdapter
        // With four pages, a limit of 4 keeps every page fragment attached instead of rebuilding
        // it on swipe.
        mViewPager.offscreenPageLimit = 4
        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Fires for finger drags and for button-driven scrolls alike, so the animation
                // tracks both.
                setAnimationProgress(position, positionOffset)
            }

            override fun onPageSelected(position: Int) {
                updateButtonState(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })

        mPagerIndicator = whyZangiFragmentActivityUI.pageIndicator!!
        // Hard-coded to match the adapter's count of 4.
        mPagerIndicator.count = 4
        mPagerIndicator.setSelection(0)
        mPagerIndicator.setViewPager(mViewPager)

        mCloseButton = whyZangiFragmentActivityUI.closeImageView!!
        mPreviousButton = whyZangiFragmentActivityUI.previewBtn!!
        mNextButton = whyZangiFragmentActivityUI.nextBtn!!
        mCloseButton.setOnClickListener(this)
        mPreviousButton.setOnClickListener(this)
        mNextButton.setOnClickListener(this)
        // onPageSelected is not called for the initial page, so the starting button state is set
        // by hand.
        updateButtonState(0)

        // Runs after the adapter and listener are attached and replaces the scroller the pager was
        // built with.
        setViewPagerScroller()
    }

    class WhyZangiPagerFragment : Fragment() {
        /**
         * Missing arguments yield 0, so a fragment built without newInstance shows the first page.
         */
        private val mSectionNumber: Int
            get() = arguments?.getInt("section_number") ?: 0
        private lateinit var learnMoreButton: TextView
        private var mPackageManger: PackageManager? = null

        private fun setSectionNumber(sectionNumber: Int) {
            // Stored in the arguments Bundle so the section number survives the framework
            // recreating the fragment.
            arguments = Bundle().apply { putInt("section_number", sectionNumber) }
        }

        companion object {
            fun newInstance(sectionNumber: Int): WhyZangiPagerFragment {
                val resultFragment = WhyZangiPagerFragment()
                resultFragment.setSectionNumber(sectionNumber)
                return resultFragment
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                  savedInstanceState: Bundle?): View {

            val rootView: View
            val context = context
            mPackageManger = context?.packageManager

            // The adapter only asks for sections 0 to 3. Section 4 selects a fifth layout, and any
            // other number throws.
            when (mSectionNumber) {
                0 -> rootView = GettingStartedFirstPageUI(context!!)
                1 -> rootView = GettingSartedSecondPageUi(context!!)
                2 -> rootView = GettingStartedThirdPageUI(context!!)
                3 -> rootView = GettingStartedFourthPageUI(context!!)
                4 -> rootView = GettingStartedSeventhPageUI(context!!)
                else -> throw NullPointerException()
            }

            // Every page layout must contain learn_more_button; a null result would fail when it
            // is assigned to the non-null lateinit property.
            learnMoreButton = rootView.findViewById<TextView>(R.id.learn_more_button)
            learnMoreButton.setOnClickListener {
                val link = getString(R.string.application_link)
                var uri: Uri? = null
                when (mSectionNumber) {
                    // Pages 0 to 3 all open the features path appended to the application_link
                    // string.
                    0, 1, 2, 3 -> uri = Uri.parse(link + "/features.php")
                    4 -> {
                        startActivity(Intent(activity, PremiumActivity::class.java))
                        return@setOnClickListener
                    }
                }
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // The view intent starts only if some activity can handle it, which avoids
                // ActivityNotFoundException; otherwise the tap does nothing.
                val resInfos = mPackageManger?.queryIntentActivities(intent, 0)
                if (resInfos != null && resInfos.size > 0) {
                    startActivity(intent)
                }
            }

            return rootView
        }
    }

    /**
     * Creates a new fragment for each position, and that fragment's section number equals the
     * position.
     */
    inner class WhyZangiPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return WhyZangiPagerFragment.newInstance(position)
        }

        override fun getCount(): Int {
            // Fixed at 4, so section 4 of WhyZangiPagerFragment is never requested through this
            // adapter.
            return 4
        }
    }
}
