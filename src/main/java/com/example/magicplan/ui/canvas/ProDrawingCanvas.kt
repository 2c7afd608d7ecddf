/*
 * Draws the floor-plan editor surface in Compose from the state held by CanvasViewModel and hands
 * all pointer input to proDrawingGestures. Drawing runs inside one pan-and-zoom transform, so
 * every helper below works in canvas coordinates, not screen pixels. Paint order decides what sits
 * on top: the page, the background image, the grid, each visible layer (its floor plan first, then
 * its strokes, shapes, symbols and texts), and then the in-progress previews for the active tool.
 * Smoothed stroke paths are cached by stroke id in a state map that a LaunchedEffect rebuilds, and
 * drawLayerContent falls back to smoothing a stroke itself when it has no cache entry.
 */
package com.example.magicplan.ui.canvas

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import com.example.magicplan.data.FloorPlan
import com.example.magicplan.data.Layer
import com.example.magicplan.data.Opening
import com.example.magicplan.data.OpeningType
import com.example.magicplan.data.SelectionState
import com.example.magicplan.data.Stairs
import com.example.magicplan.data.StairsDirection
import com.example.magicplan.data.Tool
import com.example.magicplan.data.ToolSettings
import com.example.magicplan.utils.PathSmoother
import com.example.magicplan.viewmodel.CanvasViewModel

/**
 * Reads the view model's state once per composition and draws it. The private DrawScope helpers
 * below it only draw and never change view-model state. Pointer handling is the only path that
 * feeds back into the model.
 */
