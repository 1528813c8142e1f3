package com.zalrebex.project

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiStickerServiceImpl
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.utils.ProjectUtils
import res.ResourceStrings
import java.io.File

/** One sticker pack of the store, the one [Constants.STICKERS_GROUP_ID] names: its banner, name, description, count and price. */
class StickerMarketActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val service = ZangiStickerServiceImpl.getInstance()
        val id = ZangiConfigurationService.getInt(Constants.STICKERS_GROUP_ID, 0)
        val pack = service.getPack(id)
        val padding = ProjectUtils.dpToPx(16)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        val banner = File(service.getDovnloadedBanersPath(id.toString()))
        if (banner.exists()) {
            layout.addView(ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageBitmap(BitmapFactory.decodeFile(banner.path))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ProjectUtils.dpToPx(120)))
        }
        layout.addView(TextView(this).apply {
            text = if (pack == null) getString(ResourceStrings.sticker_pack_not_found) else getString(ResourceStrings.sticker_pack_row,
                pack.name, pack.description, pack.stickersCount,
                if (pack.price.isEmpty()) getString(ResourceStrings.sticker_pack_free) else pack.price)
        })
        setContentView(layout)
        title = pack?.name ?: getString(ResourceStrings.stickers_store_text)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
