/*
 * Holds one staircase placed on the plan, with a random UUID id, position, size, step count,
 * rotation and direction.
 */
package com.example.magicplan.data

import androidx.compose.ui.geometry.Offset
import java.util.UUID

data class Stairs(
    val id: String = UUID.randomUUID().toString(),
    var position: Offset,
    var width: Float = 100f,
    var height: Float = 200f,
    var steps: Int = 10,
    var rotation: Float = 0f,
    var direction: StairsDirection = StairsDirection.UP
)