@Composable
fun ProDrawingCanvas(
    viewModel: CanvasViewModel,
    modifier: Modifier = Modifier
) {
    // Collected as Compose State so that a pan or zoom published through the flow recomposes the
    // canvas, and the transform below picks up the new values.
    val canvasTransform by viewModel.transform.collectAsState()
    // These are plain reads of view-model properties. They are captured once per composition, and
    // the draw block below uses these snapshots.
    val currentPoints = viewModel.currentPoints
    val eraserPoints = viewModel.eraserPoints
    val isErasing = viewModel.isErasing
    val layers = viewModel.layers
    val selection = viewModel.selection
    val currentRoomCorners = viewModel.currentRoomCorners
    val isDrawingRoom = viewModel.isDrawingRoom
    val toolSettings = viewModel.toolSettings
    val isPlacingQuickRoom = viewModel.isPlacingQuickRoom
    val isAddingCorner = viewModel.isAddingCorner

    // Maps a stroke id to its smoothed Path. Because it is a mutableStateOf, each wholesale
    // replacement triggers a redraw with the new paths.
    var cachedPaths by remember { mutableStateOf<Map<String, Path>>(emptyMap()) }

    // Keyed on layers, so the effect restarts whenever that key changes and rebuilds the cache
    // from scratch instead of patching it. Until the new map is assigned, strokes missing from the
    // old map are smoothed on the fly in drawLayerContent.
    LaunchedEffect(layers) {
        val newCache = mutableMapOf<String, Path>()
        for (layer in layers) {
            for (stroke in layer.strokes) {
                // Strokes with fewer than two points get no cache entry. drawLayerContent then
                // hands their points to PathSmoother directly on every draw.
                if (stroke.points.size >= 2) {
                    newCache[stroke.id] = PathSmoother.createSmoothPath(stroke.points)
                }
            }
        }
        // The map is swapped in one assignment, so the draw pass never sees a half-built cache. It
        // also drops entries for strokes that no longer exist.
        cachedPaths = newCache
    }

    // Both holders are remembered outside the gesture loop, so their values carry over from one
    // awaitEachGesture pass to the next. Only proDrawingGestures reads and writes them.
    val lastCentroid = remember { mutableStateOf(Offset.Zero) }
    val lastDistance = remember { mutableFloatStateOf(0f) }

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F5))
            .pointerInput(viewModel.currentTool) {
                // Waits for each new gesture, down to all pointers up, and runs the handler once
                // per gesture.
                awaitEachGesture {
                    proDrawingGestures(viewModel, lastCentroid, lastDistance)
                }
            }
    ) {
        // Translate then scale about the origin maps a canvas point p to offset + p * scale. For
        // example, with scale 2 and offsetX 100, canvas x 50 lands at screen x 200. Everything
        // drawn inside this block uses canvas units.
        withTransform({
            translate(canvasTransform.offsetX, canvasTransform.offsetY)
            scale(canvasTransform.scale, canvasTransform.scale, Offset.Zero)
        }) {
            // The page is a white rectangle from the origin, sized to the canvas. The grey
            // component background shows around it when the view is panned or zoomed out.
            drawRect(
                color = Color.White,
                size = Size(
                    viewModel.canvasWidth.toFloat(),
                    viewModel.canvasHeight.toFloat()
                )
            )

            // The image is drawn at the canvas origin at its own pixel size and is not scaled to
            // the page. It is skipped when hidden or when there is no bitmap.
            viewModel.backgroundImage?.let { bgImage ->
                if (bgImage.visible && bgImage.bitmap != null) {
                    drawImage(
                        image = bgImage.bitmap.asImageBitmap(),
                        alpha = bgImage.opacity
                    )
                }
            }

            // The grid is painted before all layers, so every layer's content covers it.
            if (viewModel.showGrid) {
                drawGrid(viewModel.gridSize, viewModel.canvasWidth, viewModel.canvasHeight)
            }

            // Hidden layers are skipped, and the list is reversed so that the first layer in
            // layers is drawn last and ends up on top. Within a layer, the floor plan is drawn
            // before the free content, so strokes and symbols overlay walls.
            layers.filter { it.visible }.reversed().forEach { layer ->
                drawFloorPlan(layer.floorPlan, layer.opacity, selection, toolSettings)
                drawLayerContent(layer, cachedPaths, selection, viewModel)
            }

            // The quick-room ghost is a dashed translucent square centred on the page, not under
            // the pointer. For example, a 2000 by 1000 canvas with size 300 puts its top-left at
            // (850, 350).
            if (isPlacingQuickRoom) {
                val roomSize = toolSettings.quickRoomSize
                drawRect(
                    color = Color(0xFF00AA00).copy(alpha = 0.3f),
                    topLeft = Offset(
                        viewModel.canvasWidth / 2f - roomSize / 2,
                        viewModel.canvasHeight / 2f - roomSize / 2
                    ),
                    size = Size(roomSize, roomSize),
                    style = Stroke(
                        width = 3f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(15f, 10f))
                    )
                )
            }

            // Outlines the room being built corner by corner, using the current wall thickness.
            if (isDrawingRoom && currentRoomCorners.isNotEmpty()) {
                drawRoomPreview(currentRoomCorners, toolSettings.wallThickness)
            }

            // The eraser's trail is drawn separately below, so it is excluded here. A single point
            // draws nothing until a second point arrives.
            if (currentPoints.size >= 2 && viewModel.currentTool != Tool.ERASER) {
                val path = PathSmoother.createSmoothPath(currentPoints)
                // The wire tool uses the wire colour and size from the settings. Every other
                // freehand tool uses the current colour and the pen size.
                val color = if (viewModel.currentTool == Tool.WIRE) {
                    Color(toolSettings.wireColor)
                } else {
                    viewModel.currentColor
                }
                val width = if (viewModel.currentTool == Tool.WIRE) {
                    toolSettings.wireSize
                } else {
                    toolSettings.penSize
                }
                drawPath(
                    path = path,
                    color = color,
                    style = Stroke(
                        width = width,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                        pathEffect = if (viewModel.currentTool == Tool.WIRE) {
                            // The dash is 15 on and 10 off with phase 0, the same pattern used for
                            // committed wire strokes in drawLayerContent, so the preview matches
                            // the stroke it becomes.
                            PathEffect.dashPathEffect(floatArrayOf(15f, 10f), 0f)
                        } else null
                    )
                )
            }

            // The eraser feedback is a faint trail along its path plus a cursor at the latest
            // point, drawn above all content so it stays visible.
            if (isErasing && eraserPoints.isNotEmpty()) {
                val lastPoint = eraserPoints.last()
                // The radius is half the eraser size, and the trail below is stroked at the full
                // size. This makes the cursor circle as wide as the swept band.
                val eraserRadius = toolSettings.eraserSize / 2

                // The trail needs at least two points to form a path. With one point, only the
                // cursor is drawn.
                if (eraserPoints.size >= 2) {
                    val eraserPath = PathSmoother.createSmoothPath(eraserPoints)
                    drawPath(
                        path = eraserPath,
                        color = Color(0xFFFF6B6B).copy(alpha = 0.2f),
                        style = Stroke(
                            width = toolSettings.eraserSize,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round
                        )
                    )
                }

                // The cursor is a translucent disc, a 2-pixel outline of the same radius, and an X
                // cross whose arms reach 8 pixels from the centre on each axis.
                drawCircle(
                    color = Color(0xFFFF6B6B).copy(alpha = 0.4f),
                    radius = eraserRadius,
                    center = Offset(lastPoint.x, lastPoint.y)
                )
                drawCircle(
                    color = Color(0xFFFF0000),
                    radius = eraserRadius,
                    center = Offset(lastPoint.x, lastPoint.y),
                    style = Stroke(width = 2f)
                )
                drawLine(
                    color = Color(0xFFFF0000),
                    start = Offset(lastPoint.x - 8f, lastPoint.y - 8f),
                    end = Offset(lastPoint.x + 8f, lastPoint.y + 8f),
                    strokeWidth = 2f
                )
                drawLine(
                    color = Color(0xFFFF0000),
                    start = Offset(lastPoint.x + 8f, lastPoint.y - 8f),
                    end = Offset(lastPoint.x - 8f, lastPoint.y + 8f),
                    strokeWidth = 2f
                )
            }

            // While adding a corner, the selected wall gets a dashed highlight 8 wider than the
            // wall, so 4 shows on each side. Only walls inside rooms on the active layer are
            // searched, and loose floorPlan.walls are not.
            if (isAddingCorner && selection.selectedWallId != null) {
                layers.getOrNull(viewModel.activeLayerIndex)?.floorPlan?.let { floorPlan ->
                    floorPlan.rooms.forEach { room ->
                        room.walls.find { it.id == selection.selectedWallId }?.let { wall ->
                            drawLine(
                                color = Color(0xFFFF9800),
                                start = Offset(wall.startPoint.x, wall.startPoint.y),
                                end = Offset(wall.endPoint.x, wall.endPoint.y),
                                strokeWidth = wall.thickness + 8f,
                                cap = StrokeCap.Round,
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(20f, 10f))
                            )
                        }
                    }
                }
            }

            // Start and end are both set while a shape or wall is being dragged. If either is
            // null, no drag preview is drawn.
            val drawStart = viewModel.currentShapeStart
            val drawEnd = viewModel.currentShapeEnd

            if (drawStart != null && drawEnd != null) {
                // A wall drag is previewed as a single straight line at the configured wall
                // thickness and colour, not as a shape.
                if (viewModel.currentTool == Tool.WALL) {
                    drawLine(
                        color = Color(toolSettings.wallColor),
                        start = drawStart,
                        end = drawEnd,
                        strokeWidth = toolSettings.wallThickness,
                        cap = StrokeCap.Round
                    )
                } else {
                    // Other tools go through the same helper used for committed shapes. The
                    // preview is always outlined at pen size, because filled is left at false.
                    drawShapePreview(
                        viewModel.currentTool,
                        drawStart,
                        drawEnd,
                        viewModel.currentColor,
                        toolSettings.penSize
                    )
                }
            }
        }
    }
}

