package com.zalrebex.project.screens.phone

import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.zalrebex.project.R
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.screens.sms.AppModeNotifierActivity
import com.zalrebex.project.screens.utils.paddedColumn

/**
 * The dialer: a number and a call button. Opened with the extra "premium_call" = true, it calls the number on the
 * phone network through the app's call-out service; else it calls the app user with that number.
 */
class ScreenDialerActivity : AppModeNotifierActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val isPremiumCall = intent.getBooleanExtra("premium_call", false)
        title = getString(if (isPremiumCall) R.string.call_out else R.string.dialer_title)
        val root = paddedColumn(this)
        val number = EditText(this)
        number.id = R.id.dialer_number
        number.setHint(R.string.dialer_number_hint)
        number.inputType = InputType.TYPE_CLASS_PHONE
        root.addView(number)
        val call = Button(this)
        call.id = R.id.dialer_call
        call.setText(R.string.dialer_call)
        call.setOnClickListener {
            val phone = number.text.toString().trim()
            if (phone.isEmpty()) return@setOnClickListener
            if (isPremiumCall) CallHelper.zangiOut(this, phone, null) else CallHelper._makeCall(this, phone, null)
        }
        root.addView(call)
        setContentView(root)
    }
}
