package com.zalrebex.project.screens.settings

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.zalrebex.project.screens.BaseScreen

/** The call rates of one country, shown over the screen that asked for them. */
class RatesInfoDialog(activity: Activity, val screen: BaseScreen?, val countryName: String, val countryIsoCode: String?, theme: Int) :
    AlertDialog(activity, theme) {

    init {
        setTitle(countryName)
        setCanceledOnTouchOutside(true)
    }
}