/**
 * Draws a vertical line every gridSize canvas units from 0 to canvasWidth, and horizontal lines
 * likewise, with every fourth line thicker and darker. gridSize must be positive, because a step
 * of zero or less makes the range throw IllegalArgumentException.
 */
private fun DrawScope.drawGrid(
    gridSize: Int,
    canvasWidth: Int,
    canvasHeight: Int
) {
    val gridColor = Color(0xFFE8E8E8)
    val gridColorBold = Color(0xFFD0D0D0)

    // The range stops at the last multiple of gridSize that is not past the width. If canvasWidth
    // is not a multiple, the right edge gets no line.
    for (x in 0..canvasWidth step gridSize) {
        // Bold lines fall on multiples of four cells. For example, with gridSize 20, x = 0, 80 and
        // 160 are bold, while 20, 40 and 60 are thin.
        val isBold = x % (gridSize * 4) == 0
        drawLine(
            color = if (isBold) gridColorBold else gridColor,
            start = Offset(x.toFloat(), 0f),
            end = Offset(x.toFloat(), canvasHeight.toFloat()),
            strokeWidth = if (isBold) 1.5f else 0.5f
        )
    }

    for (y in 0..canvasHeight step gridSize) {
        val isBold = y % (gridSize * 4) == 0
        drawLine(
            color = if (isBold) gridColorBold else gridColor,
            start = Offset(0f, y.toFloat()),
            end = Offset(canvasWidth.toFloat(), y.toFloat()),
            strokeWidth = if (isBold) 1.5f else 0.5f
        )
    }
}

/**
 * Paints one layer's architectural content in a fixed order: all room fills first, then each
 * room's walls and handles, then loose walls, openings and stairs. Openings and stairs therefore
 * sit on top of walls. Selected items use a fixed highlight colour that ignores the layer's
 * opacity.
 */
