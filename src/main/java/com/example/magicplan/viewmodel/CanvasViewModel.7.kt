package com.example.magicplan.viewmodel

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.AndroidViewModel
import com.example.magicplan.data.BackgroundImage
import com.example.magicplan.data.FloorPlan
import com.example.magicplan.data.Layer
import com.example.magicplan.data.Opening
import com.example.magicplan.data.OpeningType
import com.example.magicplan.data.Shape
import com.example.magicplan.data.Stairs
import com.example.magicplan.data.Stroke
import com.example.magicplan.data.Symbol
import com.example.magicplan.data.SymbolType
import com.example.magicplan.data.TextElement
import com.example.magicplan.data.Tool
import com.example.magicplan.data.Wall
import com.example.magicplan.data.WallPoint
import kotlin.math.hypot

/**
 * Every edit builds a new Layer with copy() and writes it back into _layers by index. Replacing
 * the element is the change the state list reports to observers.
 */
class CanvasViewModel(application: Application) : AndroidViewModel(application) {
    private val _layers = mutableStateListOf<Layer>()

    private var pendingTextPosition: Offset? = null

    /**
     * The top of undoStack is always the current layers, pushed after each edit. Undo therefore
     * needs at least two entries: the baseline plus one change.
     */
    private val undoStack = mutableListOf<List<Layer>>()
    private val redoStack = mutableListOf<List<Layer>>()
    private val maxHistory: Int

    private fun addWall(start: Offset, end: Offset) {
        val idx = activeLayerIndex
        if (idx < 0 || idx >= _layers.size) return
        val layer = _layers[idx]
        val fp = layer.floorPlan

        var snappedStart = WallPoint(x = start.x, y = start.y)
        var snappedEnd = WallPoint(x = end.x, y = end.y)

        // Snap both ends to nearby wall endpoints and room corners
        for (wall in fp.walls) {
            // Later matches overwrite earlier ones, so the last wall in the list within
            // snapDistance wins, not the nearest one.
            if (wall.startPoint.distanceTo(start) < toolSettings.snapDistance) {
                snappedStart = wall.startPoint
            }
            if (wall.endPoint.distanceTo(start) < toolSettings.snapDistance) {
                snappedStart = wall.endPoint
            }
            if (wall.startPoint.distanceTo(end) < toolSettings.snapDistance) {
                snappedEnd = wall.startPoint
            }
            if (wall.endPoint.distanceTo(end) < toolSettings.snapDistance) {
                snappedEnd = wall.endPoint
            }
        }

        // Room corners are checked after wall endpoints, so a corner in range takes priority over
        // a wall endpoint.
        for (room in fp.rooms) {
            for (corner in room.corners) {
                if (corner.distanceTo(start) < toolSettings.snapDistance) {
                    snappedStart = corner
                }
                if (corner.distanceTo(end) < toolSettings.snapDistance) {
                    snappedEnd = corner
                }
            }
        }

        val wall = Wall(
            startPoint = snappedStart,
            endPoint = snappedEnd,
            thickness = toolSettings.wallThickness,
            color = toolSettings.wallColor
        )

        val newFp = fp.copy(walls = fp.walls.toMutableList().apply { add(wall) })
        _layers[idx] = layer.copy(floorPlan = newFp)
        saveHistory()
        saveDraft()
    }

