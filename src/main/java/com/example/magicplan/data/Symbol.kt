/*
 * Places one SymbolType on the plan at a position, with scale, rotation, colour and a random UUID
 * id.
 */
package com.example.magicplan.data

import androidx.compose.ui.geometry.Offset
import java.util.UUID

data class Symbol(
    val id: String = UUID.randomUUID().toString(),
    val type: SymbolType,
    val position: Offset,
    val size: Float = 1f,
    val rotation: Float = 0f,
    val color: Int = android.graphics.Color.BLACK
)
