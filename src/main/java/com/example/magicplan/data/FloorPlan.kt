package com.example.magicplan.data

import java.util.UUID

// Floor Plan Data Models
data class FloorPlan(
    val id: String = UUID.randomUUID().toString(),
    var rooms: MutableList<Room> = mutableListOf(),
    var walls: MutableList<Wall> = mutableListOf(),
    var openings: MutableList<Opening> = mutableListOf(),
    var stairs: MutableList<Stairs> = mutableListOf()
)
