package com.example.magicplan.viewmodel

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.AndroidViewModel
import com.example.magicplan.data.Layer
import com.example.magicplan.data.PathPoint
import com.example.magicplan.data.Shape
import com.example.magicplan.data.Stroke
import com.example.magicplan.data.Tool
import com.example.magicplan.utils.PathSmoother
import java.util.UUID

class CanvasViewModel(application: Application) : AndroidViewModel(application) {
    private val _layers = mutableStateListOf(Layer())

    private val _currentPoints = mutableStateListOf<PathPoint>()
    private val _eraserPoints = mutableStateListOf<PathPoint>()
    
    // Drag state for moving selected objects
    private var dragStartPosition: Offset? = null

    private var rotationStartAngle: Float = 0f // Angle of the last rotation touch around the item center
    
    // Minimum drag distance to move object
    private val dragThreshold = 0f
    var initialTouchPosition: Offset? = null
        private set

    /**
     * Continue the current stroke
     * @param screenPos Touch position in screen coordinates
     */
    fun continueStroke(screenPos: Offset) {
        var canvasPos = screenToCanvas(screenPos)
        canvasPos = snapPoint(canvasPos)
        
        // Handle dragging logic for selected objects
        if (selection.isDragging || initialTouchPosition == null || !hasAnySelection()) {
            if (selection.isDragging && dragStartPosition != null) {
                // Enforce snapping for dragged objects
                val delta = canvasPos - dragStartPosition!!
                moveSelectedItem(delta)
                dragStartPosition = canvasPos
                return
            }
            
            // Handle rotation
            if (selection.isRotating && dragStartPosition != null) {
                rotateSelectedItem(canvasPos)
                return
            }
            
            when (currentTool) {
                Tool.PEN, Tool.PENCIL, Tool.HIGHLIGHTER, Tool.ERASER, Tool.WIRE -> {
                    // Apply smoothing to freehand strokes
                    if (currentTool == Tool.PEN || currentTool == Tool.PENCIL || currentTool == Tool.HIGHLIGHTER || currentTool == Tool.WIRE) {
                        // Simple smoothing using recent points
                        if (_currentPoints.isNotEmpty()) {
                            val recentPoints = _currentPoints.takeLast(3).map { it.toOffset() }
                            // Smoothing blends the new point with up to the last three recorded
                            // points, which are themselves already smoothed.
                            canvasPos = PathSmoother.smoothPoint(canvasPos, recentPoints)
                        }
                        _currentPoints.add(PathPoint.fromOffset(canvasPos))
                    } else {
                        // Eraser - also smooth the recorded path
                        var smoothedPos = canvasPos
                        if (_eraserPoints.isNotEmpty()) {
                            val recentPoints = _eraserPoints.takeLast(3).map { it.toOffset() }
                            smoothedPos = PathSmoother.smoothPoint(canvasPos, recentPoints)
                        }
                        _eraserPoints.add(PathPoint.fromOffset(smoothedPos))
                        // Real-time erase: remove stroke points near eraser path
                        performRealTimeErase(canvasPos)
                    }
                }
                Tool.WALL -> {
                    currentShapeEnd = canvasPos
                }
                Tool.RECTANGLE, Tool.ELLIPSE, Tool.LINE, Tool.ARROW -> {
                    currentShapeEnd = canvasPos
                }
                else -> {}
            }
            return
        }
        
        // Check for drag threshold
        val distance = Math.hypot(
            (canvasPos.x - initialTouchPosition!!.x).toDouble(),
            (canvasPos.y - initialTouchPosition!!.y).toDouble()
        )

        // With the threshold at zero, any nonzero movement starts a drag. This first call only
        // records the start point, so the item first moves on the next call.
        if (distance > dragThreshold) {
            selection = selection.copy(isDragging = true)
            dragStartPosition = canvasPos
        }
    }

