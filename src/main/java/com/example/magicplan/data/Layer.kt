package com.example.magicplan.data

import java.util.UUID

// Layer System
data class Layer(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "Layer 1",
    val visible: Boolean = true,
    val opacity: Float = 1f,
    val locked: Boolean = false,
    val strokes: List<Stroke> = emptyList(),
    val shapes: List<Shape> = emptyList(),
    val symbols: List<Symbol> = emptyList(),
    val texts: List<TextElement> = emptyList(),
    val floorPlan: FloorPlan = FloorPlan()
)
