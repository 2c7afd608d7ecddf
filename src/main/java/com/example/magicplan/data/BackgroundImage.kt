/*
 * Holds an optional bitmap with its opacity and visibility, half opaque by default.
 */
package com.example.magicplan.data

import android.graphics.Bitmap

data class BackgroundImage(
    val bitmap: Bitmap? = null,
    val opacity: Float = 0.5f,
    val visible: Boolean = true
)