    /**
     * End the current stroke
     */
    fun endStroke() {
        initialTouchPosition = null
        
        // A finished move or rotation records one history entry for the whole gesture and returns
        // early so no stroke or shape is committed.
        if (selection.isDragging || selection.isRotating) {
            selection = selection.copy(isDragging = false, isRotating = false)
            dragStartPosition = null
            saveHistory()
            saveDraft()
            return
        }
        
        when (currentTool) {
            Tool.PEN, Tool.PENCIL, Tool.HIGHLIGHTER -> {
                // Strokes with fewer than two points are discarded; the buffer is cleared either
                // way.
                if (_currentPoints.size >= 2) {
                    val stroke = Stroke(
                        points = _currentPoints.toList(),
                        color = getCurrentColor().toArgb(),
                        width = toolSettings.penSize
                    )
                    addStrokeToCurrentLayer(stroke)
                }
                _currentPoints.clear()
            }
            Tool.WIRE -> {
                if (_currentPoints.size >= 2) {
                    val stroke = Stroke(
                        points = _currentPoints.toList(),
                        color = toolSettings.wireColor,
                        width = toolSettings.wireSize,
                        isWire = true
                    )
                    addStrokeToCurrentLayer(stroke)
                }
                _currentPoints.clear()
            }
            Tool.ERASER -> {
                // Erasing edits layers live while moving without recording history, so history and
                // draft are saved once here at lift.
                isErasing = false
                _eraserPoints.clear()
                saveHistory()
                saveDraft()
            }
            Tool.WALL -> {
                // A wall whose end equals its start is not added.
                if (currentShapeStart != null && currentShapeEnd != null && currentShapeStart != currentShapeEnd) {
                    val start = currentShapeStart!!
                    val end = currentShapeEnd!!
                    addWall(start, end)
                }
                currentShapeStart = null
                currentShapeEnd = null
            }
            Tool.RECTANGLE, Tool.ELLIPSE, Tool.LINE, Tool.ARROW -> {
                // Zero-size shapes are not added.
                if (currentShapeStart != null && currentShapeEnd != null && currentShapeStart != currentShapeEnd) {
                    val shape = Shape(
                        type = currentTool, start = currentShapeStart!!, end = currentShapeEnd!!,
                        color = getCurrentColor().toArgb(), strokeWidth = toolSettings.penSize
                    )
                    addShapeToCurrentLayer(shape)
                }
                currentShapeStart = null
                currentShapeEnd = null
            }
            else -> {}
        }
        saveDraft()
    }

    /**
     * Real-time erase: split strokes so erased parts disappear visually.
     * Instead of removing the whole stroke, we cut it into segments and
     * only keep the non-erased parts.
     */
    private fun performRealTimeErase(eraserCenter: Offset) {
        val layerIndex = activeLayerIndex
        // An out-of-range active layer index makes the eraser do nothing.
        if (layerIndex < 0 || layerIndex >= _layers.size) return
        val layer = _layers[layerIndex]
        val eraserRadius = toolSettings.eraserSize / 2f
        val newStrokes = mutableListOf<Stroke>()
        var anyChanged = false

        for (stroke in layer.strokes) {
            val erasedIndices = mutableListOf<Int>()
            for ((idx, pt) in stroke.points.withIndex()) {
                val dist = Math.hypot(
                    (pt.x - eraserCenter.x).toDouble(),
                    (pt.y - eraserCenter.y).toDouble()
                )
                // The test is strict, so a point exactly on the eraser edge is kept.
                if (dist < eraserRadius) erasedIndices.add(idx)
            }
            if (erasedIndices.isEmpty()) {
                newStrokes.add(stroke)
                continue
            }
            // Split stroke at erased indices
            anyChanged = true
            val segments = splitStrokeByIndices(stroke.points, erasedIndices)
            for (seg in segments) {
                if (seg.size >= 2) {
                    // Each surviving segment gets a fresh id, so one erased stroke can become
                    // several distinct strokes.
                    newStrokes.add(stroke.copy(id = UUID.randomUUID().toString(), points = seg))
                }
            }
        }

        // Also remove shapes whose center is near the eraser
        val newShapes = layer.shapes.filter { shape ->
            val cx = (shape.start.x + shape.end.x) / 2f
            val cy = (shape.start.y + shape.end.y) / 2f
            val dist = Math.hypot((cx - eraserCenter.x).toDouble(), (cy - eraserCenter.y).toDouble())
            val shapeRadius = Math.hypot(
                (shape.end.x - shape.start.x).toDouble(),
                (shape.end.y - shape.start.y).toDouble()
            ) / 2
            // A shape goes when its centre lies within the eraser radius plus a quarter of its
            // diagonal. Example: start (0,0), end (30,40) gives a diagonal of 50, so the reach is
            // eraserRadius + 12.5.
            if (dist <= eraserRadius + shapeRadius * 0.5) {
                anyChanged = true
                false
            } else {
                true
            }
        }

        // The layer entry is replaced only when something was erased, so moves that touch nothing
        // leave the state list untouched.
        if (anyChanged) {
            _layers[layerIndex] = layer.copy(strokes = newStrokes, shapes = newShapes)
        }
    }

    /**
     * Split a stroke's points at erased indices, returning segments of
     * contiguous non-erased points.
     */
    private fun splitStrokeByIndices(points: List<PathPoint>, erasedIndices: List<Int>): List<List<PathPoint>> {
        if (points.isEmpty()) return emptyList()
        val segments = mutableListOf<MutableList<PathPoint>>()
        var currentSegment = mutableListOf<PathPoint>()
        // Each hit index also removes two neighbours on each side, clamped to the stroke. Example:
        // a hit at index 5 in a 10-point stroke removes 3..7, leaving segments 0..2 and 8..9.
        val erasedSet = erasedIndices.flatMap { idx ->
            (idx - 2..idx + 2).filter { it in points.indices }
        }.toSet() // Also gap-break 2 neighbors on each side

        for ((idx, pt) in points.withIndex()) {
            if (idx in erasedSet) {
                // Runs shorter than two points are dropped, so isolated leftover points disappear.
                if (currentSegment.size >= 2) {
                    segments.add(currentSegment.toMutableList())
                }
                currentSegment = mutableListOf()
            } else {
                currentSegment.add(pt)
            }
        }
        if (currentSegment.size >= 2) segments.add(currentSegment.toMutableList())
        return segments
    }
    
