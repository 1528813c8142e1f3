/*
 * Lists a fixed set of colours as rows that can be tapped, each painted in its own colour and
 * labelled with its hex string. A tap stores that string under backgroundKey of the number from
 * the intent and finishes the activity.
 */
package com.zalrebex.project.screens.sms

import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.Constants

/** Picks the wallpaper of the chat with the number of the extra USER_INDIVIDUAL_BACKGROUND (a colour). */
class ScreenChooseBackground : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.wallpaper_text)
        // May be null, and the key then ends in ".null", because string concatenation writes null
        // as that word.
        val number = intent.getStringExtra(Constants.USER_INDIVIDUAL_BACKGROUND)
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        for (colour in COLOURS) {
            column.addView(TextView(this).apply {
                text = colour
                // parseColor reads each string as alpha, red, green and blue.
                setBackgroundColor(Color.parseColor(colour))
                setPadding(getDp(20), getDp(16), getDp(20), getDp(16))
                setOnClickListener {
                    // For the number "100" the key is USER_INDIVIDUAL_BACKGROUND + ".100"; a later
                    // pick overwrites the same key.
                    ZangiConfigurationService.putString(backgroundKey(number), colour, true)
                    finish()
                }
            })
        }
        setContentView(column)
    }

    companion object {
        private val COLOURS = listOf("#FFFFFFFF", "#FFE3F2FD", "#FFE8F5E9", "#FFFFF3E0", "#FFF3E5F5")

        /** The setting that keeps the wallpaper of the chat with [number]. */
        fun backgroundKey(number: String?) = Constants.USER_INDIVIDUAL_BACKGROUND + "." + number
    }
}
