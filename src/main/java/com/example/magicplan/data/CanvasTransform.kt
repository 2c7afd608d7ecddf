/*
 * Holds a view's scale, offset and rotation; the defaults leave drawing unchanged.
 */
package com.example.magicplan.data

data class CanvasTransform(
    val scale: Float = 1f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    val rotation: Float = 0f
)
