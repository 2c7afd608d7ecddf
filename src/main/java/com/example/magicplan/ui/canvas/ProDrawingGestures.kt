package com.example.magicplan.ui.canvas

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import com.example.magicplan.data.Tool
import com.example.magicplan.viewmodel.CanvasViewModel

import kotlin.math.hypot

/**
 * Drawing gestures for the canvas:
 * - Single pointer + tool = begin/continue a drawing stroke
 * - Single pointer + MOVE tool = pan (no drawing)
 * - Two-finger pinch = always zooms (works in any mode)
 * - Two-finger drag = always pans (works in any mode)
 */
internal suspend fun AwaitPointerEventScope.proDrawingGestures(
    viewModel: CanvasViewModel,
    lastCentroid: MutableState<Offset>,
    lastDistance: MutableFloatState
) {
    // Unconsumed is not required, so the gesture still starts when another handler has already
    // consumed the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    lastCentroid.value = down.position
    // A zero distance makes the first two-finger event only record a baseline instead of zooming.
    lastDistance.floatValue = 0f
    var isDrawing = false
    var isPinching = false

    if (viewModel.currentTool != Tool.MOVE) {
        // A press on the selected item's green handle rotates it; anything else draws or selects.
        if (viewModel.isOnRotationHandle(down.position)) {
            viewModel.startRotation(down.position)
        } else {
            viewModel.startStroke(down.position)
        }
        isDrawing = true
    }

    do {
        val event = awaitPointerEvent()
        val pointers = event.changes
        // An event without changes ends the gesture without closing the stroke
        if (pointers.isEmpty()) return

        if (pointers.size >= 2) {
            isPinching = true
            // After a second finger lands, the stroke is not continued for the rest of this
            // gesture, even back on one finger; it is ended when the fingers lift.

            val p1 = pointers[0].position
            val p2 = pointers[1].position
            val distance = hypot(p2.x - p1.x, p2.y - p1.y)
            val focusX = (p1.x + p2.x) / 2f
            val focusY = (p1.y + p2.y) / 2f
            val centroid = Offset(focusX, focusY)

            if (lastDistance.floatValue > 0f && distance > 0f) {
                val zoom = distance / lastDistance.floatValue
                // Only moderate changes zoom: 200px to 260px gives 1.3, but a jump past double or
                // half is skipped.
                if (zoom in 0.5f..2.0f) viewModel.zoomAt(zoom, centroid)
            }

            // Large centroid jumps are ignored rather than panned
            val panDelta = centroid - lastCentroid.value
            if (panDelta.getDistance() < 100f) viewModel.pan(panDelta)

            lastDistance.floatValue = distance
            lastCentroid.value = centroid

            pointers.forEach { it.consume() }
        } else if (pointers.size == 1) {
            val pointer = pointers.first()
            if (viewModel.currentTool == Tool.MOVE) {
                viewModel.pan(pointer.position - lastCentroid.value)
                lastCentroid.value = pointer.position
            } else if (isDrawing && !isPinching) {
                viewModel.continueStroke(pointer.position)
            }
            if (pointer.pressed) pointer.consume()
            // Tracking the single finger keeps a later two-finger pan from jumping.
            lastCentroid.value = pointer.position
        }
    } while (pointers.any { it.pressed })

    // ROOM strokes are not ended here.
    if (isDrawing && viewModel.currentTool != Tool.ROOM) viewModel.endStroke()
}