    private fun placeOpening(type: Tool, position: Offset) {
        val idx = activeLayerIndex
        if (idx < 0 || idx >= _layers.size) return
        val layer = _layers[idx]
        val fp = layer.floorPlan

        val openingType = when (type) {
            Tool.DOOR -> OpeningType.DOOR
            Tool.DOUBLE_DOOR -> OpeningType.DOUBLE_DOOR
            Tool.WINDOW -> OpeningType.WINDOW
            else -> OpeningType.DOOR
        }
        val width = when (type) {
            Tool.DOOR -> toolSettings.doorWidth
            Tool.DOUBLE_DOOR -> toolSettings.doubleDoorWidth
            Tool.WINDOW -> toolSettings.windowWidth
            else -> 80f
        }

        // Attach the opening to the wall under the position whose midpoint is closest
        var nearestWallId: String? = null
        // Room walls replace a plain wall only when strictly closer, so on a tie the first
        // candidate is kept. Distance is measured to the wall's midpoint, not to the nearest point
        // on it. With no wall within 40f, wallId stays null.
        var minDist = Float.MAX_VALUE
        fp.walls.forEach { wall ->
            if (wall.containsPoint(position, 40f)) {
                val dist = hypot(position.x - wall.midPoint().x, position.y - wall.midPoint().y)
                if (dist < minDist) {
                    minDist = dist
                    nearestWallId = wall.id
                }
            }
        }
        fp.rooms.forEach { room ->
            room.walls.forEach { wall ->
                if (wall.containsPoint(position, 40f)) {
                    val dist = hypot(position.x - wall.midPoint().x, position.y - wall.midPoint().y)
                    if (dist < minDist) {
                        minDist = dist
                        nearestWallId = wall.id
                    }
                }
            }
        }

        val opening = Opening(
            type = openingType,
            position = position,
            width = width,
            wallId = nearestWallId
        )

        val newFp = fp.copy(openings = fp.openings.toMutableList().apply { add(opening) })
        _layers[idx] = layer.copy(floorPlan = newFp)
        saveHistory()
        saveDraft()
    }

    private fun placeStairs(position: Offset) {
        val idx = activeLayerIndex
        if (idx < 0 || idx >= _layers.size) return
        val layer = _layers[idx]
        val fp = layer.floorPlan

        val stairs = Stairs(
            position = position,
            width = toolSettings.stairsWidth,
            height = toolSettings.stairsHeight,
            direction = stairsDirection
        )

        val newFp = fp.copy(stairs = fp.stairs.toMutableList().apply { add(stairs) })
        _layers[idx] = layer.copy(floorPlan = newFp)
        saveHistory()
        saveDraft()
    }

    private fun addStrokeToCurrentLayer(stroke: Stroke) {
        val idx = activeLayerIndex
        if (idx < 0 || idx >= _layers.size) return
        val layer = _layers[idx]
        _layers[idx] = layer.copy(strokes = layer.strokes + stroke)
        saveHistory()
    }

    private fun addShapeToCurrentLayer(shape: Shape) {
        val idx = activeLayerIndex
        if (idx < 0 || idx >= _layers.size) return
        val layer = _layers[idx]
        _layers[idx] = layer.copy(shapes = layer.shapes + shape)
        saveHistory()
    }

    private fun placeSymbol(symbolType: SymbolType, position: Offset) {
        val idx = activeLayerIndex
        if (idx < 0 || idx >= _layers.size) return
        val layer = _layers[idx]

        val symbol = Symbol(
            type = symbolType,
            position = position,
            size = toolSettings.symbolSize,
            color = currentColor.toArgb()
        )
        _layers[idx] = layer.copy(symbols = layer.symbols + symbol)
        saveHistory()
    }

    fun addText() {
        if (pendingTextPosition == null) return
        // Blank input only closes the dialog. textInput and pendingTextPosition are left as they
        // were.
        if (textInput.isBlank()) {
            showTextDialog = false
            return
        }
        val idx = activeLayerIndex
        if (idx in 0 until _layers.size) {
            val layer = _layers[idx]
            val text = TextElement(
                text = textInput,
                position = pendingTextPosition!!,
                fontSize = toolSettings.textSize,
                color = currentColor.toArgb()
            )
            _layers[idx] = layer.copy(texts = layer.texts + text)
            saveHistory()
            saveDraft()
        }
        textInput = ""
        showTextDialog = false
        pendingTextPosition = null
        // This runs even when no layer is active, so the tool always returns to SELECT after a
        // non-blank submit.
        setCurrentTool(Tool.SELECT)
    }

    fun cancelTextDialog() {
        textInput = ""
        showTextDialog = false
        pendingTextPosition = null
    }

    fun setBackgroundImage(bitmap: Bitmap?) {
        backgroundImage = if (bitmap != null) {
            BackgroundImage(bitmap = bitmap)
        } else null
    }

    fun updateBackgroundOpacity(opacity: Float) {
        backgroundImage?.let {
            // The floor of 0.1 keeps the image visible. Hiding it goes through
            // toggleBackgroundVisibility.
            backgroundImage = it.copy(opacity = opacity.coerceIn(0.1f, 1f))
        }
    }

    fun toggleBackgroundVisibility() {
        backgroundImage?.let {
            backgroundImage = it.copy(visible = !it.visible)
        }
    }

