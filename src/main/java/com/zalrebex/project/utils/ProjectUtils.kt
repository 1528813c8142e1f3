package com.zalrebex.project.utils

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Point
import android.view.WindowManager
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.services.impl.ConversationsCache
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.managers.LoginManager
import java.io.File
import java.text.DecimalFormatSymbols

/** Small number, size and text helpers shared by the screens. */
object ProjectUtils {

    fun isNumeric(text: String?): Boolean = !text.isNullOrEmpty() && text.all { it.isDigit() }

    /** Writes the digits of [number] in the digits of the current locale. */
    @JvmStatic
    fun localeFormatNumber(number: String?): String {
        val zero = DecimalFormatSymbols.getInstance().zeroDigit
        return number.orEmpty().map { if (it in '0'..'9') zero + (it - '0') else it }.joinToString("")
    }

    /** The flag of the country with this ISO code, from the app's assets (flags/<code>.png); null when there is none. */
    @JvmStatic
    fun getFlagFromAssets(countryCode: String?): Bitmap? {
        if (countryCode.isNullOrEmpty()) return null
        return try {
            MainApplication.mainContext.assets.open("flags/" + countryCode.lowercase() + ".png").use { BitmapFactory.decodeStream(it) }
        } catch (e: java.io.IOException) {
            null
        }
    }

    fun pxToDp(px: Int): Int = (px / Resources.getSystem().displayMetrics.density).toInt()

    @JvmStatic
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    fun dpToPx(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

    /** How many pictures and videos a user without premium may send at once. */
    fun getMaxCountForSendMedia(): Int = 10

    /** [bitmap] cut to the circle that fits its centre, for round avatars; null when it has no pixels. */
    @JvmStatic
    fun getCroppedBitmap(bitmap: Bitmap): Bitmap? {
        val side = minOf(bitmap.width, bitmap.height)
        if (side <= 0) return null
        val output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, (side - bitmap.width) / 2f, (side - bitmap.height) / 2f, paint)
        return output
    }

    /** The picture in the file at [path], or null when there is none. */
    fun getBitmap(path: String?): Bitmap? = if (path.isNullOrEmpty()) null else BitmapFactory.decodeFile(path)

    /**
     * Deletes what the signed-in user keeps on this device (history databases, received files, profile pictures),
     * calls [beforeLogout] (ends a running call), then signs out; [isDeleteAccount] also resets the end-to-end keys.
     */
    fun deleteUserData(activity: Activity?, isDeleteAccount: Boolean, beforeLogout: () -> Unit) {
        val context = activity ?: MainApplication.mainContext
        context.databaseList().forEach { context.deleteDatabase(it) }
        ConversationsCache.deleteAllConversations()
        File(PathManager.ZANGI_DIR).deleteRecursively()
        CacheManager.removeAllCache()
        beforeLogout()
        LoginManager.afterLogout(context, isDeleteAccount)
    }

    /** The app window's size in px: width, height. */
    fun getScreenWithAndHeigth(): IntArray {
        val metrics = MainApplication.mainContext.resources.displayMetrics
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }

    /** The display's full size in px: width, height. */
    @JvmStatic
    fun getRealSize(context: Context): IntArray {
        val size = Point()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(size)
        return intArrayOf(size.x, size.y)
    }

    /** Decodes quoted-printable bytes ("=C3=A9" is the byte pair C3 A9); null when a code is not hexadecimal. */
    fun decodeName(bytes: ByteArray): ByteArray? {
        val out = java.io.ByteArrayOutputStream()
        var i = 0
        while (i < bytes.size) {
            val b = bytes[i].toInt()
            if (b == '='.code && i + 2 < bytes.size) {
                val high = Character.digit(bytes[i + 1].toInt(), 16)
                val low = Character.digit(bytes[i + 2].toInt(), 16)
                if (high < 0 || low < 0) return null
                out.write(high * 16 + low)
                i += 3
            } else {
                out.write(b)
                i++
            }
        }
        return out.toByteArray()
    }

    /** The digits of [text]; with [keepPlus] a leading "+" stays. */
    fun stripExceptNumbers(text: String, keepPlus: Boolean): String {
        val digits = text.filter { it.isDigit() }
        return if (keepPlus && text.trim().startsWith("+")) "+$digits" else digits
    }

    /** The profile picture of the first of [numbers] that has one; null when none does. */
    fun getProfileImage(numbers: List<com.zalrebex.project.core.model.contact.ContactNumber>?, identifier: String?, context: android.content.Context?, isFullSize: Boolean): Bitmap? {
        val profiles = com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl.getInstance()
        for (number in numbers.orEmpty()) {
            val key = number.fullNumber ?: continue
            getBitmap(if (isFullSize) profiles.getProfileAvatarImageDir(key) else profiles.getProfileAvatarDir(key))?.let { return it }
        }
        return null
    }
}
