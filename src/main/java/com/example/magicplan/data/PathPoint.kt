package com.example.magicplan.data

import androidx.compose.ui.geometry.Offset

/**
 * Data class representing a single point in a continuous drawing path.
 */
data class PathPoint(
    val x: Float,
    val y: Float,
    val pressure: Float = 1.0f
) {
    /**
     * Conversion drops pressure, so a round trip through fromOffset resets it to 1.0 unless given.
     */
    fun toOffset(): Offset = Offset(x, y)

    companion object {
        fun fromOffset(offset: Offset, pressure: Float = 1.0f): PathPoint {
            return PathPoint(offset.x, offset.y, pressure)
        }
    }
}
