package com.example.magicplan.viewmodel

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.magicplan.data.Layer
import com.example.magicplan.data.PathPoint
import com.example.magicplan.data.Shape
import com.example.magicplan.data.Stroke
import com.example.magicplan.data.Symbol
import com.example.magicplan.data.SymbolType
import com.example.magicplan.data.TextElement
import com.example.magicplan.data.Tool
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class CanvasViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = application.getSharedPreferences("magicplan_prefs", Context.MODE_PRIVATE)

    // Multi-layer support
    private val _layers = mutableStateListOf(Layer(name = "Layer 1"))

    // Save draft to SharedPreferences
    fun saveDraft() {
        // The JSON is built and stored off the main thread. Any exception is only printed, and the
        // previous draft stays stored.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val json = JSONObject()
                val layersArray = JSONArray()

                _layers.forEach { layer ->
                    val layerJson = JSONObject().apply {
                        put("id", layer.id)
                        put("name", layer.name)
                        put("visible", layer.visible)
                        put("opacity", layer.opacity)

                        // Save strokes
                        val strokesArray = JSONArray()
                        layer.strokes.forEach { stroke ->
                            val strokeJson = JSONObject().apply {
                                put("id", stroke.id)
                                put("color", stroke.color)
                                put("strokeWidth", stroke.strokeWidth)
                                put("alpha", stroke.alpha)
                                put("isEraser", stroke.isEraser)
                                put("isWire", stroke.isWire)

                                // Save points
                                val pointsArray = JSONArray()
                                stroke.points.forEach { point ->
                                    pointsArray.put(JSONObject().apply {
                                        // Floats are written as JSON numbers and read back with
                                        // getDouble().toFloat(). For example, 12.5f round-trips to
                                        // 12.5f.
                                        put("x", point.x)
                                        put("y", point.y)
                                    })
                                }
                                put("points", pointsArray)
                            }
                            strokesArray.put(strokeJson)
                        }
                        put("strokes", strokesArray)

                        // Save symbols
                        val symbolsArray = JSONArray()
                        layer.symbols.forEach { symbol ->
                            symbolsArray.put(JSONObject().apply {
                                put("id", symbol.id)
                                // The enum constant name is stored, so renaming a SymbolType
                                // constant makes older drafts drop those symbols on load.
                                put("type", symbol.type.name)
                                put("x", symbol.position.x)
                                put("y", symbol.position.y)
                                put("size", symbol.size)
                                put("rotation", symbol.rotation)
                                put("color", symbol.color)
                            })
                        }
                        put("symbols", symbolsArray)

                        // Save text elements
                        val textsArray = JSONArray()
                        layer.texts.forEach { text ->
                            textsArray.put(JSONObject().apply {
                                put("id", text.id)
                                put("text", text.text)
                                put("x", text.position.x)
                                put("y", text.position.y)
                                put("fontSize", text.fontSize)
                                put("rotation", text.rotation)
                                put("color", text.color)
                            })
                        }
                        put("texts", textsArray)

                        // Save shapes
                        val shapesArray = JSONArray()
                        layer.shapes.forEach { shape ->
                            shapesArray.put(JSONObject().apply {
                                put("id", shape.id)
                                // Shape types are stored as Tool names and read back with
                                // Tool.valueOf, so Tool constants must keep their names for drafts
                                // to load.
                                put("type", shape.type.name)
                                put("startX", shape.start.x)
                                put("startY", shape.start.y)
                                put("endX", shape.end.x)
                                put("endY", shape.end.y)
                                put("color", shape.color)
                                put("strokeWidth", shape.strokeWidth)
                                put("rotation", shape.rotation)
                                put("filled", shape.filled)
                            })
                        }
                        put("shapes", shapesArray)
                    }
                    layersArray.put(layerJson)
                }

                json.put("layers", layersArray)
                json.put("timestamp", System.currentTimeMillis())

                // apply() commits to memory at once and writes to disk asynchronously.
                // "draft_data" must match the key used by loadDraft and clearDraft.
                prefs.edit().putString("draft_data", json.toString()).apply()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Load draft from SharedPreferences
    private fun loadDraft() {
        try {
            // With no stored draft, the initial "Layer 1" stays as the only layer.
            val jsonString = prefs.getString("draft_data", null) ?: return
            val json = JSONObject(jsonString)
            val layersArray = json.getJSONArray("layers")

            // An empty "layers" array leaves the current layers in place instead of clearing them
            // to nothing.
            if (layersArray.length() > 0) {
                _layers.clear()

                for (i in 0 until layersArray.length()) {
                    val layerJson = layersArray.getJSONObject(i)
                    val strokes = mutableListOf<Stroke>()
                    val strokesArray = layerJson.optJSONArray("strokes") ?: JSONArray()

                    for (j in 0 until strokesArray.length()) {
                        // Strokes have no per-item guard. A malformed stroke or a missing "points"
                        // array throws out of the whole load, so layers after it are not restored.
                        val strokeJson = strokesArray.getJSONObject(j)
                        val pointsArray = strokeJson.getJSONArray("points")
                        val points = mutableListOf<PathPoint>()

                        for (k in 0 until pointsArray.length()) {
                            val pointJson = pointsArray.getJSONObject(k)
                            points.add(PathPoint(
                                x = pointJson.getDouble("x").toFloat(),
                                y = pointJson.getDouble("y").toFloat()
                            ))
                        }

                        strokes.add(Stroke(
                            id = strokeJson.getString("id"),
                            points = points,
                            color = strokeJson.getInt("color"),
                            strokeWidth = strokeJson.getDouble("strokeWidth").toFloat(),
                            alpha = strokeJson.optDouble("alpha", 1.0).toFloat(),
                            isEraser = strokeJson.optBoolean("isEraser", false),
                            isWire = strokeJson.optBoolean("isWire", false)
                        ))
                    }

                    val symbols = mutableListOf<Symbol>()
                    val symbolsArray = layerJson.optJSONArray("symbols") ?: JSONArray()
                    for (j in 0 until symbolsArray.length()) {
                        val symbolJson = symbolsArray.getJSONObject(j)
                        // Each symbol is parsed on its own, so an unknown type name (valueOf
                        // throws IllegalArgumentException) or a missing "id", "x" or "y" drops
                        // only that symbol and the rest of the layer still loads.
                        try {
                            symbols.add(Symbol(
                                id = symbolJson.getString("id"),
                                type = SymbolType.valueOf(symbolJson.getString("type")),
                                position = Offset(
                                    symbolJson.getDouble("x").toFloat(),
                                    symbolJson.getDouble("y").toFloat()
                                ),
                                size = symbolJson.optDouble("size", 1.0).toFloat(),
                                rotation = symbolJson.optDouble("rotation", 0.0).toFloat(),
                                color = symbolJson.optInt("color", android.graphics.Color.BLACK)
                            ))
                        } catch (e: Exception) {
                            // Skip invalid symbol
                        }
                    }

                    val texts = mutableListOf<TextElement>()
                    val textsArray = layerJson.optJSONArray("texts") ?: JSONArray()
                    for (j in 0 until textsArray.length()) {
                        // Texts have no per-item guard either. A missing "id", "text", "x" or "y"
                        // aborts the rest of the load.
                        val textJson = textsArray.getJSONObject(j)
                        texts.add(TextElement(
                            id = textJson.getString("id"),
                            text = textJson.getString("text"),
                            position = Offset(
                                textJson.getDouble("x").toFloat(),
                                textJson.getDouble("y").toFloat()
                            ),
                            fontSize = textJson.optDouble("fontSize", 24.0).toFloat(),
                            rotation = textJson.optDouble("rotation", 0.0).toFloat(),
                            color = textJson.optInt("color", android.graphics.Color.BLACK)
                        ))
                    }

                    val shapes = mutableListOf<Shape>()
                    val shapesArray = layerJson.optJSONArray("shapes") ?: JSONArray()
                    for (j in 0 until shapesArray.length()) {
                        val shapeJson = shapesArray.getJSONObject(j)
                        // Shapes are skipped one at a time like symbols. Here "color" and
                        // "strokeWidth" are required, so a shape saved without them is dropped.
                        try {
                            shapes.add(Shape(
                                id = shapeJson.getString("id"),
                                type = Tool.valueOf(shapeJson.getString("type")),
                                start = Offset(
                                    shapeJson.getDouble("startX").toFloat(),
                                    shapeJson.getDouble("startY").toFloat()
                                ),
                                end = Offset(
                                    shapeJson.getDouble("endX").toFloat(),
                                    shapeJson.getDouble("endY").toFloat()
                                ),
                                color = shapeJson.getInt("color"),
                                strokeWidth = shapeJson.getDouble("strokeWidth").toFloat(),
                                rotation = shapeJson.optDouble("rotation", 0.0).toFloat(),
                                filled = shapeJson.optBoolean("filled", false)
                            ))
                        } catch (e: Exception) {
                            // Skip invalid shape
                        }
                    }

                    _layers.add(Layer(
                        id = layerJson.getString("id"),
                        name = layerJson.getString("name"),
                        visible = layerJson.optBoolean("visible", true),
                        opacity = layerJson.optDouble("opacity", 1.0).toFloat(),
                        strokes = strokes,
                        shapes = shapes,
                        symbols = symbols,
                        texts = texts
                    ))
                }

                if (_layers.isEmpty()) {
                    _layers.add(Layer(name = "Layer 1"))
                }
            }
        } catch (e: Exception) {
            // A failure partway through keeps the layers already added after the clear. The
            // default layer is added only when none were read.
            e.printStackTrace()
            // If loading fails, start with empty canvas
            if (_layers.isEmpty()) {
                _layers.add(Layer(name = "Layer 1"))
            }
        }
    }

    fun clearDraft() {
        // Only the stored draft is removed. The layers in memory are unchanged.
        prefs.edit().remove("draft_data").apply()
    }

    fun toggleQuickSettings(tool: Tool) {
        // Tapping the tool whose panel is already open closes it. Any other tool opens its panel
        // and also becomes the current tool.
        if (quickSettingsTool == tool && showQuickSettings) {
            showQuickSettings = false
            quickSettingsTool = null
        } else {
            quickSettingsTool = tool
            showQuickSettings = true
            setCurrentTool(tool)
        }
        // Symbol selection is cleared whether the panel opens or closes.
        clearSymbolSelection()
    }

    fun hideQuickSettings() {
        showQuickSettings = false
        quickSettingsTool = null
    }

    fun updatePenSize(size: Float) {
        // Out-of-range input is clamped rather than rejected. For example, 0.5 becomes 1 and 80
        // becomes 50.
        toolSettings = toolSettings.copy(penSize = size.coerceIn(1f, 50f))
    }

    fun updateWireSize(size: Float) {
        toolSettings = toolSettings.copy(wireSize = size.coerceIn(1f, 10f))
    }

    fun updateWireColor(color: Int) {
        toolSettings = toolSettings.copy(wireColor = color)
    }

    fun updateEraserSize(size: Float) {
        // The eraser range starts at 10, well above the pen minimum of 1.
        toolSettings = toolSettings.copy(eraserSize = size.coerceIn(10f, 150f))
    }

    fun updateWallThickness(thickness: Float) {
        toolSettings = toolSettings.copy(wallThickness = thickness.coerceIn(5f, 30f))
    }

    fun updateSymbolSize(size: Float) {
        // Symbol size is a scale value clamped to 0.3–3, unlike the pixel-like ranges of the other
        // settings.
        toolSettings = toolSettings.copy(symbolSize = size.coerceIn(0.3f, 3f))
    }

    fun updateTextSize(size: Float) {
        toolSettings = toolSettings.copy(textSize = size.coerceIn(12f, 100f))
    }

    fun toggleSnapEnabled() {
        toolSettings = toolSettings.copy(snapEnabled = !toolSettings.snapEnabled)
    }

    fun updateDoorWidth(width: Float) {
        toolSettings = toolSettings.copy(doorWidth = width.coerceIn(40f, 150f))
    }

    fun updateDoubleDoorWidth(width: Float) {
        // Double door widths are clamped to 80–200, twice the lower bound of single doors
        // (40–150).
        toolSettings = toolSettings.copy(doubleDoorWidth = width.coerceIn(80f, 200f))
    }

    fun updateWindowWidth(width: Float) {
        toolSettings = toolSettings.copy(windowWidth = width.coerceIn(30f, 120f))
    }

    fun updateStairsWidth(width: Float) {
        toolSettings = toolSettings.copy(stairsWidth = width.coerceIn(60f, 200f))
    }

    fun updateStairsHeight(height: Float) {
        // Stairs height is clamped to 100–400, separately from stairs width (60–200).
        toolSettings = toolSettings.copy(stairsHeight = height.coerceIn(100f, 400f))
    }

    fun updateQuickRoomSize(size: Float) {
        toolSettings = toolSettings.copy(quickRoomSize = size.coerceIn(100f, 500f))
    }

}
