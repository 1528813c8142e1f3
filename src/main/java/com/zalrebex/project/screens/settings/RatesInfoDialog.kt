package com.zalrebex.project.screens.settings

import android.app.Activity
import android.app.Dialog
import com.zalrebex.project.screens.BaseScreen

/** The call rates of one country, shown over the screen that asked for them. */
class RatesInfoDialog(activity: Activity, val screen: BaseScreen?, val countryName: String, val countryIsoCode: String?, theme: Int) :
    Dialog(activity, theme) {

    init {
        setTitle(countryName)
        setCanceledOnTouchOutside(true)
    }
}
