package com.example.magicplan.viewmodel

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.AndroidViewModel
import com.example.magicplan.data.Layer
import com.example.magicplan.data.SelectionState
import com.example.magicplan.data.Wall
import com.example.magicplan.data.WallPoint

class CanvasViewModel(application: Application) : AndroidViewModel(application) {
    private var initialTouchPosition: Offset? = null
    private val _layers = mutableStateListOf<Layer>()
// Center of the currently selected item, or null if it is not found
    
    private fun getSelectedItemCenter(): Offset? {
       val activeLanding = _layers.getOrNull(activeLayerIndex) ?: return null
       // The checks follow a fixed order, so only the first non-null id counts when several are
       // set.
       return when {
           selection.selectedSymbolId != null -> activeLanding.symbols.find { it.id == selection.selectedSymbolId }?.position
           selection.selectedTextId != null -> activeLanding.texts.find { it.id == selection.selectedTextId }?.position
           selection.selectedShapeId != null -> activeLanding.shapes.find { it.id == selection.selectedShapeId }?.let {
               // A shape's center is the midpoint of its start and end. Start (0,0) and end
               // (100,40) give (50,20).
               Offset((it.start.x + it.end.x) / 2f, (it.start.y + it.end.y) / 2f)
           }
           selection.selectedOpeningId != null -> activeLanding.floorPlan.openings.find { it.id == selection.selectedOpeningId }?.position
           selection.selectedStairsId != null -> activeLanding.floorPlan.stairs.find { it.id == selection.selectedStairsId }?.position
           selection.selectedRoomId != null -> activeLanding.floorPlan.rooms.find { it.id == selection.selectedRoomId }?.center()
           else -> null
       }
    }
    
    fun cloneSelected() {
        val layerIdx = activeLayerIndex
        // An out-of-range layer index makes this a silent no-op.
        if (layerIdx < 0 || layerIdx >= _layers.size) return
        val layer = _layers[layerIdx]
        // The offset is fixed, not random. A symbol at (100,100) is cloned to (140,140).
        val randomOffset = Offset(40f, 40f)
        
        when {
            selection.selectedSymbolId != null -> {
                val item = layer.symbols.find { it.id == selection.selectedSymbolId } ?: return
                val newItem = item.copy(id = java.util.UUID.randomUUID().toString(), position = item.position + randomOffset)
                _layers[layerIdx] = layer.copy(symbols = layer.symbols + newItem)
                // The clone becomes the selection, so cloning again copies the copy, offset by
                // another 40.
                setSelection(SelectionState(selectedSymbolId = newItem.id))
                saveHistory()
                saveDraft()
            }
            selection.selectedTextId != null -> {
                val item = layer.texts.find { it.id == selection.selectedTextId } ?: return
                val newItem = item.copy(id = java.util.UUID.randomUUID().toString(), position = item.position + randomOffset)
                _layers[layerIdx] = layer.copy(texts = layer.texts + newItem)
                setSelection(SelectionState(selectedTextId = newItem.id))
                saveHistory()
                saveDraft()
            }
            selection.selectedShapeId != null -> {
                val item = layer.shapes.find { it.id == selection.selectedShapeId } ?: return
                val newItem = item.copy(id = java.util.UUID.randomUUID().toString(), start = item.start + randomOffset, end = item.end + randomOffset)
                _layers[layerIdx] = layer.copy(shapes = layer.shapes + newItem)
                setSelection(SelectionState(selectedShapeId = newItem.id))
                saveHistory()
                saveDraft()
            }
            selection.selectedOpeningId != null -> {
                val plan = layer.floorPlan
                val item = plan.openings.find { it.id == selection.selectedOpeningId } ?: return
                val newItem = item.copy(id = java.util.UUID.randomUUID().toString(), position = item.position + randomOffset)
                _layers[layerIdx] = layer.copy(floorPlan = plan.copy(openings = (plan.openings + newItem).toMutableList()))
                setSelection(SelectionState(selectedOpeningId = newItem.id))
                saveHistory()
                saveDraft()
            }
            selection.selectedStairsId != null -> {
                val plan = layer.floorPlan
                val item = plan.stairs.find { it.id == selection.selectedStairsId } ?: return
                val newItem = item.copy(id = java.util.UUID.randomUUID().toString(), position = item.position + randomOffset)
                _layers[layerIdx] = layer.copy(floorPlan = plan.copy(stairs = (plan.stairs + newItem).toMutableList()))
                setSelection(SelectionState(selectedStairsId = newItem.id))
                saveHistory()
                saveDraft()
            }
            // Selecting a room corner or wall also sets selectedRoomId, so the whole room is
            // cloned only when neither a wall nor a wall point is selected. Otherwise no branch
            // matches and nothing is cloned.
            selection.selectedRoomId != null && selection.selectedWallId == null && selection.selectedWallPointId == null -> {
                val plan = layer.floorPlan
                val item = plan.rooms.find { it.id == selection.selectedRoomId } ?: return
                // The walls are rebuilt from these copied corners rather than copied, so the
                // clone's walls use its own corners and not the original room's.
                val newCorners = item.corners.map { WallPoint(x = it.x + randomOffset.x, y = it.y + randomOffset.y) }.toMutableList()
                val newWalls = mutableListOf<Wall>()
                for (i in newCorners.indices) {
                    val start = newCorners[i]
                    // The modulo closes the outline by joining the last corner back to the first.
                    // With 4 corners the walls are 0-1, 1-2, 2-3 and 3-0. With no corners, no
                    // walls are built.
                    val end = newCorners[(i + 1) % newCorners.size]
                    // Every new wall gets the first original wall's thickness, or 10f if the room
                    // had no walls.
                    newWalls.add(Wall(startPoint = start, endPoint = end, thickness = item.walls.firstOrNull()?.thickness ?: 10f))
                }
                val newItem = item.copy(id = java.util.UUID.randomUUID().toString(), walls = newWalls, corners = newCorners)
                _layers[layerIdx] = layer.copy(floorPlan = plan.copy(rooms = (plan.rooms + newItem).toMutableList()))
                setSelection(SelectionState(selectedRoomId = newItem.id))
                saveHistory()
                saveDraft()
            }
        }
    }

