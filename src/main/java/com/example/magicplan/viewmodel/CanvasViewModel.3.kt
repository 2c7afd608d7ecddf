package com.example.magicplan.viewmodel

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.AndroidViewModel
import com.example.magicplan.data.CanvasTransform
import com.example.magicplan.data.Layer
import com.example.magicplan.data.PathPoint
import com.example.magicplan.data.Room
import com.example.magicplan.data.SelectionState
import com.example.magicplan.data.StairsDirection
import com.example.magicplan.data.SymbolType
import com.example.magicplan.data.Tool
import com.example.magicplan.data.Wall
import com.example.magicplan.data.WallPoint
import kotlin.math.abs
import kotlin.math.hypot
import kotlinx.coroutines.flow.MutableStateFlow

class CanvasViewModel(application: Application) : AndroidViewModel(application) {

    private val canvasWidth: Int = 1080
    private val canvasHeight: Int = 1920

    // Canvas transform
    private val _transform = MutableStateFlow(CanvasTransform())

    // Layers
    private val _layers = mutableStateListOf<Layer>()

    // Current stroke being drawn
    private val _currentPoints = mutableStateListOf<PathPoint>()

    // Erase mode
    private val _eraserPoints = mutableStateListOf<PathPoint>()

    // Canvas position where the text dialog will place its text
    private var pendingTextPosition: Offset? = null

    // Transform operations
    fun zoomAt(zoomChange: Float, pivot: Offset) {
        val current = _transform.value
        // The scale is clamped before the new offset is computed, so the pivot stays fixed even
        // when the clamp applies.
        val newScale = (current.scale * zoomChange).coerceIn(0.1f, 20f)

        // The pivot is converted to canvas space with the old scale so the same canvas point can
        // be put back under the pivot at the new scale. Example: scale 1, offset 0, pivot (100,
        // 100), zoomChange 2 gives offset (-100, -100), and canvas point 100 still lands on screen
        // 100.
        val pivotX = (pivot.x - current.offsetX) / current.scale
        val pivotY = (pivot.y - current.offsetY) / current.scale

        val newOffsetX = pivot.x - pivotX * newScale
        val newOffsetY = pivot.y - pivotY * newScale

        _transform.value = CanvasTransform(
            scale = newScale,
            offsetX = newOffsetX,
            offsetY = newOffsetY
        )
    }

    fun pan(delta: Offset) {
        val current = _transform.value
        _transform.value = current.copy(
            offsetX = current.offsetX + delta.x,
            offsetY = current.offsetY + delta.y
        )
    }

    fun resetTransform() {
        _transform.value = CanvasTransform()
    }

    fun zoomIn() {
        // The center comes from the fixed 1080x1920 size, not the actual view size.
        val center = Offset(canvasWidth / 2f, canvasHeight / 2f)
        zoomAt(1.3f, center)
    }

    fun zoomOut() {
        val center = Offset(canvasWidth / 2f, canvasHeight / 2f)
        // 0.75 is not the inverse of 1.3: zooming in then out leaves the scale at 0.975 of where
        // it started.
        zoomAt(0.75f, center)
    }

    // Tool operations
    fun updateTool(tool: Tool) {
        // Switching tools cancels every in-progress mode, so no half-drawn room, erase or
        // placement carries over.
        currentTool = tool
        clearSelection()
        clearSymbolSelection()
        isDrawingRoom = false
        currentRoomCorners = emptyList()
        isErasing = false
        _eraserPoints.clear()
        isAddingCorner = false
        isPlacingQuickRoom = false
    }

    fun updateColor(color: Color) {
        currentColor = color
        toolSettings = toolSettings.copy(wallColor = color.toArgb())
    }

    fun updateSelectedSymbol(type: SymbolType) {
        selectedSymbol = type
        symbolPlaced = false
        currentTool = Tool.SYMBOL
    }

    fun clearSymbolSelection() {
        selectedSymbol = null
        symbolPlaced = false
    }

    fun updateStairsDirection(direction: StairsDirection) {
        stairsDirection = direction
    }

    fun startQuickRoomPlacement() {
        isPlacingQuickRoom = true
        currentTool = Tool.QUICK_ROOM
    }

    fun cancelQuickRoomPlacement() {
        isPlacingQuickRoom = false
    }

