/*
 * Runs a five-page onboarding pager whose swipes drive a Lottie animation and a pair of
 * previous/next buttons. onCreateView builds the UI, plays the opening stretch of the animation,
 * and wires the adapter, page indicator and buttons before swapping the pager's scroller. Scroll
 * offsets are mapped onto ANIMATION_TIMES so the animation follows the finger, and each page
 * selection restyles the buttons. Each page is a GettingStartedPagerFragment that picks its layout
 * from a section number kept in its arguments. A next click on the last page hands control to the
 * registration manager through gettingStartedEnded.
 */
package com.zalrebex.project.screens.register

import android.animation.ValueAnimator
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.Scroller
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.lerp
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ui.GettingStartedScreenUI
import com.zalrebex.project.utils.rd.PageIndicatorView
import com.zalrebex.project.utils.ui.GettingSartedSecondPageUi
import com.zalrebex.project.utils.ui.GettingStartedFirstPageUI
import com.zalrebex.project.utils.ui.GettingStartedSeventhPageUI
import com.zalrebex.project.utils.ui.GettingStartedSixthPageUI
import com.zalrebex.project.utils.ui.GettingStartedThirdPageUI
import java.lang.ref.WeakReference
import res.ColorResources
import res.DrawableResources
import res.IdRes
import res.ResourceStrings

class GettingStartedScreen : BaseScreen(), View.OnClickListener {

    private lateinit var mViewPager: ViewPager
    private lateinit var mPagerAdapter: GettingStartedPagerAdapter
    private lateinit var mLottieAnimationView: LottieAnimationView
    private lateinit var mPagerIndicator: PageIndicatorView
    private lateinit var mPreviousButton: TextView
    private lateinit var mNextButton: TextView

    /**
     * Page i spans ANIMATION_TIMES[i] to ANIMATION_TIMES[i + 1]. Six entries for five pages keep
     * index i + 1 in range for the last position, 4.
     */
    private val ANIMATION_TIMES = floatArrayOf(0.2f, 0.4f, 0.6f, 0.8f, 1.0f, 1.2f)
    /**
     * Multiplies every pager scroll duration in setViewPagerScroller. At 1, durations are
     * unchanged.
     */
    val ANIMATION_SPEED_FACTOR = 1
    /**
     * Set only in onCreate, and only when the host is a LoginActivity. Under any other host it
     * stays null.
     */
    var loginPagesListener: WeakReference<LoginPagesListener>? = null

    companion object {
        private const val PAGE_COUNT = 5
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast to LoginPagesListener relies on LoginActivity implementing that interface. The
        // check only tests for LoginActivity.
        if (activity != null && activity is LoginActivity) {
            val loginScreenListener=activity as LoginPagesListener
            loginPagesListener= WeakReference(loginScreenListener)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {


        // Both context!! calls throw if the fragment is not attached when the view is built.
        val gettingStartedScreenUI = GettingStartedScreenUI(this.context!!, context!!.isTablet())
        screenManager.setTitle(ResourceStrings.titel_zangi)
        screenManager.setToolbarVisibility(false)
        mLottieAnimationView = gettingStartedScreenUI.getAnimationView()!!
        mLottieAnimationView.setAnimation("why-zangi.json")
        // Animates progress from 0 to 0.2 over one second. The end value equals
        // ANIMATION_TIMES[0], which is where page 0 at offset 0 sets the progress, so swiping
        // starts from where the intro stopped.
        val animator: ValueAnimator = ValueAnimator.ofFloat(0.0f, 0.2f).setDuration(1000)
        animator.addUpdateListener { animation -> mLottieAnimationView.progress = animation.animatedValue as Float }
        animator.start()

        val fragmentManager = childFragmentManager

        mPagerAdapter = GettingStartedPagerAdapter(fragmentManager)
        mViewPager = gettingStartedScreenUI.getViewPager()!!
        mViewPager.adapter = mPagerAdapter
        // With the limit at PAGE_COUNT, every page stays alive, so no page fragment is destroyed
        // while swiping.
        mViewPager.offscreenPageLimit = PAGE_COUNT
        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // i is the left page's position and v the fraction toward the next page, from 0 to 1.
            // Halfway from page 1 to page 2, v is 0.5, and the progress is interpolated between
            // 0.4 and 0.6.
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {
                setAnimationProgress(i, v)
            }

            // Fires only on page changes, which is why onCreateView calls updateButtonState(0)
            // itself for the first page.
            override fun onPageSelected(i: Int) {
                updateButtonState(i)
            }

            override fun onPageScrollStateChanged(i: Int) {

            }
        })

        mPagerIndicator = gettingStartedScreenUI.getPageIndicator()!!
        // Count and selection are set before setViewPager attaches the indicator to the pager.
        mPagerIndicator.setCount(PAGE_COUNT)
        mPagerIndicator.setSelection(0)
        mPagerIndicator.setViewPager(mViewPager)

        mPreviousButton = gettingStartedScreenUI.getPreviewBtn()!!
        mNextButton = gettingStartedScreenUI.getNextBtn()!!

        mPreviousButton.setOnClickListener(this)
        mNextButton.setOnClickListener(this)
        updateButtonState(0)

        // Runs after the adapter is set. If reflection fails, the pager keeps its default
        // scroller.
        setViewPagerScroller()

        return gettingStartedScreenUI
    }


    /**
     * i comes from onPageScrolled, so it ranges from 0 to PAGE_COUNT - 1. The largest index read
     * is 5, the last entry.
     */
    private fun setAnimationProgress(i: Int, v: Float) {
        val start = ANIMATION_TIMES[i]
        val end = ANIMATION_TIMES[i + 1]
        mLottieAnimationView.setProgress(lerp(start, end, v))
    }