private fun DrawScope.drawFloorPlan(
    floorPlan: FloorPlan,
    layerAlpha: Float,
    selection: SelectionState,
    toolSettings: ToolSettings
) {
    for (room in floorPlan.rooms) {
        // A room needs at least three corners to enclose an area. Smaller rooms get no fill, but
        // their walls are still drawn below.
        if (room.corners.size >= 3) {
            val path = Path().apply {
                moveTo(room.corners[0].x, room.corners[0].y)
                for (i in 1 until room.corners.size) {
                    lineTo(room.corners[i].x, room.corners[i].y)
                }
                close()
            }
            drawPath(
                path = path,
                color = if (room.id == selection.selectedRoomId && selection.selectedWallId == null) {
                    Color(0x400066FF)
                } else {
                    // copy replaces the fill colour's own alpha with 30 percent of the layer
                    // opacity. For example, a layer opacity of 0.8 gives alpha 0.24.
                    Color(room.fillColor).copy(alpha = layerAlpha * 0.3f)
                },
                style = Fill
            )
        }
    }

    // This pass runs after every fill has been painted, so no room's fill can cover another room's
    // wall.
    floorPlan.rooms.forEach { room ->
        room.walls.forEach { wall ->
            drawLine(
                color = if (wall.id == selection.selectedWallId) {
                    // The selected wall is drawn fully opaque, even on a faded layer.
                    Color(0xFF0066FF)
                } else {
                    Color(wall.color).copy(alpha = layerAlpha)
                },
                start = Offset(wall.startPoint.x, wall.startPoint.y),
                end = Offset(wall.endPoint.x, wall.endPoint.y),
                strokeWidth = wall.thickness,
                cap = StrokeCap.Round
            )
        }

        // The selected room shows a handle on every corner. Each handle is a coloured disc with a
        // white centre, and the corner matching selectedWallPointId is drawn larger and in a
        // different colour.
        if (room.id == selection.selectedRoomId) {
            room.corners.forEach { corner ->
                val isSelected = corner.id == selection.selectedWallPointId
                drawCircle(
                    color = if (isSelected) Color(0xFFFF6600) else Color(0xFF0066FF),
                    radius = if (isSelected) 14f else 10f,
                    center = Offset(corner.x, corner.y)
                )
                drawCircle(
                    color = Color.White,
                    radius = if (isSelected) 7f else 5f,
                    center = Offset(corner.x, corner.y)
                )
            }

            // The room's rotation handle sits 50 above room.getBounds().first's y, on the centre's x,
            // and is not rotated.
            val center = room.center()
            val topPoint = room.getBounds().first
            val rotHandleY = topPoint.y - 50f
            // The handle and its stem are drawn without the layer alpha and outside any rotation,
            // so they stay fully visible and upright.
            drawLine(
                color = Color(0xFF0066FF),
                start = center,
                end = Offset(center.x, rotHandleY),
                strokeWidth = 2f
            )
            drawCircle(
                color = Color(0xFF00CC00),
                radius = 14f,
                center = Offset(center.x, rotHandleY)
            )
            drawCircle(
                color = Color.White,
                radius = 7f,
                center = Offset(center.x, rotHandleY)
            )
        }
    }

    // Loose walls are not part of any room. Only these show endpoint handles when selected, and
    // room walls rely on the room's corner handles instead.
    floorPlan.walls.forEach { wall ->
        val isSelected = wall.id == selection.selectedWallId
        drawLine(
            color = if (isSelected) Color(0xFF0066FF) else Color(wall.color).copy(alpha = layerAlpha),
            start = Offset(wall.startPoint.x, wall.startPoint.y),
            end = Offset(wall.endPoint.x, wall.endPoint.y),
            strokeWidth = wall.thickness,
            cap = StrokeCap.Round
        )

        if (isSelected) {
            listOf(wall.startPoint, wall.endPoint).forEach { point ->
                val isPointSelected = point.id == selection.selectedWallPointId
                drawCircle(
                    color = if (isPointSelected) Color(0xFFFF6600) else Color(0xFF0066FF),
                    radius = if (isPointSelected) 14f else 10f,
                    center = Offset(point.x, point.y)
                )
                drawCircle(
                    color = Color.White,
                    radius = if (isPointSelected) 7f else 5f,
                    center = Offset(point.x, point.y)
                )
            }
        }
    }

    // Openings are drawn after all walls, so the white gap each one paints can hide the wall
    // beneath it.
    floorPlan.openings.forEach { opening ->
        val isSelected = opening.id == selection.selectedOpeningId
        drawOpening(opening, isSelected, layerAlpha)
    }

    floorPlan.stairs.forEach { stairsItem ->
        val isSelected = stairsItem.id == selection.selectedStairsId
        drawStairs(stairsItem, isSelected, layerAlpha)
    }
}

/**
 * Draws a door, double door or window symbol centred on the opening's position. Everything,
 * including the selection halo and handle, is drawn inside one rotation about that position, so it
 * all turns with the opening.
 */
