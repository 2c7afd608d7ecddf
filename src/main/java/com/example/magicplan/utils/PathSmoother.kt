package com.example.magicplan.utils

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import com.example.magicplan.data.PathPoint

/**
 * Smooths freehand input: each new point is blended with the last recorded points, and a stroke's
 * points are joined by quadratic curves through their midpoints.
 */
object PathSmoother {

    /**
     * Half of the result is the new point, the other half the average of recentPoints, so a jitter
     * of 10 away from a steady line moves the stroke by 5. With no recent points it is unchanged.
     */
    fun smoothPoint(point: Offset, recentPoints: List<Offset>): Offset {
        if (recentPoints.isEmpty()) return point
        val average = Offset(
            recentPoints.sumOf { it.x.toDouble() }.toFloat() / recentPoints.size,
            recentPoints.sumOf { it.y.toDouble() }.toFloat() / recentPoints.size
        )
        return Offset((point.x + average.x) / 2f, (point.y + average.y) / 2f)
    }

    /**
     * The path starts at the first point, curves through each inner point towards the midpoint of
     * it and the next, and ends at the last point.
     */
    fun createSmoothPath(points: List<PathPoint>): Path {
        val path = Path()
        if (points.isEmpty()) return path
        path.moveTo(points[0].x, points[0].y)
        for (i in 1 until points.size - 1) {
            val p = points[i]
            val next = points[i + 1]
            path.quadraticTo(p.x, p.y, (p.x + next.x) / 2f, (p.y + next.y) / 2f)
        }
        if (points.size > 1) path.lineTo(points.last().x, points.last().y)
        return path
    }
}
