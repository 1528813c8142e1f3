package com.zalrebex.project.screens.settings.more.settings

import com.zalrebex.project.core.utils.ColorsManger

/**
 * One row of the help list: a [text] in [textSize] sp, bold or not, in the colour resource
 * [textColor]; or, for IMAGE_TYPE, the drawable resource [imageId].
 */
class HowToUseAppModel {
    var type = HowToUseAppEnum.TEXT_TYPE
    var bold = false
    var textSize = 17f
    var text: String? = null
    var textColor = ColorsManger.color_black_text_color
    var imageId = 0
}