private fun DrawScope.drawOpening(
    opening: Opening,
    isSelected: Boolean,
    alpha: Float
) {
    val x = opening.position.x
    val y = opening.position.y
    val width = opening.width
    val halfWidth = width / 2
    val rotation = opening.rotation

    rotate(degrees = rotation, pivot = Offset(x, y)) {
        // A white band 30 tall and as wide as the opening, centred on the position. It blanks out
        // the wall under the opening before the symbol is drawn.
        drawRect(
            color = Color.White,
            topLeft = Offset(x - halfWidth, y - 15),
            size = Size(opening.width, 30f)
        )

        val color = if (isSelected) Color(0xFF0066FF) else Color(0xFF333333).copy(alpha = alpha)
        val strokeWidth = if (isSelected) 3f else 2f

        when (opening.type) {
            // The arc is a quarter circle of radius halfWidth centred at (x, y + 12). It starts at
            // 180° and sweeps 90° clockwise in y-down coordinates. For example, a width of 80 runs
            // from (x - 40, y + 12) to (x, y - 28).
            OpeningType.DOOR -> {
                val path = Path().apply {
                    moveTo(x - halfWidth, y + 12)
                    arcTo(
                        Rect(
                            left = x - halfWidth,
                            top = y - halfWidth + 12,
                            right = x + halfWidth,
                            bottom = y + halfWidth + 12
                        ),
                        180f,
                        90f,
                        false
                    )
                }
                drawPath(path = path, color = color, style = Stroke(width = strokeWidth))
                // A vertical line of length halfWidth rises from the arc's starting point, (x -
                // halfWidth, y + 12).
                drawLine(
                    color = color,
                    start = Offset(x - halfWidth, y + 12),
                    end = Offset(x - halfWidth, y - halfWidth + 12),
                    strokeWidth = strokeWidth
                )
            }

            // Two quarter arcs of radius halfWidth / 2 both start at the middle point (x, y + 12)
            // and rise outward in opposite directions. The negative sweep of the first one mirrors
            // the second. For example, a width of 80 gives arcs ending at (x - 20, y - 8) and (x +
            // 20, y - 8).
            OpeningType.DOUBLE_DOOR -> {
                val path1 = Path().apply {
                    moveTo(x, y + 12)
                    arcTo(
                        Rect(
                            left = x - halfWidth,
                            top = y - halfWidth / 2 + 12,
                            right = x,
                            bottom = y + halfWidth / 2 + 12
                        ),
                        0f,
                        -90f,
                        false
                    )
                }
                drawPath(path = path1, color = color, style = Stroke(width = strokeWidth))

                val path2 = Path().apply {
                    moveTo(x, y + 12)
                    arcTo(
                        Rect(
                            left = x,
                            top = y - halfWidth / 2 + 12,
                            right = x + halfWidth,
                            bottom = y + halfWidth / 2 + 12
                        ),
                        180f,
                        90f,
                        false
                    )
                }
                drawPath(path = path2, color = color, style = Stroke(width = strokeWidth))
            }

            OpeningType.WINDOW -> {
                drawLine(
                    color = color,
                    start = Offset(x - halfWidth, y - 4),
                    end = Offset(x + halfWidth, y - 4),
                    strokeWidth = 4f
                )
                drawLine(
                    color = color,
                    start = Offset(x - halfWidth, y + 4),
                    end = Offset(x + halfWidth, y + 4),
                    strokeWidth = 4f
                )
                drawLine(
                    color = color,
                    start = Offset(x - halfWidth, y - 8),
                    end = Offset(x - halfWidth, y + 8),
                    strokeWidth = strokeWidth
                )
                drawLine(
                    color = color,
                    start = Offset(x + halfWidth, y - 8),
                    end = Offset(x + halfWidth, y + 8),
                    strokeWidth = strokeWidth
                )
                drawLine(
                    color = color,
                    start = Offset(x, y - 8),
                    end = Offset(x, y + 8),
                    strokeWidth = 1f
                )
            }

            else -> { }
        }

        // The halo radius is halfWidth + 20, so it always clears the symbol's ends by 20. The
        // handle is placed halfWidth + 35 above the position in the rotated frame.
        if (isSelected) {
            drawCircle(
                color = Color(0xFF0066FF).copy(alpha = 0.3f),
                radius = halfWidth + 20,
                center = Offset(x, y)
            )

            val rotHandleY = y - halfWidth - 35
            drawLine(
                color = Color(0xFF0066FF),
                start = Offset(x, y),
                end = Offset(x, rotHandleY),
                strokeWidth = 2f
            )
            drawCircle(
                color = Color(0xFF00CC00),
                radius = 12f,
                center = Offset(x, rotHandleY)
            )
            drawCircle(
                color = Color.White,
                radius = 6f,
                center = Offset(x, rotHandleY)
            )
        }
    }
}

/**
 * Draws a stair block centred on its position and rotated about it. The block is a framed, tinted
 * rectangle with evenly spaced tread lines, a direction arrow and an UP or DN label. It also draws
 * the selection frame and handle when the stairs are selected.
 */