    fun addQuickRoom(centerPosition: Offset) {
        val layerIndex = activeLayerIndex
        // Tapping with no valid active layer does nothing.
        if (layerIndex < 0 || layerIndex >= _layers.size) return

        val layer = _layers[layerIndex]
        val floorPlan = layer.floorPlan

        val halfSize = toolSettings.quickRoomSize / 2
        // Corners go around the square in order, and wall i joins corner i to corner i + 1,
        // wrapping from the last corner back to the first.
        val corners = mutableListOf(
            WallPoint(x = centerPosition.x - halfSize, y = centerPosition.y - halfSize),
            WallPoint(x = centerPosition.x + halfSize, y = centerPosition.y - halfSize),
            WallPoint(x = centerPosition.x + halfSize, y = centerPosition.y + halfSize),
            WallPoint(x = centerPosition.x - halfSize, y = centerPosition.y + halfSize)
        )

        val walls = mutableListOf<Wall>()
        for (i in corners.indices) {
            val start = corners[i]
            val end = corners[(i + 1) % corners.size]
            walls.add(
                Wall(
                    startPoint = start,
                    endPoint = end,
                    thickness = toolSettings.wallThickness,
                    color = toolSettings.wallColor
                )
            )
        }

        val room = Room(
            walls = walls,
            corners = corners,
            fillColor = toolSettings.roomFillColor,
            name = "Room ${floorPlan.rooms.size + 1}"
        )

        _layers[layerIndex] = layer.copy(
            floorPlan = floorPlan.copy(rooms = (floorPlan.rooms + room).toMutableList())
        )

        // The new room is selected and the tool returns to SELECT, so the next tap does not place
        // another room.
        selection = SelectionState(selectedRoomId = room.id)
        isPlacingQuickRoom = false
        currentTool = Tool.SELECT
        saveHistory()
        saveDraft()
    }

    // Wall corner editing
    fun enableAddCornerMode() {
        isAddingCorner = true
    }

    fun disableAddCornerMode() {
        isAddingCorner = false
    }

    fun addCornerToSelectedWall(tapPosition: Offset) {
        val layerIndex = activeLayerIndex
        if (layerIndex < 0 || layerIndex >= _layers.size) return
        val selectedRoomId = selection.selectedRoomId ?: return
        val selectedWallId = selection.selectedWallId ?: return

        val layer = _layers[layerIndex]
        val floorPlan = layer.floorPlan

        val patchedRooms = floorPlan.rooms.map { room ->
            if (room.id != selectedRoomId) return@map room
            val wallIndex = room.walls.indexOfFirst { it.id == selectedWallId }
            if (wallIndex == -1) return@map room
            val wall = room.walls[wallIndex]

            val projection = projectPointOnLine(
                tapPosition,
                Offset(wall.startPoint.x, wall.startPoint.y),
                Offset(wall.endPoint.x, wall.endPoint.y)
            )

            val newCorner = WallPoint(x = projection.x, y = projection.y)
            // Inserting right after the wall's start corner keeps the corner ring in order, so the
            // new corner splits exactly that wall. If the start corner is not found, the new
            // corner goes at the end of the ring.
            val cornerIndex = room.corners.indexOfFirst { it.id == wall.startPoint.id }
            val updatedCorners = room.corners.toMutableList()
            if (cornerIndex != -1) {
                updatedCorners.add(cornerIndex + 1, newCorner)
            } else {
                updatedCorners.add(newCorner)
            }

            // Every wall of the room is rebuilt from the corner ring and takes the split wall's
            // thickness and color.
            val regeneratedWalls = mutableListOf<Wall>()
            for (i in updatedCorners.indices) {
                val start = updatedCorners[i]
                val end = updatedCorners[(i + 1) % updatedCorners.size]
                regeneratedWalls.add(
                    Wall(
                        startPoint = start,
                        endPoint = end,
                        thickness = wall.thickness,
                        color = wall.color
                    )
                )
            }

            room.copy(corners = updatedCorners, walls = regeneratedWalls)
        }

        _layers[layerIndex] = layer.copy(
            floorPlan = floorPlan.copy(rooms = patchedRooms.toMutableList())
        )
        // The walls were rebuilt, so the old wall selection is dropped.
        selection = selection.copy(selectedWallId = null)
        isAddingCorner = false
        saveHistory()
        saveDraft()
    }

    private fun projectPointOnLine(point: Offset, lineStart: Offset, lineEnd: Offset): Offset {
        val lineDx = lineEnd.x - lineStart.x
        val lineDy = lineEnd.y - lineStart.y
        val lengthSq = lineDx * lineDx + lineDy * lineDy
        // A zero-length wall has no direction to project onto.
        if (lengthSq == 0f) return lineStart
        // Keep the projected point away from the segment's end points
        val t = (((point.x - lineStart.x) * lineDx + (point.y - lineStart.y) * lineDy) / lengthSq)
            .coerceIn(0.15f, 0.85f)
        return Offset(lineStart.x + lineDx * t, lineStart.y + lineDy * t)
    }

