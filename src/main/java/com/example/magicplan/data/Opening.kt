/*
 * Describes a door or window placed at a point, optionally tied to a wall by its id.
 */
package com.example.magicplan.data

import androidx.compose.ui.geometry.Offset
import java.util.UUID

data class Opening(
    val id: String = UUID.randomUUID().toString(),
    var type: OpeningType,
    var position: Offset,
    var width: Float = 80f,
    var rotation: Float = 0f,
    var wallId: String? = null
)