private fun DrawScope.drawStairs(
    stairs: Stairs,
    isSelected: Boolean,
    alpha: Float
) {
    val x = stairs.position.x
    val y = stairs.position.y
    val halfW = stairs.width / 2
    val halfH = stairs.height / 2
    // The treads split the height evenly. For example, a height of 200 with 10 steps gives 20 per
    // step, and the loop below draws the 9 inner lines.
    val stepHeight = stairs.height / stairs.steps
    val color = if (isSelected) Color(0xFF0066FF) else Color(0xFF666666).copy(alpha = alpha)

    rotate(degrees = stairs.rotation, pivot = Offset(x, y)) {
        drawRect(
            color = color,
            topLeft = Offset(x - halfW, y - halfH),
            size = Size(stairs.width, stairs.height),
            style = Stroke(width = 2f)
        )

        // The translucent fill is painted after the outline, so it tints over the outline's inner
        // half.
        drawRect(
            color = Color(0xFFEEEEEE).copy(alpha = alpha * 0.5f),
            topLeft = Offset(x - halfW, y - halfH),
            size = Size(stairs.width, stairs.height)
        )

        for (i in 1 until stairs.steps) {
            val lineY = y - halfH + i * stepHeight
            drawLine(
                color = color,
                start = Offset(x - halfW, lineY),
                end = Offset(x + halfW, lineY),
                strokeWidth = 1f
            )
        }

        // The arrow's shaft stops 25 inside both short edges. For UP, the tip (arrowY2) is at the
        // top edge in local coordinates, and for DN it is at the bottom.
        val arrowY1 = if (stairs.direction == StairsDirection.UP) y + halfH - 25 else y - halfH + 25
        val arrowY2 = if (stairs.direction == StairsDirection.UP) y - halfH + 25 else y + halfH - 25

        drawLine(
            color = color,
            start = Offset(x, arrowY1),
            end = Offset(x, arrowY2),
            strokeWidth = 3f
        )
        // The barbs run 18 back from the tip toward the tail and 12 to each side. Flipping
        // arrowDir makes the head open away from the tip in either direction.
        val arrowDir = if (stairs.direction == StairsDirection.UP) 1 else -1
        drawLine(
            color = color,
            start = Offset(x, arrowY2),
            end = Offset(x - 12, arrowY2 + arrowDir * 18),
            strokeWidth = 3f
        )
        drawLine(
            color = color,
            start = Offset(x, arrowY2),
            end = Offset(x + 12, arrowY2 + arrowDir * 18),
            strokeWidth = 3f
        )

        // A platform Paint is used because the label goes through the native canvas. Its colour
        // ignores the layer alpha, so the label stays fully opaque on a faded layer.
        val paint = android.graphics.Paint().apply {
            textSize = 18f
            this.color = if (isSelected) 0xFF0066FF.toInt() else 0xFF666666.toInt()
            textAlign = android.graphics.Paint.Align.CENTER
            isAntiAlias = true
            isFakeBoldText = true
        }
        // The native canvas shares the DrawScope's current transform, so the label is panned,
        // zoomed and rotated with the stairs. The baseline at y + 6 roughly centres the 18-pixel
        // text vertically.
        drawContext.canvas.nativeCanvas.drawText(
            if (stairs.direction == StairsDirection.UP) "UP" else "DN",
            x, y + 6, paint
        )

        if (isSelected) {
            // The frame extends 12 beyond each edge, and the handle stem rises 35 from the top
            // edge in the rotated frame.
            drawRect(
                color = Color(0xFF0066FF).copy(alpha = 0.2f),
                topLeft = Offset(x - halfW - 12, y - halfH - 12),
                size = Size(stairs.width + 24, stairs.height + 24)
            )
            val rotHandleY = y - halfH - 35
            drawLine(
                color = Color(0xFF0066FF),
                start = Offset(x, y - halfH),
                end = Offset(x, rotHandleY),
                strokeWidth = 2f
            )
            drawCircle(
                color = Color(0xFF00CC00),
                radius = 12f,
                center = Offset(x, rotHandleY)
            )
            drawCircle(
                color = Color.White,
                radius = 6f,
                center = Offset(x, rotHandleY)
            )
        }
    }
}

/**
 * Previews the room being drawn. It shows solid walls between consecutive corners, a dashed faint
 * segment that would close the shape, and numbered corner markers. The first corner is emphasised
 * as the closing target once three corners exist.
 */
private fun DrawScope.drawRoomPreview(
    corners: List<Offset>,
    wallThickness: Float
) {
    if (corners.isEmpty()) return

    // Each corner except the last is joined to the next, so n corners give n - 1 solid segments.
    for (i in corners.indices) {
        if (i < corners.size - 1) {
            drawLine(
                color = Color(0xFF0066FF),
                start = corners[i],
                end = corners[i + 1],
                strokeWidth = wallThickness,
                cap = StrokeCap.Round
            )
        }
    }

    // The closing segment runs from the last corner back to the first. With exactly two corners,
    // it lies over the single solid segment.
    if (corners.size >= 2) {
        drawLine(
            color = Color(0xFF0066FF).copy(alpha = 0.5f),
            start = corners.last(),
            end = corners.first(),
            strokeWidth = wallThickness,
            cap = StrokeCap.Round,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 12f))
        )
    }

    corners.forEachIndexed { index, corner ->
        val isFirst = index == 0
        // The first corner becomes the closing target only when a closed room would have at least
        // three corners. It is then drawn larger and in a different colour.
        val isClosingPoint = isFirst && corners.size >= 3

        drawCircle(
            color = if (isClosingPoint) Color(0xFF00CC00) else Color(0xFF0066FF),
            radius = if (isClosingPoint) 18f else 12f,
            center = corner
        )
        drawCircle(
            color = Color.White,
            radius = 6f,
            center = corner
        )

        // Numbers are 1-based and appear only once there are two or more corners. The text
        // baseline is 5 below the centre to sit roughly in the middle of the marker.
        if (corners.size > 1) {
            drawIntoCanvas { canvas ->
                val paint = android.graphics.Paint().apply {
                    textSize = 14f
                    color = android.graphics.Color.WHITE
                    textAlign = android.graphics.Paint.Align.CENTER
                    isAntiAlias = true
                    isFakeBoldText = true
                }
                canvas.nativeCanvas.drawText(
                    "${index + 1}",
                    corner.x,
                    corner.y + 5,
                    paint
                )
            }
        }
    }

    // The wider translucent ring marks the area around the first corner as the place to finish the
    // room.
    if (corners.size >= 3) {
        drawCircle(
            color = Color(0xFF00CC00).copy(alpha = 0.3f),
            radius = 30f,
            center = corners.first()
        )
    }
}