    // Helper functions
    fun screenToCanvas(screenPos: Offset): Offset {
        // This is the inverse of screen = canvas * scale + offset.
        val t = _transform.value
        return Offset(
            (screenPos.x - t.offsetX) / t.scale,
            (screenPos.y - t.offsetY) / t.scale
        )
    }

    private fun snapPoint(point: Offset): Offset {
        if (!toolSettings.snapEnabled) return point

        // toInt truncates toward zero, so this picks the grid line on the zero side. Example:
        // gridSize 50 and x 120 give 100, which is kept only if 20 < snapDistance.
        val snappedX = ((point.x / gridSize).toInt() * gridSize).toFloat()
        val snappedY = ((point.y / gridSize).toInt() * gridSize).toFloat()

        val snapThreshold = toolSettings.snapDistance
        var finalX = if (abs(point.x - snappedX) < snapThreshold) snappedX else point.x
        var finalY = if (abs(point.y - snappedY) < snapThreshold) snappedY else point.y

        // Room corners and wall end points take precedence over the grid
        val layer = _layers.getOrNull(activeLayerIndex) ?: return Offset(finalX, finalY)
        // Distances are measured from the raw point, not the grid-snapped one. When several
        // targets are in range, the last one checked wins.
        layer.floorPlan.rooms.forEach { room ->
            for (c in room.corners) {
                if (hypot((point.x - c.x).toDouble(), (point.y - c.y).toDouble()) < snapThreshold) {
                    finalX = c.x
                    finalY = c.y
                }
            }
        }
        layer.floorPlan.walls.forEach { wall ->
            if (wall.startPoint.distanceTo(point) < snapThreshold) {
                finalX = wall.startPoint.x
                finalY = wall.startPoint.y
            }
            if (wall.endPoint.distanceTo(point) < snapThreshold) {
                finalX = wall.endPoint.x
                finalY = wall.endPoint.y
            }
        }

        return Offset(finalX, finalY)
    }

    // Stroke handling
    fun startStroke(screenPos: Offset) {
        val canvasPos = screenToCanvas(screenPos)
        val snappedPos = snapPoint(canvasPos)

        // Quick-room placement and corner insertion take the tap before any tool handling runs.
        if (isPlacingQuickRoom) {
            addQuickRoom(snappedPos)
            return
        }
        if (isAddingCorner && selection.selectedWallId != null) {
            addCornerToSelectedWall(snappedPos)
            return
        }

        when (currentTool) {
            Tool.SELECT, Tool.MOVE -> {
                trySelectItem(snappedPos)
            }
            Tool.PEN, Tool.BRUSH, Tool.PENCIL, Tool.WIRE -> {
                _currentPoints.clear()
                _currentPoints.add(PathPoint.fromOffset(snappedPos))
            }
            Tool.ERASER -> {
                isErasing = true
                _eraserPoints.clear()
                _eraserPoints.add(PathPoint.fromOffset(snappedPos))
                performRealTimeErase(snappedPos)
            }
            Tool.RECTANGLE, Tool.CIRCLE, Tool.LINE, Tool.POLYGON -> {
                currentShapeStart = snappedPos
                currentShapeEnd = snappedPos
            }
            Tool.WALL -> {
                currentShapeStart = snappedPos
                currentShapeEnd = snappedPos
            }
            Tool.ROOM -> {
                if (!isDrawingRoom) {
                    isDrawingRoom = true
                    currentRoomCorners = listOf(snappedPos)
                } else {
                    // Tapping near the first corner closes the room
                    if (currentRoomCorners.size >= 3) {
                        val firstCorner = currentRoomCorners.first()
                        val dist = hypot(
                            (snappedPos.x - firstCorner.x).toDouble(),
                            (snappedPos.y - firstCorner.y).toDouble()
                        )
                        if (dist < 30.0) {
                            finishRoom()
                            return
                        }
                    }
                    currentRoomCorners = currentRoomCorners + snappedPos
                }
            }
            Tool.DOOR, Tool.DOUBLE_DOOR, Tool.WINDOW -> {
                placeOpening(currentTool, snappedPos)
                currentTool = Tool.SELECT
            }
            Tool.STAIRS -> {
                placeStairs(snappedPos)
                currentTool = Tool.SELECT
            }
            Tool.TEXT -> {
                pendingTextPosition = snappedPos
                showTextDialog = true
            }
            Tool.SYMBOL -> {
                // Only one symbol is placed per selection. A new symbol must be picked before
                // another placement.
                if (!symbolPlaced && selectedSymbol != null) {
                    placeSymbol(selectedSymbol!!, snappedPos)
                    symbolPlaced = true
                    selectedSymbol = null
                    currentTool = Tool.SELECT
                }
            }
            else -> Unit
        }
    }
}
