/*
 * Holds a mutable wall endpoint with a random string id, and measures straight-line distances from
 * it.
 */
package com.example.magicplan.data

import androidx.compose.ui.geometry.Offset
import java.util.UUID

/**
 * Wall point
 */
data class WallPoint(
    val id: String = UUID.randomUUID().toString(),
    var x: Float,
    var y: Float
) {
    fun toOffset(): Offset = Offset(x, y)
    /**
     * Uses hypot in Double, then narrows to Float: from (0,0) to (3,4) this gives 5.
     */
    fun distanceTo(other: WallPoint): Float = kotlin.math.hypot(
        (x - other.x).toDouble(),
        (y - other.y).toDouble()
    ).toFloat()
    fun distanceTo(offset: Offset): Float = kotlin.math.hypot(
        (x - offset.x).toDouble(),
        (y - offset.y).toDouble()
    ).toFloat()
}
