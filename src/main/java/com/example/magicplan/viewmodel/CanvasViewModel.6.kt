package com.example.magicplan.viewmodel

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.AndroidViewModel
import com.example.magicplan.data.Layer
import com.example.magicplan.data.Room
import com.example.magicplan.data.SelectionState
import com.example.magicplan.data.Tool
import com.example.magicplan.data.Wall
import com.example.magicplan.data.WallPoint

/**
 * Holds the plan's layers, starting with one default layer. Edits replace a layer with a modified
 * copy rather than changing it in place.
 */
class CanvasViewModel(application: Application) : AndroidViewModel(application) {
    private val _layers = mutableStateListOf<Layer>(Layer.createDefault())

    private var dragStartPosition: Offset? = null
    private var initialTouchPosition: Offset? = null

    /**
     * Moves only one kind of item per call. The first match in this order wins: wall point, whole
     * room, opening, stairs, symbol, text, shape.
     */
    private fun moveSelectedItem(delta: Offset) {
        // An out-of-range active layer index makes this a no-op.
        val idx = activeLayerIndex
        if (idx < 0 || idx >= _layers.size) return
        val layer = _layers[idx]

        // A point is matched by id, not by reference, because room corners, room walls and plan
        // walls each hold their own copies. Every copy with that id must move so they stay joined.
        val selectedWallPointId = selection.selectedWallPointId
        if (selectedWallPointId != null) {
            val plan = layer.floorPlan
            val newRooms = plan.rooms.map { room ->
                val newCorners = room.corners.map { p ->
                    if (p.id == selectedWallPointId) p.copy(x = p.x + delta.x, y = p.y + delta.y) else p
                }.toMutableList()
                val newWalls = room.walls.map { w ->
                    val newStart = if (w.startPoint.id == selectedWallPointId) {
                        w.startPoint.copy(x = w.startPoint.x + delta.x, y = w.startPoint.y + delta.y)
                    } else w.startPoint
                    val newEnd = if (w.endPoint.id == selectedWallPointId) {
                        w.endPoint.copy(x = w.endPoint.x + delta.x, y = w.endPoint.y + delta.y)
                    } else w.endPoint
                    w.copy(startPoint = newStart, endPoint = newEnd)
                }.toMutableList()
                room.copy(walls = newWalls, corners = newCorners)
            }.toMutableList()
            // Plan-level walls can share the dragged point too, so they are updated in the same
            // step.
            val newGlobalWalls = plan.walls.map { w ->
                val newStart = if (w.startPoint.id == selectedWallPointId) {
                    w.startPoint.copy(x = w.startPoint.x + delta.x, y = w.startPoint.y + delta.y)
                } else w.startPoint
                val newEnd = if (w.endPoint.id == selectedWallPointId) {
                    w.endPoint.copy(x = w.endPoint.x + delta.x, y = w.endPoint.y + delta.y)
                } else w.endPoint
                w.copy(startPoint = newStart, endPoint = newEnd)
            }.toMutableList()
            _layers[idx] = layer.copy(floorPlan = plan.copy(rooms = newRooms, walls = newGlobalWalls))
            return
        }

        // A room moves as a whole only when no single wall inside it is selected.
        if (selection.selectedRoomId != null && selection.selectedWallId == null) {
            val plan = layer.floorPlan
            val newRooms = plan.rooms.map { room ->
                if (room.id == selection.selectedRoomId) {
                    // Both corners and wall endpoints shift by the same delta so the outline keeps
                    // its shape.
                    val newCorners = room.corners.map { p -> p.copy(x = p.x + delta.x, y = p.y + delta.y) }.toMutableList()
                    val newWalls = room.walls.map { w ->
                        w.copy(
                            startPoint = w.startPoint.copy(x = w.startPoint.x + delta.x, y = w.startPoint.y + delta.y),
                            endPoint = w.endPoint.copy(x = w.endPoint.x + delta.x, y = w.endPoint.y + delta.y)
                        )
                    }.toMutableList()
                    room.copy(walls = newWalls, corners = newCorners)
                } else room
            }.toMutableList()
            _layers[idx] = layer.copy(floorPlan = plan.copy(rooms = newRooms))
            return
        }

        selection.selectedOpeningId?.let { openingId ->
            val plan = layer.floorPlan
            val newOpenings = plan.openings.map { o ->
                if (o.id == openingId) o.copy(position = o.position + delta) else o
            }.toMutableList()
            _layers[idx] = layer.copy(floorPlan = plan.copy(openings = newOpenings))
            return
        }

        selection.selectedStairsId?.let { stairsId ->
            val plan = layer.floorPlan
            val newStairs = plan.stairs.map { s ->
                if (s.id == stairsId) s.copy(position = s.position + delta) else s
            }.toMutableList()
            _layers[idx] = layer.copy(floorPlan = plan.copy(stairs = newStairs))
            return
        }

        selection.selectedSymbolId?.let { symbolId ->
            val newSymbols = layer.symbols.map { s ->
                if (s.id == symbolId) s.copy(position = s.position + delta) else s
            }
            _layers[idx] = layer.copy(symbols = newSymbols)
            return
        }

        selection.selectedTextId?.let { textId ->
            val newTexts = layer.texts.map { t ->
                if (t.id == textId) t.copy(position = t.position + delta) else t
            }
            _layers[idx] = layer.copy(texts = newTexts)
            return
        }

        selection.selectedShapeId?.let { shapeId ->
            val newShapes = layer.shapes.map { s ->
                if (s.id == shapeId) s.copy(start = s.start + delta, end = s.end + delta) else s
            }
            _layers[idx] = layer.copy(shapes = newShapes)
        }
    }

