/*
 * Holds one number row's delete button, label and editable number field, each looked up once when
 * the holder is created, plus the platform phone-number pattern.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.regex.Pattern
import resources.IdRes

class NumberViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    /**
     * A missing id makes construction fail, because these properties are non-null.
     */
    var deleteButton: ImageView = itemView.findViewById<ImageView>(IdRes.number_adapter_delete_button)
    var contactNumberLabel: TextView = itemView.findViewById<TextView>(IdRes.number_adapter_tv_label)
    var number: EditText = itemView.findViewById<EditText>(IdRes.number_adapter_contact_number)
    val pattern: Pattern = Patterns.PHONE

}
