package com.zalrebex.project.core.services.impl

import android.media.AudioAttributes
import android.media.SoundPool
import com.zalrebex.project.MainApplication

/** The app's short interface sounds, such as the one of a closing panel. */
object SoundService {
    private val soundPool: SoundPool by lazy {
        SoundPool.Builder().setMaxStreams(1)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build())
            .build()
    }
    private var closePanelRes = 0
    private var closePanelSound = 0

    /** Loads the raw sound [rawRes] as the closing panel's sound, once per sound. */
    fun initClosePanelSound(rawRes: Int) {
        if (rawRes == closePanelRes) return
        closePanelRes = rawRes
        closePanelSound = soundPool.load(MainApplication.mainContext, rawRes, 1)
    }

    fun startClosePanelSound() {
        if (closePanelSound != 0) soundPool.play(closePanelSound, 1f, 1f, 1, 0, 1f)
    }
}