    fun clearSelection() {
        selection = SelectionState()
        dragStartPosition = null
        initialTouchPosition = null
        addingCorner = false
    }

    fun deleteSelected() {
        val idx = activeLayerIndex
        if (idx < 0 || idx >= _layers.size) return
        val layer = _layers[idx]
        val plan = layer.floorPlan

        // Delete selected room
        selection.selectedRoomId?.let { roomId ->
            if (selection.selectedWallId == null && selection.selectedWallPointId == null) {
                val newRooms = plan.rooms.filter { it.id != roomId }.toMutableList()
                _layers[idx] = layer.copy(floorPlan = plan.copy(rooms = newRooms))
            }
        }
        // Delete selected wall (only if a wall-specific item is selected, not when a whole room is selected)
        selection.selectedWallId?.let { wallId ->
            if (selection.selectedRoomId == null) {
                val newWalls = plan.walls.filter { it.id != wallId }.toMutableList()
                _layers[idx] = layer.copy(floorPlan = plan.copy(walls = newWalls))
            }
        }
        // Delete opening
        selection.selectedOpeningId?.let { openingId ->
            val newOpenings = plan.openings.filter { it.id != openingId }.toMutableList()
            _layers[idx] = layer.copy(floorPlan = plan.copy(openings = newOpenings))
        }
        // Delete stairs
        selection.selectedStairsId?.let { stairsId ->
            val newStairs = plan.stairs.filter { it.id != stairsId }.toMutableList()
            _layers[idx] = layer.copy(floorPlan = plan.copy(stairs = newStairs))
        }
        // Delete symbol
        selection.selectedSymbolId?.let { symbolId ->
            val newSymbols = layer.symbols.filter { it.id != symbolId }
            _layers[idx] = layer.copy(symbols = newSymbols)
        }
        // Delete text
        selection.selectedTextId?.let { textId ->
            val newTexts = layer.texts.filter { it.id != textId }
            _layers[idx] = layer.copy(texts = newTexts)
        }
        // Delete shape
        selection.selectedShapeId?.let { shapeId ->
            val newShapes = layer.shapes.filter { it.id != shapeId }
            _layers[idx] = layer.copy(shapes = newShapes)
        }

        // The selection is cleared before history is saved, so the snapshot holds no ids of
        // deleted items.
        clearSelection()
        saveHistory()
        saveDraft()
    }

    private fun finishRoom() {
        // Fewer than three corners cannot enclose an area. The partial room is discarded without
        // saving history.
        if (currentRoomCorners.size < 3) {
            drawingRoom = false
            currentRoomCorners = emptyList()
            return
        }
        val idx = activeLayerIndex
        // With an invalid layer index, drawing mode and the collected corners are kept as they
        // are.
        if (idx < 0 || idx >= _layers.size) return
        val layer = _layers[idx]
        val plan = layer.floorPlan

        // Corners and walls are built from the same point list, so their ids match and later point
        // drags move both.
        val wallPoints = currentRoomCorners.map { WallPoint(x = it.x, y = it.y) }.toMutableList()
        val newWalls = mutableListOf<Wall>()
        // The last corner connects back to the first to close the room
        for (i in wallPoints.indices) {
            val start = wallPoints[i]
            // The modulo closes the outline. With 4 corners, i = 3 gives end index 0, so the last
            // wall runs back to the first corner.
            val end = wallPoints[(i + 1) % wallPoints.size]
            newWalls.add(
                Wall(
                    startPoint = start,
                    endPoint = end,
                    thickness = toolSettings.wallThickness,
                    color = toolSettings.wallColor
                )
            )
        }

        val newRoom = Room(
            walls = newWalls,
            corners = wallPoints,
            fillColor = toolSettings.roomFillColor,
            name = "Room ${plan.rooms.size + 1}"
        )

        val newPlan = plan.copy(rooms = (plan.rooms + newRoom).toMutableList())
        _layers[idx] = layer.copy(floorPlan = newPlan)

        drawingRoom = false
        currentRoomCorners = emptyList()
        // The tool switches back to selection once the room is committed.
        currentTool = Tool.SELECT
        saveHistory()
        saveDraft()
    }

    /**
     * Drops the in-progress corners without recording history or a draft.
     */
    fun cancelRoom() {
        drawingRoom = false
        currentRoomCorners = emptyList()
    }

}
