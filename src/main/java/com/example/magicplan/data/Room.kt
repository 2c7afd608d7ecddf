/*
 * Stores a room's walls and corner points, and works out an axis-aligned bounding box from the
 * corners alone, which center and containsPoint both reuse.
 */
package com.example.magicplan.data

import androidx.compose.ui.geometry.Offset
import java.util.UUID

data class Room(
    val id: String = UUID.randomUUID().toString(),
    var walls: MutableList<Wall> = mutableListOf(),
    var corners: List<WallPoint> = mutableListOf(),
    var fillColor: Int = 0x20000000,
    var name: String = "Room",
    var rotation: Float = 0f
) {
    fun getBounds(): Pair<Offset, Offset> {
        // With no corners the box shrinks to the origin, so containsPoint then matches only
        // Offset.Zero.
        if (corners.isEmpty()) return Offset.Zero to Offset.Zero
        val minX = corners.minOf { it.x }
        val minY = corners.minOf { it.y }
        val maxX = corners.maxOf { it.x }
        val maxY = corners.maxOf { it.y }
        return Offset(minX, minY) to Offset(maxX, maxY)
    }

    fun center(): Offset {
        val (min, max) = getBounds()
        // Corners spanning (0,0) to (4,2) give center (2,1).
        return Offset((min.x + max.x) / 2f, (min.y + max.y) / 2f)
    }

    fun containsPoint(point: Offset): Boolean {
        val (min, max) = getBounds()
        return point.x in min.x..max.x && point.y in min.y..max.y
    }
}
