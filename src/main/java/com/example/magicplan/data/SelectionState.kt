/*
 * Holds the nullable id of each selected canvas item kind, null meaning none, plus flags marking
 * an ongoing drag or rotation.
 */
package com.example.magicplan.data

data class SelectionState(
    val selectedSymbolId: String? = null,
    val selectedTextId: String? = null,
    val selectedShapeId: String? = null,
    val selectedRoomId: String? = null,
    val selectedWallId: String? = null,
    val selectedWallPointId: String? = null,
    val selectedOpeningId: String? = null,
    val selectedStairsId: String? = null,
    val isDragging: Boolean = false,
    val isRotating: Boolean = false
)
