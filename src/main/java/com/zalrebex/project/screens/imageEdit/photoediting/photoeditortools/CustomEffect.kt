package com.zalrebex.project.screens.imageEdit.photoediting.photoeditortools

import android.graphics.ColorMatrix

/** A filter of the caller's own: its colour matrix. */
class CustomEffect(val matrix: ColorMatrix)