/**
 * Paints a layer's free content in order: strokes, then shapes, then symbols, then texts. Each
 * kind lies over the ones before it. Every colour's alpha is multiplied by the layer's opacity,
 * except for selection highlights.
 */
private fun DrawScope.drawLayerContent(
    layer: Layer,
    cachedPaths: Map<String, Path>,
    selection: SelectionState,
    viewModel: CanvasViewModel
) {
    val layerAlpha = layer.opacity

    layer.strokes.forEach { stroke ->
        val path = cachedPaths[stroke.id] ?: PathSmoother.createSmoothPath(stroke.points)
        drawPath(
            path = path,
            color = Color(stroke.color).copy(alpha = stroke.alpha * layerAlpha),
            style = Stroke(
                width = stroke.strokeWidth,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
                pathEffect = if (stroke.isWire) {
                    PathEffect.dashPathEffect(floatArrayOf(15f, 10f), 0f)
                } else null
            )
        )
    }

    layer.shapes.forEach { shape ->
        val isSelected = shape.id == selection.selectedShapeId
        val color = Color(shape.color).copy(alpha = shape.alpha * layerAlpha)
        // The midpoint of start and end is the centre of the shape's bounding box. It is the pivot
        // for rotation and the base of the handle stem.
        val centerX = (shape.start.x + shape.end.x) / 2
        val centerY = (shape.start.y + shape.end.y) / 2

        // The shape, its selection glow and its handle are all drawn in the rotated frame, so the
        // handle turns with the shape.
        rotate(degrees = shape.rotation, pivot = Offset(centerX, centerY)) {
            drawShapePreview(
                shape.type,
                shape.start,
                shape.end,
                color,
                shape.strokeWidth,
                shape.filled
            )

            if (isSelected) {
                // The glow is the same outline drawn 10 wider and translucent, so it shows 5
                // beyond each side of the stroke. It is always outlined, even for filled shapes.
                drawShapePreview(
                    shape.type,
                    shape.start,
                    shape.end,
                    Color(0xFF0066FF).copy(alpha = 0.3f),
                    shape.strokeWidth + 10f
                )

                // The handle sits 35 above the upper edge of the unrotated bounding box, measured
                // in the rotated frame.
                val rotHandleY = minOf(shape.start.y, shape.end.y) - 35
                drawLine(
                    color = Color(0xFF0066FF),
                    start = Offset(centerX, centerY),
                    end = Offset(centerX, rotHandleY),
                    strokeWidth = 2f
                )
                drawCircle(
                    color = Color(0xFF00CC00),
                    radius = 12f,
                    center = Offset(centerX, rotHandleY)
                )
                drawCircle(
                    color = Color.White,
                    radius = 6f,
                    center = Offset(centerX, rotHandleY)
                )
            }
        }
    }

    layer.symbols.forEach { symbol ->
        val isSelected = symbol.id == selection.selectedSymbolId

        // The selection halo and handle are drawn before and outside the rotation, so they stay
        // upright while the icon turns. The halo radius scales with size; for example, size 1.5
        // gives 75.
        if (isSelected) {
            drawCircle(
                color = Color(0xFF0066FF).copy(alpha = 0.2f),
                radius = 50f * symbol.size,
                center = symbol.position
            )
            drawCircle(
                color = Color(0xFF0066FF),
                radius = 50f * symbol.size,
                center = symbol.position,
                style = Stroke(
                    width = 2f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f))
                )
            )

            val rotHandleY = symbol.position.y - 55f * symbol.size
            drawLine(
                color = Color(0xFF0066FF),
                start = symbol.position,
                end = Offset(symbol.position.x, rotHandleY),
                strokeWidth = 2f
            )
            drawCircle(
                color = Color(0xFF00CC00),
                radius = 12f,
                center = Offset(symbol.position.x, rotHandleY)
            )
            drawCircle(
                color = Color.White,
                radius = 6f,
                center = Offset(symbol.position.x, rotHandleY)
            )
        }

        // The icon string is drawn at 40 times the symbol size, with its baseline 15 times the
        // size below the position to roughly centre the glyph on it.
        rotate(degrees = symbol.rotation, pivot = symbol.position) {
            val paint = android.graphics.Paint().apply {
                textSize = symbol.size * 40f
                textAlign = android.graphics.Paint.Align.CENTER
                color = symbol.color
                // This assignment must come after color, because Paint's color setter also
                // replaces alpha. The layer opacity then overrides whatever alpha the symbol
                // colour had. toInt truncates, so 0.5 gives 127.
                alpha = (255 * layerAlpha).toInt()
                isAntiAlias = true
            }
            drawContext.canvas.nativeCanvas.drawText(
                symbol.type.icon,
                symbol.position.x,
                symbol.position.y + 15f * symbol.size,
                paint
            )
        }
    }

    layer.texts.forEach { text ->
        val isSelected = text.id == selection.selectedTextId

        if (isSelected) {
            // The width is an estimate of 0.55 times the font size per character, not a
            // measurement. For example, 7 characters at size 20 give 77. Wide or narrow glyphs
            // therefore make the frame too short or too long.
            val textWidth = text.text.length * text.fontSize * 0.55f

            // The frame starts 8 left of the start of the baseline and fontSize + 5 above it, and
            // reaches 10 below the baseline. It is drawn unrotated, even when the text is rotated.
            drawRect(
                color = Color(0xFF0066FF).copy(alpha = 0.1f),
                topLeft = Offset(text.position.x - 8f, text.position.y - text.fontSize - 5f),
                size = Size(textWidth + 16f, text.fontSize + 15f)
            )
            drawRect(
                color = Color(0xFF0066FF),
                topLeft = Offset(text.position.x - 8f, text.position.y - text.fontSize - 5f),
                size = Size(textWidth + 16f, text.fontSize + 15f),
                style = Stroke(
                    width = 2f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f))
                )
            )

            // The handle is placed over the middle of the estimated width, 30 above the text's
            // top.
            val rotHandleY = text.position.y - text.fontSize - 30f
            drawLine(
                color = Color(0xFF0066FF),
                start = Offset(text.position.x + textWidth / 2, text.position.y - text.fontSize / 2),
                end = Offset(text.position.x + textWidth / 2, rotHandleY),
                strokeWidth = 2f
            )
            drawCircle(
                color = Color(0xFF00CC00),
                radius = 12f,
                center = Offset(text.position.x + textWidth / 2, rotHandleY)
            )
            drawCircle(
                color = Color.White,
                radius = 6f,
                center = Offset(text.position.x + textWidth / 2, rotHandleY)
            )
        }

        // The text rotates about its baseline start point, not its centre, so a rotated label
        // swings around its left end.
        rotate(degrees = text.rotation, pivot = text.position) {
            val paint = android.graphics.Paint().apply {
                textSize = text.fontSize
                color = text.color
                // Set after color for the same reason as for symbols: the layer opacity replaces
                // the text colour's own alpha.
                alpha = (255 * layerAlpha).toInt()
                isAntiAlias = true
            }
            drawContext.canvas.nativeCanvas.drawText(text.text, text.position.x, text.position.y, paint)
        }
    }
}

