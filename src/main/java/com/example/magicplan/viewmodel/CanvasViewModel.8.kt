package com.example.magicplan.viewmodel

import android.app.Application
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.AndroidViewModel
import com.example.magicplan.data.Layer
import com.example.magicplan.data.Tool
import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * Computes the bounds of the drawing and renders the visible layers into a
 * bitmap, which is then written out as PNG, JPEG or PDF.
 */
class CanvasViewModel(application: Application) : AndroidViewModel(application) {

    private val canvasWidth = 2000
    private val canvasHeight = 2000

    private val _layers = mutableStateListOf(
        Layer(name = "Layer 1")
    )

    /**
     * Returns the padded box around everything on visible layers in canvas coordinates, clamped to
     * the canvas, or null when no visible layer holds any element.
     */
    fun getDrawingBounds(): android.graphics.Rect? {
        val visibleLayers = _layers.filter { it.visible }
        var minX = Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxX = Float.MIN_VALUE
        var maxY = Float.MIN_VALUE
        var hasContent = false

        fun updateBounds(left: Float, top: Float, right: Float, bottom: Float) {
            minX = min(minX, left)
            minY = min(minY, top)
            maxX = max(maxX, right)
            maxY = max(maxY, bottom)
            hasContent = true
        }

        for (layer in visibleLayers) {
            for (stroke in layer.strokes) {
                for (p in stroke.points) updateBounds(p.x, p.y, p.x, p.y)
            }
            for (shape in layer.shapes) {
                updateBounds(
                    min(shape.start.x, shape.end.x), min(shape.start.y, shape.end.y),
                    max(shape.start.x, shape.end.x), max(shape.start.y, shape.end.y)
                )
            }
            for (symbol in layer.symbols) {
                // Half-side of size*40 matches the textSize used when the symbol is drawn. For
                // example, size 1.5 at (500, 500) spans 440 to 560.
                val s = symbol.size * 40f
                updateBounds(symbol.position.x - s, symbol.position.y - s, symbol.position.x + s, symbol.position.y + s)
            }
            for (text in layer.texts) {
                // Width is estimated as one fontSize per character. For example, "Kitchen" at
                // fontSize 20 and x 100 reaches x 240.
                updateBounds(
                    text.position.x - text.fontSize, text.position.y - text.fontSize,
                    text.position.x + text.text.length * text.fontSize, text.position.y + text.fontSize
                )
            }
            for (room in layer.floorPlan.rooms) {
                // Each corner counts as a 60-unit box centred on it, so a room adds extent even if
                // it has fewer than three corners and no fill is drawn.
                for (c in room.corners) updateBounds(c.x - 30f, c.y - 30f, c.x + 30f, c.y + 30f)
            }
            for (wall in layer.floorPlan.walls) {
                updateBounds(
                    min(wall.startPoint.x, wall.endPoint.x) - 20f, min(wall.startPoint.y, wall.endPoint.y) - 20f,
                    max(wall.startPoint.x, wall.endPoint.x) + 20f, max(wall.startPoint.y, wall.endPoint.y) + 20f
                )
            }
            for (opening in layer.floorPlan.openings) {
                updateBounds(
                    opening.position.x - 60f, opening.position.y - 60f,
                    opening.position.x + 60f, opening.position.y + 60f
                )
            }
            for (staircase in layer.floorPlan.stairs) {
                updateBounds(
                    staircase.position.x - staircase.width, staircase.position.y - staircase.height,
                    staircase.position.x + staircase.width, staircase.position.y + staircase.height
                )
            }
        }
        if (hasContent) {
            // Padding is applied after all elements, then clamped to 0..2000. For example, minX 10
            // gives left 0, and maxX 1980 gives right 2000.
            val padding = 60f
            return android.graphics.Rect(
                (minX - padding).toInt().coerceAtLeast(0),
                (minY - padding).toInt().coerceAtLeast(0),
                (maxX + padding).toInt().coerceAtMost(canvasWidth),
                (maxY + padding).toInt().coerceAtMost(canvasHeight)
            )
        }
        // Null makes createBitmap fall back to the full 2000x2000 canvas.
        return null
    }

