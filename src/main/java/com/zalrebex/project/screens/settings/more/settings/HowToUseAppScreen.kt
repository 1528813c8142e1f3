/*
 * Builds a how-to-use screen: a full-size vertical list whose rows come from a fixed, ordered list
 * of text and image models handed to HowToUseAppAdapter. The constructor only sets the background
 * and builds that list. The remaining methods build a mic button and a second button whose tap
 * animates the mic button toward a larger square frame, keeping its corners rounded at half its
 * height. That tap handler reads the mic button, so the mic button must be created before the
 * second button is tapped.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.ZFramework.AnimationManager
import com.zalrebex.project.core.ZFramework.UIColor
import com.zalrebex.project.core.ZFramework.UIImage
import com.zalrebex.project.core.ZFramework.ZButton
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.managers.DrawableManager
import com.zalrebex.project.core.utils.ColorsManger
import com.zalrebex.project.voice.ui.VoiceRecButton
import resources.ColorResources
import resources.DrawableResources
import resources.ResourceStrings

class HowToUseAppScreen(context: Context) : FrameLayout(context) {

    /**
     * Set once by createRecyclerView during construction; it is null only before that.
     */
    var recyclerView: RecyclerView? = null
    var adapter : HowToUseAppAdapter? = null
    private lateinit var secButton: ZButton
    /**
     * Lateinit and assigned only by createTestButton, so any earlier read, including one from the
     * second button's tap handler, throws UninitializedPropertyAccessException.
     */
    internal lateinit var button: VoiceRecButton

    init {
        setBackgroundColor(ContextCompat.getColor(context, ColorsManger.background_color))
        createRecyclerView()
    }

    /**
     * Returns thirteen rows in display order: a bold 20sp heading, then four groups, each a bold
     * 20sp coloured title, a 17sp plain description and an image. The adapter shows them in list
     * order, so moving an add here moves that row on screen.
     */
    private fun createDataSource(): ArrayList<HowToUseAppModel> {
        val sourceArray = ArrayList<HowToUseAppModel>()

        val title = HowToUseAppModel()
        title.type = HowToUseAppEnum.TEXT_TYPE
        title.bold = true
        title.textSize = 20F
        title.text = context.resources.getString(ResourceStrings.how_to_connect_with_friends_text)
        sourceArray.add(title)

        val method1Text = HowToUseAppModel()
        method1Text.type = HowToUseAppEnum.TEXT_TYPE
        method1Text.bold = true
        method1Text.textSize = 20F
        // Each group title is two resource strings joined by one space, and textColor is set only
        // on these title rows.
        method1Text.text = context.resources.getString(ResourceStrings.method_1_text) + " " + context.resources.getString(ResourceStrings.how_to_share_zangi_number_text)
        method1Text.textColor = ColorResources.method_1
        sourceArray.add(method1Text)

        val method1Description = HowToUseAppModel()
        method1Description.type = HowToUseAppEnum.TEXT_TYPE
        method1Description.bold = false
        method1Description.textSize = 17F
        method1Description.text = context.resources.getString(ResourceStrings.go_to_settings_your_zangi_number_text)
        sourceArray.add(method1Description)

        // Image rows set only type and imageId; their text fields keep the model's defaults.
        val method1DescriptionImage = HowToUseAppModel()
        method1DescriptionImage.type = HowToUseAppEnum.IMAGE_TYPE
        method1DescriptionImage.imageId = DrawableManager.how_to_use_app_image_3
        sourceArray.add(method1DescriptionImage)

        //second Method
        val method2Text = HowToUseAppModel()
        method2Text.type = HowToUseAppEnum.TEXT_TYPE
        method2Text.bold = true
        method2Text.textSize = 20F
        method2Text.text = context.resources.getString(ResourceStrings.method_2_text) + " " + context.resources.getString(ResourceStrings.title_invite_to_zangi)
        method2Text.textColor = ColorResources.method_2
        sourceArray.add(method2Text)

        val method2Description = HowToUseAppModel()
        method2Description.type = HowToUseAppEnum.TEXT_TYPE
        method2Description.bold = false
        method2Description.textSize = 17F
        method2Description.text = context.resources.getString(ResourceStrings.go_to_contacts_tap_on_invite_friends_text)
        sourceArray.add(method2Description)

        val method2Image = HowToUseAppModel()
        method2Image.type = HowToUseAppEnum.IMAGE_TYPE
        method2Image.imageId = DrawableManager.how_to_use_app_image_4
        sourceArray.add(method2Image)

        //3d Method
        val method3Text = HowToUseAppModel()
        method3Text.type = HowToUseAppEnum.TEXT_TYPE
        method3Text.bold = true
        method3Text.textSize = 20F
        method3Text.text = context.resources.getString(ResourceStrings.method_3_text) + " " + context.resources.getString(ResourceStrings.how_to_call_your_friend_by_dialing_their_zangi_number_text)
        method3Text.textColor = ColorResources.method_3
        sourceArray.add(method3Text)

        val method33Description = HowToUseAppModel()
        method33Description.type = HowToUseAppEnum.TEXT_TYPE
        method33Description.bold = false
        method33Description.textSize = 17F
        method33Description.text = context.resources.getString(ResourceStrings.if_you_know_your_friends_zangi_number_text)
        sourceArray.add(method33Description)

        val method3Image = HowToUseAppModel()
        method3Image.type = HowToUseAppEnum.IMAGE_TYPE
        method3Image.imageId = DrawableManager.how_to_use_app_image_5
        sourceArray.add(method3Image)

        //4th Method
        val method4Text = HowToUseAppModel()
        method4Text.type = HowToUseAppEnum.TEXT_TYPE
        method4Text.bold = true
        method4Text.textSize = 20F
        method4Text.text = context.resources.getString(ResourceStrings.method_4_text) + " " + context.resources.getString(ResourceStrings.how_to_call_a_zangi_number_by_adding_the_number_text)
        method4Text.textColor = ColorResources.method_4
        sourceArray.add(method4Text)

        val method4Description = HowToUseAppModel()
        method4Description.type = HowToUseAppEnum.TEXT_TYPE
        method4Description.bold = false
        method4Description.textSize = 17F
        method4Description.text = context.resources.getString(ResourceStrings.go_to_contacts_tap_on_the_contacts_name_to_open_their_contact_info_text)
        sourceArray.add(method4Description)

        // The fourth group shows image 1 while the first three show images 3, 4 and 5, so the
        // order here does not follow the resource numbering.
        val method4Image = HowToUseAppModel()
        method4Image.type = HowToUseAppEnum.IMAGE_TYPE
        method4Image.imageId = DrawableManager.how_to_use_app_image_1
        sourceArray.add(method4Image)

        return sourceArray
    }

    /**
     * Builds the adapter from a fresh data source on each call and attaches a LinearLayoutManager,
     * which is vertical by default; the list is the only child the constructor adds.
     */
    private fun createRecyclerView() {
        recyclerView = RecyclerView(context)
        val adapterContext = context
        val dataSource = createDataSource()
        adapter = HowToUseAppAdapter(adapterContext, dataSource)
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = LinearLayoutManager(adapterContext)
        // FrameLayout converts these into its own layout params on addView, keeping the
        // MATCH_PARENT width and height.
        val layoutParams = RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        recyclerView?.layoutParams = layoutParams
        addView(recyclerView)
    }

    /**
     * The tap handler first rounds the mic button to half its current height. It then passes
     * AnimationManager a block that moves the button to getButtonAnimatedFrame and recomputes the
     * radius from the new height, e.g. 150dp tall gives a 75dp radius, which makes a circle.
     */
    private fun createSecondTestButton() {
        secButton = ZButton(getSecondButtonFrame(), context).apply {
            setBackgroundColor(UIColor.white)
            addTarget {
                button.layer.cornerRadius = button.getFrame().size.height / 2
                AnimationManager.animate(2f, 0f, 0.6f,6f, {
                    button.setFrame(getButtonAnimatedFrame())
                    button.layer.cornerRadius = button.getFrame().size.height / 2
                })

            }
        }
        addView(secButton)
    }

    /**
     * Starts the mic button at getButtonFrame, a zero-size frame at the top-left, so it takes no
     * space until its frame changes.
     */
    private fun createTestButton() {
        button = VoiceRecButton(context).apply {
            image = UIImage(DrawableResources.keyboard_mic_active)
            setFrame(getButtonFrame())
        }
        addView(button)
    }

    /**
     * A 150 by 150 dp square at (100, 100) dp. It is internal, so other code in the module can
     * reuse the same target frame.
     */
    internal fun getButtonAnimatedFrame(): CGRect {
        return CGRect().apply {
            origin.x = 100f.getDp()
            origin.y = 100f.getDp()
            size.width = 150f.getDp()
            size.height = 150f.getDp()
        }
    }

    /**
     * A 300 by 300 dp square at (200, 300) dp.
     */
    private fun getButtonAnimatedFrame1(): CGRect {
        return CGRect().apply {
            origin.x = 200f.getDp()
            origin.y = 300f.getDp()
            size.width = 300f.getDp()
            size.height = 300f.getDp()
        }
    }

    private fun getButtonFrame(): CGRect {
        return CGRect().apply {
            origin.x = 0f.getDp()
            origin.y = 0f.getDp()
            size.width = 0f.getDp()
            size.height = 0f.getDp()
        }
    }

    /**
     * Frame of the second button: a 50 by 50 dp square at x 100 dp, y 4.5 dp.
     */
    private fun getSecondButtonFrame(): CGRect {
        return CGRect().apply {
            origin.x = 100f.getDp()
            origin.y = 4.5f.getDp()
            size.width = 50f.getDp()
            size.height = 50f.getDp()
        }
    }
}