    private fun hasAnySelection(): Boolean {
        return selection.selectedSymbolId != null ||
               selection.selectedTextId != null ||
               selection.selectedShapeId != null ||
               selection.selectedRoomId != null ||
               selection.selectedWallId != null ||
               selection.selectedWallPointId != null ||
               selection.selectedOpeningId != null ||
               selection.selectedStairsId != null
    }
    
    /**
     * Start rotating the selected item
     */
    fun startRotation(screenPos: Offset) {
        val canvasPos = screenToCanvas(screenPos)
        val center = getSelectedItemCenter()
        if (center != null) {
            // Stores the start angle in radians; rotation mode starts only when the selection has
            // a centre.
            rotationStartAngle = Math.atan2(
                (canvasPos.y - center.y).toDouble(),
                (canvasPos.x - center.x).toDouble()
            ).toFloat()
            selection = selection.copy(isRotating = true)
            dragStartPosition = canvasPos
        }
    }
    
    /**
     * Rotate selected item by the angle change around its center
     * since the last drag position.
     */
    private fun rotateSelectedItem(currentPos: Offset) {
        val center = getSelectedItemCenter() ?: return
        
        val currentAngle = Math.atan2(
            (currentPos.y - center.y).toDouble(),
            (currentPos.x - center.x).toDouble()
        ).toFloat()
        
        // Angles come from atan2, so crossing the negative x axis gives a step near ±360 degrees,
        // which the modulo in applyRotation reduces to an equivalent small turn.
        val delta = currentAngle - rotationStartAngle
        val degrees = Math.toDegrees(delta.toDouble()).toFloat()
        
        applyRotation(degrees)
        // The reference angle advances each call, so rotation is applied in increments.
        rotationStartAngle = currentAngle
    }

    /**
     * Public rotate function for gesture system.
     * Rotates the selected item by the given degrees and records history.
     */
    fun rotateSelected(degrees: Float) {
        // Unlike touch rotation, every call records its own history entry.
        applyRotation(degrees)
        saveHistory()
        saveDraft()
    }

    private fun applyRotation(degrees: Float) {
        val layerIndex = activeLayerIndex
        if (layerIndex < 0 || layerIndex >= _layers.size) return
        
        // Every branch below copies from this same snapshot of the layer.
        val layer = _layers[layerIndex]
        
        // Rotate symbol
        selection.selectedSymbolId?.let { id ->
            val updatedSymbols = layer.symbols.map { symbol ->
                if (symbol.id == id) {
                    // Kotlin's % keeps the sign of the sum, so rotation stays within (-360, 360)
                    // and may be negative.
                    symbol.copy(rotation = (symbol.rotation + degrees) % 360)
                } else symbol
            }
            _layers[layerIndex] = layer.copy(symbols = updatedSymbols)
        }
        
        // Rotate text
        selection.selectedTextId?.let { id ->
            val updatedTexts = layer.texts.map { text ->
                if (text.id == id) {
                    text.copy(rotation = (text.rotation + degrees) % 360)
                } else text
            }
            _layers[layerIndex] = layer.copy(texts = updatedTexts)
        }
        
        // Rotate shape
        selection.selectedShapeId?.let { id ->
            val updatedShapes = layer.shapes.map { shape ->
                if (shape.id == id) {
                    shape.copy(rotation = (shape.rotation + degrees) % 360)
                } else shape
            }
            _layers[layerIndex] = layer.copy(shapes = updatedShapes)
        }
        
        // Rotate opening
        selection.selectedOpeningId?.let { id ->
            val updatedOpenings = layer.floorPlan.openings.map { opening ->
                if (opening.id == id) {
                    opening.copy(rotation = (opening.rotation + degrees) % 360)
                } else opening
            }.toMutableList()
            _layers[layerIndex] = layer.copy(floorPlan = layer.floorPlan.copy(openings = updatedOpenings))
        }
        
        // Rotate stairs
        selection.selectedStairsId?.let { id ->
            val updatedStairs = layer.floorPlan.stairs.map { stairs ->
                if (stairs.id == id) {
                    stairs.copy(rotation = (stairs.rotation + degrees) % 360)
                } else stairs
            }.toMutableList()
            _layers[layerIndex] = layer.copy(floorPlan = layer.floorPlan.copy(stairs = updatedStairs))
        }
        
        // Rotate room (only when no wall or wall point is selected)
        if (selection.selectedRoomId != null && selection.selectedWallId == null && selection.selectedWallPointId == null) {
            val updatedRooms = layer.floorPlan.rooms.map { room ->
                if (room.id == selection.selectedRoomId) {
                    room.copy(rotation = (room.rotation + degrees) % 360)
                } else room
            }.toMutableList()
            _layers[layerIndex] = layer.copy(floorPlan = layer.floorPlan.copy(rooms = updatedRooms))
        }
    }
}