    fun removeBackgroundImage() {
        // After recycle() the bitmap can no longer be drawn, so the reference is dropped right
        // away.
        backgroundImage?.bitmap?.recycle()
        backgroundImage = null
    }

    fun addLayer() {
        val newLayer = Layer(name = "Layer ${_layers.size + 1}")
        // New layers go in at index 0 and become active. Names come from the count, so they can
        // repeat after a deletion.
        _layers.add(0, newLayer)
        activeLayerIndex = 0
        saveHistory()
        saveDraft()
    }

    fun deleteLayer(index: Int) {
        // At least one layer always remains.
        if (_layers.size <= 1 || index !in 0 until _layers.size) return
        _layers.removeAt(index)
        // The index is not shifted. Deleting a layer below the active one makes the index refer to
        // the following layer.
        activeLayerIndex = activeLayerIndex.coerceIn(0, _layers.size - 1)
        saveHistory()
        saveDraft()
    }

    fun selectLayer(index: Int) {
        if (index in 0 until _layers.size) {
            activeLayerIndex = index
            clearSelection()
        }
    }

    fun toggleLayerVisibility(index: Int) {
        if (index !in 0 until _layers.size) return
        // Visibility and opacity changes are not recorded as history steps or saved to the draft.
        _layers[index] = _layers[index].copy(visible = !_layers[index].visible)
    }

    fun updateLayerOpacity(index: Int, opacity: Float) {
        if (index !in 0 until _layers.size) return
        _layers[index] = _layers[index].copy(opacity = opacity.coerceIn(0f, 1f))
    }

    fun moveLayerUp(index: Int) {
        if (index <= 0) return
        val layer = _layers[index]
        _layers[index] = _layers[index - 1]
        _layers[index - 1] = layer
        // The active selection follows the moved layer. Moving down does the same.
        activeLayerIndex = index - 1
        saveHistory()
    }

    fun moveLayerDown(index: Int) {
        if (index >= _layers.size - 1) return
        val layer = _layers[index]
        _layers[index] = _layers[index + 1]
        _layers[index + 1] = layer
        activeLayerIndex = index + 1
        saveHistory()
    }

    fun toggleGrid() { showGrid = !showGrid }

    fun updateGridSize(size: Int) {
        gridSize = size.coerceIn(10, 100)
    }

    private fun saveHistory() {
        // Snapshots are new lists, so writing a layer into _layers later leaves stored entries
        // unchanged. When more than maxHistory entries exist, the oldest is dropped. Any new edit
        // discards the redo branch.
        undoStack.add(_layers.map { it.copy() })
        if (undoStack.size > maxHistory) undoStack.removeAt(0)
        redoStack.clear()
        updateHistoryState()
    }

    fun undo() {
        if (undoStack.size <= 1) return
        // The current state moves to redo, and the entry beneath it becomes the layers shown.
        redoStack.add(undoStack.removeLast())
        _layers.clear()
        _layers.addAll(undoStack.last().map { it.copy() })
        activeLayerIndex = activeLayerIndex.coerceIn(0, _layers.size - 1)
        updateHistoryState()
        saveDraft()
    }

    fun redo() {
        if (redoStack.isEmpty()) return
        val state = redoStack.removeLast()
        // The redone state becomes the new top of undoStack, keeping the top-equals-current rule.
        undoStack.add(state)
        _layers.clear()
        _layers.addAll(state.map { it.copy() })
        activeLayerIndex = activeLayerIndex.coerceIn(0, _layers.size - 1)
        updateHistoryState()
        saveDraft()
    }

    private fun updateHistoryState() {
        canUndo = undoStack.size > 1
        canRedo = redoStack.isNotEmpty()
    }

    fun clearCurrentLayer() {
        if (activeLayerIndex in 0 until _layers.size) {
            _layers[activeLayerIndex] = _layers[activeLayerIndex].copy(
                strokes = emptyList(), shapes = emptyList(),
                symbols = emptyList(), texts = emptyList(),
                floorPlan = FloorPlan()
            )
            saveHistory()
            saveDraft()
        }
    }

    fun clearAll() {
        _layers.clear()
        _layers.add(Layer(name = "Layer 1"))
        activeLayerIndex = 0
        // History is kept, so clearing everything can be undone.
        saveHistory()
        saveDraft()
    }

}