/**
 * Draws a rectangle, ellipse, line or hexagon defined by two drag points. It serves both live
 * previews and committed shapes. Other tool values draw nothing.
 */
private fun DrawScope.drawShapePreview(
    type: Tool,
    start: Offset,
    end: Offset,
    color: Color,
    strokeWidth: Float,
    filled: Boolean = false
) {
    // Fill ignores strokeWidth. LINE never uses this style and is always stroked.
    val style: DrawStyle = if (filled) Fill else Stroke(width = strokeWidth, cap = StrokeCap.Round)

    when (type) {
        // start and end may be any two opposite corners. min and abs normalise them into a
        // top-left corner and a non-negative size.
        Tool.RECTANGLE -> {
            drawRect(
                color = color,
                topLeft = Offset(minOf(start.x, end.x), minOf(start.y, end.y)),
                size = Size(
                    kotlin.math.abs(end.x - start.x),
                    kotlin.math.abs(end.y - start.y)
                ),
                style = style
            )
        }

        // The ellipse is inscribed in the same box as the rectangle, so dragging a square gives a
        // circle.
        Tool.CIRCLE -> {
            val centerX = (start.x + end.x) / 2
            val centerY = (start.y + end.y) / 2
            val radiusX = kotlin.math.abs(end.x - start.x) / 2
            val radiusY = kotlin.math.abs(end.y - start.y) / 2

            drawOval(
                color = color,
                topLeft = Offset(centerX - radiusX, centerY - radiusY),
                size = Size(radiusX * 2, radiusY * 2),
                style = style
            )
        }

        Tool.LINE -> {
            drawLine(
                color = color,
                start = start,
                end = end,
                strokeWidth = strokeWidth,
                cap = StrokeCap.Round
            )
        }

        // Draws a regular hexagon centred on the midpoint, with radius half the drag diagonal and
        // the first vertex straight up at -π/2. For example, start (0, 0) and end (60, 80) give
        // radius 50, centre (30, 40) and a top vertex at (30, -10). The hexagon can therefore
        // extend past the dragged box.
        Tool.POLYGON -> {
            val centerX = (start.x + end.x) / 2
            val centerY = (start.y + end.y) / 2
            val radius = kotlin.math.hypot(end.x - start.x, end.y - start.y) / 2
            val sides = 6
            val path = Path()
            for (i in 0 until sides) {
                val angle = (i.toFloat() / sides) * 2 * Math.PI - Math.PI / 2
                val x = centerX + radius * kotlin.math.cos(angle).toFloat()
                val y = centerY + radius * kotlin.math.sin(angle).toFloat()
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            path.close()
            drawPath(path = path, color = color, style = style)
        }

        else -> { }
    }
}
