package com.example.magicplan.data

import androidx.compose.ui.geometry.Offset
import java.util.UUID

/**
 * Wall segment
 */
data class Wall(
    val id: String = UUID.randomUUID().toString(),
    var startPoint: WallPoint,
    var endPoint: WallPoint,
    var thickness: Float = 10f,
    var color: Int = 0xFF333333.toInt()
) {
    fun length(): Float = startPoint.distanceTo(endPoint)
    
    fun midPoint(): Offset = Offset(
        (startPoint.x + endPoint.x) / 2f,
        (startPoint.y + endPoint.y) / 2f
    )
    
    // A point lies on the wall when its distances to both ends add up to about the wall length
    fun containsPoint(point: Offset, tolerance: Float = 15f): Boolean {
        // For a 100-long wall, a point 20 off its middle gives 2 × 53.85 − 100 ≈ 7.7, so it still
        // counts; past an end the margin shrinks to half the tolerance.
        val dist = kotlin.math.abs(
            kotlin.math.hypot((point.x - startPoint.x).toDouble(), (point.y - startPoint.y).toDouble()) +
            kotlin.math.hypot((point.x - endPoint.x).toDouble(), (point.y - endPoint.y).toDouble()) -
            length()
        )
        return dist < tolerance
    }
}