    /**
     * The first hit wins, in this order: symbols, texts, shapes, openings, stairs, room corners,
     * room walls, room interiors, wall anchors, then wall edges. Each return inside forEach leaves
     * the whole function.
     */
    private fun trySelectItem(touchPoint: Offset): Boolean {
        val activeLayer = _layers.getOrNull(activeLayerIndex) ?: return false
        val plan = activeLayer.floorPlan

        // 1. Check Symbols
        activeLayer.symbols.forEach { s ->
            val hitSize = 25f * s.size
            if (Math.hypot((touchPoint.x - s.position.x).toDouble(), (touchPoint.y - s.position.y).toDouble()) < hitSize) {
                // SelectionState is filled by position as symbol, text, shape, room, wall, wall
                // point, opening, then stairs id.
                setSelection(SelectionState(s.id, null, null, null, null, null, null, null, false))
                // The touch is recorded only on a hit, and it is never cleared on a miss.
                initialTouchPosition = touchPoint
                return true
            }
        }

        // 2. Check Texts
        activeLayer.texts.forEach { t ->
            val hitSize = t.fontSize + 8f
            if (Math.hypot((touchPoint.x - t.position.x).toDouble(), (touchPoint.y - t.position.y).toDouble()) < hitSize) {
                setSelection(SelectionState(null, t.id, null, null, null, null, null, null, false))
                initialTouchPosition = touchPoint
                return true
            }
        }

        // 3. Check Shapes
        activeLayer.shapes.forEach { s ->
            val minX = kotlin.math.min(s.start.x, s.end.x) - 12f
            val maxX = kotlin.math.max(s.start.x, s.end.x) + 12f
            val minY = kotlin.math.min(s.start.y, s.end.y) - 12f
            val maxY = kotlin.math.max(s.start.y, s.end.y) + 12f
            if (touchPoint.x in minX..maxX && touchPoint.y in minY..maxY) {
                setSelection(SelectionState(null, null, s.id, null, null, null, null, null, false))
                initialTouchPosition = touchPoint
                return true
            }
        }

        // 4. Check Openings
        plan.openings.forEach { o ->
            if (Math.hypot((touchPoint.x - o.position.x).toDouble(), (touchPoint.y - o.position.y).toDouble()) < 35.0) {
                setSelection(SelectionState(null, null, null, null, null, null, o.id, null, false))
                initialTouchPosition = touchPoint
                return true
            }
        }

        // 5. Check Stairs
        plan.stairs.forEach { s ->
            if (Math.hypot((touchPoint.x - s.position.x).toDouble(), (touchPoint.y - s.position.y).toDouble()) < 50.0) {
                setSelection(SelectionState(null, null, null, null, null, null, null, s.id, false))
                initialTouchPosition = touchPoint
                return true
            }
        }

        // 6. Check Rooms (Corners & Edges)
        plan.rooms.forEach { r ->
            r.corners.forEach { c ->
                if (c.distanceTo(touchPoint) < 18f) {
                    setSelection(SelectionState(null, null, null, r.id, null, c.id, null, null, false))
                    initialTouchPosition = touchPoint
                    return true
                }
            }
        }
        // All room corners are checked before any room wall. A corner of a later room therefore
        // beats a wall of an earlier one.
        plan.rooms.forEach { r ->
            r.walls.forEach { w ->
                if (w.containsPoint(touchPoint, 12f)) {
                    setSelection(SelectionState(null, null, null, r.id, w.id, null, null, null, false))
                    initialTouchPosition = touchPoint
                    return true
                }
            }
        }
        plan.rooms.forEach { r ->
            if (r.containsPoint(touchPoint)) {
                setSelection(SelectionState(null, null, null, r.id, null, null, null, null, false))
                initialTouchPosition = touchPoint
                return true
            }
        }

        // 7. Check Walls (Anchors & Edges)
        plan.walls.forEach { w ->
            if (w.startPoint.distanceTo(touchPoint) < 18f) {
                setSelection(SelectionState(null, null, null, null, w.id, w.startPoint.id, null, null, false))
                initialTouchPosition = touchPoint
                return true
            }
            if (w.endPoint.distanceTo(touchPoint) < 18f) {
                setSelection(SelectionState(null, null, null, null, w.id, w.endPoint.id, null, null, false))
                initialTouchPosition = touchPoint
                return true
            }
        }
        // Anchors of all free walls are checked before any wall edge, so a shared endpoint is
        // picked before the wall running past it.
        plan.walls.forEach { w ->
            if (w.containsPoint(touchPoint, 12f)) {
                setSelection(SelectionState(null, null, null, null, w.id, null, null, null, false))
                initialTouchPosition = touchPoint
                return true
            }
        }

        // A miss also drops any earlier selection.
        clearSelection()
        return false
    }

}