    /**
     * Draws every visible layer onto a new bitmap. With cropToContent, the drawing is shifted by
     * the bounds' top-left so that point lands at (0, 0).
     */
    fun createBitmap(bgColor: Color = Color.White, cropToContent: Boolean = true): android.graphics.Bitmap {
        val bounds = if (cropToContent) getDrawingBounds() else null
        val width = bounds?.width() ?: canvasWidth
        val height = bounds?.height() ?: canvasHeight
        val xOffset = bounds?.left?.toFloat() ?: 0f
        val yOffset = bounds?.top?.toFloat() ?: 0f
        
        // Each side is at least 100 pixels. A point at (1990, 1990) gives left 1930 and a clamped
        // right of 2000, so the width is 70 and becomes 100, with the extra area left in bgColor.
        val bitmap = android.graphics.Bitmap.createBitmap(width.coerceAtLeast(100), height.coerceAtLeast(100), android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        canvas.drawColor(bgColor.toArgb())
        
        if (includeBackgroundInExport) {
            val bg = backgroundImage
            if (bg?.visible == true && bg.bitmap != null) {
                val paint = Paint()
                paint.alpha = (bg.opacity * 255).toInt()
                // The negative offset keeps the background aligned with the shifted drawing.
                canvas.drawBitmap(bg.bitmap, -xOffset, -yOffset, paint)
            }
        }
        
        val paint = Paint().apply {
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        
        // Reversed, so the first layer in the list is painted last and ends up on top.
        val visibleLayers = _layers.reversed().filter { it.visible }
        
        for (layer in visibleLayers) {
            val baseAlpha = layer.opacity
            
            val floorPlan = layer.floorPlan
            
            // Room fills are drawn first so that all room walls end up on top of them
            for (room in floorPlan.rooms) {
                if (room.corners.size < 3) continue
                val path = Path()
                path.moveTo(room.corners[0].x - xOffset, room.corners[0].y - yOffset)
                for (i in 1 until room.corners.size) {
                    path.lineTo(room.corners[i].x - xOffset, room.corners[i].y - yOffset)
                }
                path.close()
                paint.style = Paint.Style.FILL
                paint.color = room.fillColor
                // Alpha must be set after color, because assigning color replaces the alpha
                // channel. Fills use 30% of layer opacity, so opacity 1.0 gives alpha 76.
                paint.alpha = (255 * baseAlpha * 0.3f).toInt()
                canvas.drawPath(path, paint)
            }
            paint.style = Paint.Style.STROKE
            
            for (room in floorPlan.rooms) {
                for (wall in room.walls) {
                    paint.color = wall.color
                    paint.strokeWidth = wall.thickness
                    paint.alpha = (255 * baseAlpha).toInt()
                    canvas.drawLine(wall.startPoint.x - xOffset, wall.startPoint.y - yOffset, wall.endPoint.x - xOffset, wall.endPoint.y - yOffset, paint)
                }
            }
            
            for (wall in floorPlan.walls) {
                paint.color = wall.color
                paint.strokeWidth = wall.thickness
                paint.alpha = (255 * baseAlpha).toInt()
                canvas.drawLine(wall.startPoint.x - xOffset, wall.startPoint.y - yOffset, wall.endPoint.x - xOffset, wall.endPoint.y - yOffset, paint)
            }
            
            for (stroke in layer.strokes) {
                if (stroke.points.size < 2) continue
                paint.style = Paint.Style.STROKE
                paint.color = stroke.color
                paint.strokeWidth = stroke.strokeWidth
                paint.alpha = (stroke.alpha * baseAlpha * 255).toInt()
                // Wire strokes are dashed at 15 on and 10 off.
                paint.pathEffect = if (stroke.isWire) DashPathEffect(floatArrayOf(15f, 10f), 0f) else null
                val path = Path()
                path.moveTo(stroke.points[0].x - xOffset, stroke.points[0].y - yOffset)
                for (i in 1 until stroke.points.size) {
                    path.lineTo(stroke.points[i].x - xOffset, stroke.points[i].y - yOffset)
                }
                canvas.drawPath(path, paint)
            }
            // Cleared so shapes, and walls of later layers, are not drawn dashed.
            paint.pathEffect = null
            
            for (shape in layer.shapes) {
                paint.color = shape.color
                paint.strokeWidth = shape.strokeWidth
                paint.alpha = (shape.alpha * baseAlpha * 255).toInt()
                paint.style = if (shape.filled) Paint.Style.FILL else Paint.Style.STROKE
                
                // save/restore keeps each shape's rotation about its own centre from carrying over
                // to the next element.
                canvas.save()
                val centerX = (shape.start.x + shape.end.x) / 2 - xOffset
                val centerY = (shape.start.y + shape.end.y) / 2 - yOffset
                canvas.rotate(shape.rotation, centerX, centerY)
                
                val sx = shape.start.x - xOffset
                val sy = shape.start.y - yOffset
                val ex = shape.end.x - xOffset
                val ey = shape.end.y - yOffset

                when (shape.type) {
                    Tool.RECTANGLE -> canvas.drawRect(min(sx, ex), min(sy, ey), max(sx, ex), max(sy, ey), paint)
                    Tool.CIRCLE -> {
                        // The oval fills the start/end box. Start (0, 0) and end (100, 40) give
                        // radii 50 and 20 around (50, 20).
                        val radiusX = Math.abs(ex - sx) / 2
                        val radiusY = Math.abs(ey - sy) / 2
                        canvas.drawOval(centerX - radiusX, centerY - radiusY, centerX + radiusX, centerY + radiusY, paint)
                    }
                    Tool.LINE -> canvas.drawLine(sx, sy, ex, ey, paint)
                    else -> {}
                }
                canvas.restore()
            }
            
            for (symbol in layer.symbols) {
                canvas.save()
                canvas.rotate(symbol.rotation, symbol.position.x - xOffset, symbol.position.y - yOffset)
                val textPaint = Paint().apply {
                    isAntiAlias = true
                    textSize = symbol.size * 40f
                    textAlign = Paint.Align.CENTER
                    color = symbol.color
                    alpha = (255 * baseAlpha).toInt()
                }
                // The baseline is lowered by size*15, so with size 1 the 40-pixel glyph's baseline
                // sits 15 pixels below the position.
                canvas.drawText(symbol.type.icon, symbol.position.x - xOffset, symbol.position.y - yOffset + symbol.size * 15f, textPaint)
                canvas.restore()
            }
            
            for (text in layer.texts) {
                canvas.save()
                canvas.rotate(text.rotation, text.position.x - xOffset, text.position.y - yOffset)
                val textPaint = Paint().apply {
                    isAntiAlias = true
                    textSize = text.fontSize
                    color = text.color
                    alpha = (255 * baseAlpha).toInt()
                }
                canvas.drawText(text.text, text.position.x - xOffset, text.position.y - yOffset, textPaint)
                canvas.restore()
            }
        }
        
        return bitmap
    }

    /**
     * Returns false on any exception instead of throwing.
     */
    fun exportPng(file: File): Boolean {
        return try {
            val bitmap = createBitmap()
            file.outputStream().use { output ->
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, output)
            }
            bitmap.recycle()
            true
        } catch (e: Exception) {
            false
        }
    }

    fun exportJpg(file: File): Boolean {
        return try {
            val bitmap = createBitmap()
            file.outputStream().use { output ->
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, output)
            }
            bitmap.recycle()
            true
        } catch (e: Exception) {
            false
        }
    }

    fun exportPdf(file: File): Boolean {
        return try {
            val bitmap = createBitmap()
            val document = android.graphics.pdf.PdfDocument()
            // The page is sized to the bitmap's pixel dimensions, with a single page numbered 1.
            val pageInfo = android.graphics.pdf.PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, 1).create()
            val page = document.startPage(pageInfo)
            page.canvas.drawBitmap(bitmap, 0f, 0f, null)
            document.finishPage(page)
            file.outputStream().use { output ->
                document.writeTo(output)
            }
            document.close()
            bitmap.recycle()
            true
        } catch (e: Exception) {
            false
        }
    }

}
