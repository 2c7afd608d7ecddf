/*
 * Holds one drawn line, with its points, colour, width and alpha, plus eraser and wire flags.
 */
package com.example.magicplan.data

import java.util.UUID

data class Stroke(
    val id: String = UUID.randomUUID().toString(),
    val points: List<PathPoint>,
    val color: Int,
    val strokeWidth: Float,
    val alpha: Float = 1f,
    val isEraser: Boolean = false,
    val isWire: Boolean = false
)