    // Replaces the ViewPager's internal scroller through reflection
    private fun setViewPagerScroller() {
        // Reaches the pager's private mScroller and static sInterpolator fields. Only
        // NoSuchFieldException and IllegalAccessException are caught, and both leave the pager
        // unchanged.
        try {
            val scroller = ViewPager::class.java.getDeclaredField("mScroller");
            scroller.isAccessible = true;
            val interpolatorField = ViewPager::class.java.getDeclaredField("sInterpolator")
            interpolatorField.isAccessible = true;
            // sInterpolator is static, so get takes null. Reusing it keeps the pager's easing
            // curve, so only the duration can differ.
            val viewPagerScroller = object : Scroller(context, interpolatorField.get(null) as Interpolator?) {
                override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
                    super.startScroll(startX, startY, dx, dy, duration * ANIMATION_SPEED_FACTOR)
                }
            }
            scroller.set(mViewPager, viewPagerScroller);
        } catch (e: NoSuchFieldException) {

        } catch (e2: IllegalAccessException) {

        }
    }

    /**
     * Resets both buttons to visible and empty, then restyles them for the given position.
     */
    private fun updateButtonState(position: Int) {
        mPreviousButton.setVisibility(View.VISIBLE);
        mNextButton.setVisibility(View.VISIBLE);
        mNextButton.text = "";
        mPreviousButton.text = "";
        if (position == 0) {
            // INVISIBLE rather than GONE keeps the button's space, so the next button does not
            // shift on page 0.
            mPreviousButton.setVisibility(View.INVISIBLE);
        }
        // On the last page, the next button becomes a bold blue text button with no icon. On other
        // pages it shows only the arrow icon.
        if (position == mPagerAdapter!!.getCount() - 1) {
            mNextButton.ellipsize = TextUtils.TruncateAt.END
            mNextButton.setTextColor(ContextCompat.getColor(context!!, ColorResources.app_main_blue_color))
            mNextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mNextButton.text = getString(ResourceStrings.getting_starting_start_btn);
            mNextButton.gravity = Gravity.CENTER_VERTICAL;
            mNextButton.setTypeface(Typeface.DEFAULT_BOLD);

        } else {
            mNextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableResources.ic_next, 0);
            mNextButton.text = ""
        }
    }

    /**
     * The previous button steps back unless already on page 0. The next button ends onboarding on
     * the last page and otherwise advances one page.
     */
    override fun onClick(v: View) {
        if (v.id == IdRes.preview_button_id) {
            if (mViewPager.currentItem > 0) {
                mViewPager.setCurrentItem(mViewPager.currentItem - 1)
            }
        } else if (v.id == IdRes.next_button_id) {
            if (mViewPager.currentItem == mPagerAdapter!!.getCount() - 1) {
                screenManager.gettingStartedEnded();
            } else if (mViewPager.currentItem < mPagerAdapter!!.getCount()) {
                mViewPager.setCurrentItem(mViewPager.currentItem + 1);
            }

        }
    }

    /**
     * Casts on every access, so it throws if the host activity is null or not a
     * RegistrationActivity. Both onCreateView and onClick depend on it.
     */
    val screenManager: RegistrationManager
        get() = activity as RegistrationActivity

    /**
     * Uses the child fragment manager passed in from onCreateView and creates each page from its
     * position through newInstance.
     */
    inner class GettingStartedPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(i: Int): Fragment {
            return GettingStartedPagerFragment.newInstance(i)
        }

        override fun getCount(): Int {
            return PAGE_COUNT
        }
    }

    class GettingStartedPagerFragment : Fragment() {

        /**
         * Read from the arguments on every access, so it survives recreation. It falls back to 0
         * when no arguments are set.
         */
        private val mSectionNumber: Int
            get() = arguments?.getInt("section_number") ?: 0
        private lateinit var learnMoreButton: TextView

        private fun setSectionNumber(sectionNumber: Int) {
            arguments = Bundle().apply { putInt("section_number", sectionNumber) }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            var view: View? = null
            // Maps sections 0 to 4 onto five page UI classes. When the fragment has no context, it
            // builds them with MainApplication.mainContext. Any other section leaves view null, so
            // view!! below throws.
            when (mSectionNumber) {
                0 -> view = if (context != null) {
                    GettingStartedFirstPageUI(requireContext())
                } else {
                    val context = MainApplication.mainContext
                    GettingStartedFirstPageUI(context)
                }
                1 -> view = if (context != null) {
                    GettingSartedSecondPageUi(requireContext())
                } else {
                    val context = MainApplication.mainContext
                    GettingSartedSecondPageUi(context)
                }
                2 -> view = if (context != null) {
                    GettingStartedThirdPageUI(requireContext())
                } else {
                    val context = MainApplication.mainContext
                    GettingStartedThirdPageUI(context)
                }
                3 ->
                    view = if (context != null) {
                        GettingStartedSixthPageUI(requireContext())
                    } else {
                        val context = MainApplication.mainContext

                        GettingStartedSixthPageUI(context)
                    }
                4 -> view = if (context != null) {
                    GettingStartedSeventhPageUI(requireContext())
                } else {
                    val context = MainApplication.mainContext

                    GettingStartedSeventhPageUI(context)
                }
            }

            // Every page UI must contain a view with IdRes.learn_more_button. It is found here and
            // always hidden.
            learnMoreButton = view!!.findViewById(IdRes.learn_more_button)
            learnMoreButton.visibility = View.GONE

            return view
        }

        companion object {
            /**
             * The section number is kept in the fragment arguments, so a recreated page keeps it.
             */
            fun newInstance(sectionNumber: Int): GettingStartedPagerFragment {
                val fragment = GettingStartedPagerFragment()
                fragment.setSectionNumber(sectionNumber)
                return fragment
            }
        }
    }
}
