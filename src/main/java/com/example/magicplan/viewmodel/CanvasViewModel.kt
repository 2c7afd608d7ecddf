/*
 * Holds the whole editing state of a floor-plan drawing canvas as Compose-observable properties
 * and turns touch events into edits on a list of layers that are replaced, not changed in place.
 * Presses, moves and releases arrive through startStroke, continueStroke and endStroke. These
 * convert screen coordinates through the pan-and-zoom transform and snap them. Then they build a
 * freehand path, a shape, a wall or a room outline, place an item, or select, drag and rotate an
 * existing one. Most finished edits write a modified copy of the active layer back into the list,
 * push a snapshot onto the undo history and queue a JSON draft save to shared preferences, which
 * loadDraft reads back at start-up. Export code measures the content bounds, paints the visible
 * layers into a bitmap and writes it as PNG, JPEG or a one-page PDF.
 */
package com.example.magicplan.viewmodel

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.magicplan.data.BackgroundImage
import com.example.magicplan.data.CanvasTransform
import com.example.magicplan.data.FloorPlan
import com.example.magicplan.data.Layer
import com.example.magicplan.data.Opening
import com.example.magicplan.data.OpeningType
import com.example.magicplan.data.PathPoint
import com.example.magicplan.data.Room
import com.example.magicplan.data.SelectionState
import com.example.magicplan.data.Shape
import com.example.magicplan.data.Stairs
import com.example.magicplan.data.StairsDirection
import com.example.magicplan.data.Stroke
import com.example.magicplan.data.Symbol
import com.example.magicplan.data.SymbolType
import com.example.magicplan.data.TextElement
import com.example.magicplan.data.Tool
import com.example.magicplan.data.ToolSettings
import com.example.magicplan.data.Wall
import com.example.magicplan.data.WallPoint
import com.example.magicplan.utils.PathSmoother
import java.io.File
import java.util.UUID
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Extends AndroidViewModel so the application context is available for SharedPreferences; all
 * state lives as long as the ViewModel does.
 */
class CanvasViewModel(application: Application) : AndroidViewModel(application) {
    
    /**
     * Private preferences file holding one JSON draft under the key draft_data: saveDraft writes
     * it, loadDraft reads it once at start-up and clearDraft removes it.
     */
    private val prefs = application.getSharedPreferences("magic_plan_draft", Context.MODE_PRIVATE)
    /**
     * The IO dispatcher is limited to a parallelism of one, so no two draft writes ever run at the
     * same time; limitedParallelism is marked experimental, hence the opt-in.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val draftDispatcher = Dispatchers.IO.limitedParallelism(1)
    /**
     * Pan and zoom state as scale plus offset. screenToCanvas divides by scale, so the scale must
     * not be zero; zoomAt keeps it within 0.1 to 20.
     */
    private val _transform = MutableStateFlow(CanvasTransform())
    val transform: StateFlow<CanvasTransform> = _transform.asStateFlow()
    
    /**
     * The tool that startStroke, continueStroke and endStroke dispatch on. Placement tools such as
     * doors, stairs, symbols, rooms and text switch it back to SELECT after one use.
     */
    var currentTool by mutableStateOf(Tool.PEN)
        private set
    
    /**
     * Immutable settings object. Every update replaces it with copy() so Compose sees a new value,
     * and the numeric setters clamp their input to fixed ranges.
     */
    var toolSettings by mutableStateOf(ToolSettings())
        private set
    
    /**
     * Colour for new pen strokes, shapes, symbols, table cells and text; updateColor also mirrors
     * it into the wall colour setting. Wire strokes use wireColor instead.
     */
    var currentColor by mutableStateOf(Color.Black)
        private set
    
    /**
     * Changed together with quickSettingsTool by toggleQuickSettings and hideQuickSettings, so the
     * panel is open only while a tool is named.
     */
    var showQuickSettings by mutableStateOf(false)
    var quickSettingsTool by mutableStateOf<Tool?>(null)
    
    /**
     * Symbol type armed for the next SYMBOL press. symbolPlaced stops a second press from placing
     * another until updateSelectedSymbol arms a type again.
     */
    var selectedSymbol by mutableStateOf<SymbolType?>(null)
        private set
    var symbolPlaced by mutableStateOf(false)
        private set
    
    /**
     * Bound to the text dialog. addText consumes it and resets it after a successful add, and
     * cancelTextDialog discards it.
     */
    var textInput by mutableStateOf("")
    var showTextDialog by mutableStateOf(false)
    /**
     * What the select tool has picked, plus the isDragging and isRotating flags. Each new pick
     * replaces the whole SelectionState, so one item kind is set at a time. The exception is a
     * room, which can carry the id of one of its walls or corners with it.
     */
    var selection by mutableStateOf(SelectionState())
        private set
    // Minimum drag distance to move object
    private val dragThreshold = 0f
    /**
     * Trail of the eraser during one gesture, kept for display. It is cleared on each ERASER press
     * and on release, and the erasing itself works on the layers directly.
     */
    private val _eraserPoints = mutableStateListOf<PathPoint>()
    val eraserPoints: List<PathPoint> get() = _eraserPoints
    /**
     * True from an ERASER press until endStroke or updateTool resets it.
     */
    var isErasing by mutableStateOf(false)
        private set
    /**
     * When true and a wall is selected, the next press inserts a corner on that wall instead of
     * running the current tool. It is cleared after the insert, by clearSelection and by
     * updateTool.
     */
    var isAddingCorner by mutableStateOf(false)
        private set
    /**
     * Checked first in startStroke, so while it is set the next press drops a square room centred
     * on the press, whatever tool is current.
     */
    var isPlacingQuickRoom by mutableStateOf(false)
        private set
    
    /**
     * Optional reference image. createBitmap draws it only when includeBackgroundInExport is true
     * and the image is visible.
     */
    var backgroundImage by mutableStateOf<BackgroundImage?>(null)
        private set
    var includeBackgroundInExport by mutableStateOf(true)
    
    /**
     * Starts with one layer, so activeLayerIndex 0 points at a real layer from the start.
     *
     * Holds the plan's layers, starting with one default layer. Edits replace a layer with a modified
     * copy rather than changing it in place.
     *
     * Every edit builds a new Layer with copy() and writes it back into _layers by index. Replacing
     * the element is the change the state list reports to observers.
     */
    private val _layers = mutableStateListOf(Layer(name = "Layer 1"))
    val layers: List<Layer> get() = _layers
    /**
     * Index into _layers that every edit targets. Edits check it against the list bounds and do
     * nothing when it is out of range. Index 0 is the front of the list: addLayer inserts there
     * and createBitmap paints it last, on top.
     */
    var activeLayerIndex by mutableStateOf(0)
        private set
    
    /**
     * Freehand points of the stroke in progress, in canvas coordinates. They become a Stroke only
     * in endStroke, and only when there are at least two.
     */
    private val _currentPoints = mutableStateListOf<PathPoint>()
    val currentPoints: List<PathPoint> get() = _currentPoints
    
    /**
     * Drag anchors for shapes and walls. Start and end are set to the same point on the press, and
     * endStroke drops the item when they are still equal, so a tap without movement adds nothing.
     */
    var currentShapeStart by mutableStateOf<Offset?>(null)
        private set
    var currentShapeEnd by mutableStateOf<Offset?>(null)
        private set
    /**
     * Corners tapped so far for the room being drawn. Each ROOM press appends one until a press
     * near the first corner closes the room through finishRoom.
     */
    var currentRoomCorners by mutableStateOf<List<Offset>>(emptyList())
        private set
    var isDrawingRoom by mutableStateOf(false)
        private set
    /**
     * Direction given to the next stairs placed; stairs already placed keep their own direction.
     */
    var stairsDirection by mutableStateOf(StairsDirection.UP)
        private set
    
    /**
     * Canvas grid toggle. updateGrid and resetToolSettings keep it in line with the gridDisplay
     * setting, while toggleGrid flips it on its own.
     */
    var showGrid by mutableStateOf(true)
        private set
    
    /**
     * Snap spacing in canvas units, clamped to 10 to 100 by updateGridSize. It is separate from
     * the string gridSize kept in toolSettings by updateGrid.
     */
    var gridSize by mutableStateOf(25)
        private set
    
    /**
     * The top of undoStack is always the current layers, pushed after each edit. Undo therefore
     * needs at least two entries: the baseline plus one change.
     *
     * Each entry is a whole List<Layer> snapshot, so memory grows with layer count times history
     * depth.
     */
    private val undoStack = mutableListOf<List<Layer>>()
    /**
     * Snapshots taken off the undo stack by undo. Any saveHistory empties it, so redo works only
     * right after undo with no new edit between.
     */
    private val redoStack = mutableListOf<List<Layer>>()
    /**
     * Cap on undoStack. Once it is exceeded, the oldest snapshot is dropped, so the earliest
     * reachable state moves forward.
     */
    private val maxHistory = 500
    
    /**
     * Mirrors the stack sizes for the UI; updateHistoryState refreshes both after every history
     * change.
     */
    var canUndo by mutableStateOf(false)
        private set
    var canRedo by mutableStateOf(false)
        private set
    
    val canvasWidth = 5000
    val canvasHeight = 5000

    // The fixed view size whose centre zoomIn and zoomOut use
    private val viewWidth: Int = 1080
    private val viewHeight: Int = 1920

    // The area that export crops to
    private val exportWidth = 2000
    /**
     * getDrawingBounds clamps the right and bottom edges of the crop to these, and createBitmap
     * uses them as the image size when there are no content bounds.
     */
    private val exportHeight = 2000

    // Canvas position where the text dialog will place its text
    private var pendingTextPosition: Offset? = null

    // Drag state for moving selected objects
    private var dragStartPosition: Offset? = null

    /**
     * Stored in radians, as atan2 returns it; rotateSelectedItem converts only the change to
     * degrees.
     */
    private var rotationStartAngle: Float = 0f // Angle of the last rotation touch around the item center

    /**
     * Set by trySelectItem when a press hits an item, and cleared on release. While it is set and
     * no drag has started, continueStroke only checks whether the finger has moved enough to begin
     * one.
     */
    var initialTouchPosition: Offset? = null
        private set
    
    /**
     * Panel visibility flags that the UI reads and writes directly, with no logic here.
     */
    var showColorPicker by mutableStateOf(false)
    var showLayerPanel by mutableStateOf(false)
    var showSymbolPanel by mutableStateOf(false)
    var showBrushPanel by mutableStateOf(false)
    var showExportDialog by mutableStateOf(false)
    var showShapeMenu by mutableStateOf(false)
    var showFloorPlanPanel by mutableStateOf(false)
    
    /**
     * Order matters here. loadDraft fills _layers first, so the baseline snapshot pushed by
     * saveHistory is the restored plan, and undo can never go back past it. The preferences are
     * read on the thread that creates the ViewModel.
     */
    init {
        // Restore the saved draft, then record the starting state in history
        loadDraft()
        saveHistory()
    }

    // Save draft to SharedPreferences
    fun saveDraft() {
        // The JSON is built and stored off the main thread, from the layers as this edit left them,
        // one save at a time in the order of the edits. Any exception is only printed, and the
        // previous draft stays stored.
        val layersToSave = _layers.toList()
        viewModelScope.launch(draftDispatcher) {
            try {
                val json = JSONObject()
                val layersArray = JSONArray()

                // Each layer becomes one object with its id, name, visibility and opacity, plus
                // arrays of strokes, symbols, texts and shapes.
                layersToSave.forEach { layer ->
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
                                // Colours are stored as ARGB ints, which loadDraft reads back with
                                // getInt or optInt.
                                put("color", stroke.color)
                                put("strokeWidth", stroke.strokeWidth)
                                put("alpha", stroke.alpha)
                                put("isEraser", stroke.isEraser)
                                put("isWire", stroke.isWire)

                                // Save points
                                val pointsArray = JSONArray()
                                // Only x and y are written for each point, so loading rebuilds
                                // every PathPoint from those two values alone.
                                stroke.points.forEach { point ->
                                    pointsArray.put(JSONObject().apply {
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
                                // Enum types are stored by constant name. loadDraft uses valueOf,
                                // and any symbol or shape whose stored name no longer matches a
                                // constant is skipped on load.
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
                // Written alongside the layers; loadDraft does not read it.
                json.put("timestamp", System.currentTimeMillis())

                // apply() writes asynchronously in the preferences layer, and the stored string is
                // replaced whole, so a reader sees either the old draft or the new one.
                prefs.edit().putString("draft_data", json.toString()).apply()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Load draft from SharedPreferences
    private fun loadDraft() {
        try {
            // With nothing stored, the single default layer from the field initialiser stays in
            // place.
            val jsonString = prefs.getString("draft_data", null) ?: return
            val json = JSONObject(jsonString)
            val layersArray = json.getJSONArray("layers")

            // The list is cleared only when there is at least one layer to load, so an empty
            // layers array also keeps the default layer.
            if (layersArray.length() > 0) {
                _layers.clear()

                for (i in 0 until layersArray.length()) {
                    val layerJson = layersArray.getJSONObject(i)
                    val strokes = mutableListOf<Stroke>()
                    // A missing array is read as empty. A missing required key in a stroke, such
                    // as points, id, color or strokeWidth, throws and aborts the rest of the load.
                    val strokesArray = layerJson.optJSONArray("strokes") ?: JSONArray()

                    for (j in 0 until strokesArray.length()) {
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

                        // alpha, isEraser and isWire fall back to defaults when absent, so older
                        // drafts without those keys still load.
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
                        // Per-symbol try: an unknown type name or a missing id or position drops
                        // just that symbol and keeps the rest of the layer.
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
                        val textJson = textsArray.getJSONObject(j)
                        // Texts have no per-item try, so one malformed text entry sends the whole
                        // load into the outer catch.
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
                        // Shape types go through Tool.valueOf, so the stored name must still be a
                        // Tool constant, or the shape is skipped.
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
            // Layers parsed before the failure stay loaded; a fresh default layer is added only
            // when none were loaded at all.
            e.printStackTrace()
            // If loading fails, start with empty canvas
            if (_layers.isEmpty()) {
                _layers.add(Layer(name = "Layer 1"))
            }
        }
    }

    /**
     * Removes only the stored JSON. The in-memory layers and history are untouched, and the next
     * saveDraft writes a new draft.
     */
    fun clearDraft() {
        prefs.edit().remove("draft_data").apply()
    }

    /**
     * Pressing the same tool again while its panel is open closes the panel. Any other press opens
     * the panel for that tool and makes it current. Both paths disarm a pending symbol.
     */
    fun toggleQuickSettings(tool: Tool) {
        if (quickSettingsTool == tool && showQuickSettings) {
            showQuickSettings = false
            quickSettingsTool = null
        } else {
            quickSettingsTool = tool
            showQuickSettings = true
            currentTool = tool
        }
        clearSymbolSelection()
    }

    fun hideQuickSettings() {
        showQuickSettings = false
        quickSettingsTool = null
    }

    /**
     * Every size setter below clamps to its own fixed range in the same way. For example, a pen
     * size of 80 is stored as 50 and 0.5 as 1.
     */
    fun updatePenSize(size: Float) {
        toolSettings = toolSettings.copy(penSize = size.coerceIn(1f, 50f))
    }

    fun updateWireSize(size: Float) {
        toolSettings = toolSettings.copy(wireSize = size.coerceIn(1f, 10f))
    }

    fun updateWireColor(color: Int) {
        toolSettings = toolSettings.copy(wireColor = color)
    }

    fun updateEraserSize(size: Float) {
        toolSettings = toolSettings.copy(eraserSize = size.coerceIn(10f, 150f))
    }

    fun updateWallThickness(thickness: Float) {
        toolSettings = toolSettings.copy(wallThickness = thickness.coerceIn(5f, 30f))
    }

    fun updateSymbolSize(size: Float) {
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
        toolSettings = toolSettings.copy(doubleDoorWidth = width.coerceIn(80f, 200f))
    }

    fun updateWindowWidth(width: Float) {
        toolSettings = toolSettings.copy(windowWidth = width.coerceIn(30f, 120f))
    }

    fun updateStairsWidth(width: Float) {
        toolSettings = toolSettings.copy(stairsWidth = width.coerceIn(60f, 200f))
    }

    fun updateStairsHeight(height: Float) {
        toolSettings = toolSettings.copy(stairsHeight = height.coerceIn(100f, 400f))
    }

    fun updateQuickRoomSize(size: Float) {
        toolSettings = toolSettings.copy(quickRoomSize = size.coerceIn(100f, 500f))
    }

    /**
     * Stored as the given string without any check.
     */
    fun updateRoomDims(value: String) {
        toolSettings = toolSettings.copy(showRoomDims = value)
    }

    fun toggleRoomNames() {
        toolSettings = toolSettings.copy(showRoomNames = !toolSettings.showRoomNames)
    }

    /**
     * Maps the flag to the two strings that the showRoof setting uses.
     */
    fun setRoofVisible(visible: Boolean) {
        toolSettings = toolSettings.copy(showRoof = if (visible) "Show" else "Hidden")
    }

    /**
     * Takes both grid choices: "Off" and "Show" set the display and turn the canvas grid off and
     * on; any other value is the grid size.
     */
    fun updateGrid(value: String) {
        // Either exact string also updates showGrid, so the canvas grid follows the display
        // choice; a size string leaves showGrid as it is.
        if (value == "Off" || value == "Show") {
            toolSettings = toolSettings.copy(gridDisplay = value)
            showGrid = value == "Show"
        } else {
            toolSettings = toolSettings.copy(gridSize = value)
        }
    }

    fun updateWallMeasures(value: String) {
        toolSettings = toolSettings.copy(showWallMeasuresIn = value)
    }

    /**
     * Restores all tool defaults and resyncs showGrid with the default gridDisplay. gridSize,
     * currentColor and the current tool keep their values.
     */
    fun resetToolSettings() {
        toolSettings = ToolSettings()
        showGrid = toolSettings.gridDisplay == "Show"
    }

    // Transform operations
    fun zoomAt(zoomChange: Float, pivot: Offset) {
        val current = _transform.value
        // A change past the limits is applied only up to the clamp. The offset is computed from
        // the clamped scale, so the pivot still stays put.
        val newScale = (current.scale * zoomChange).coerceIn(0.1f, 20f)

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

    /**
     * The delta is in screen pixels and is added to the offset unscaled, so panning moves content
     * exactly with the finger at any zoom.
     */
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

    /**
     * Zooms about the centre of the fixed 1080 by 1920 view size, not the measured screen. 1.3 and
     * 0.75 are not exact inverses, so zoomIn then zoomOut leaves the scale at 0.975 of its start.
     */
    fun zoomIn() {
        val center = Offset(viewWidth / 2f, viewHeight / 2f)
        zoomAt(1.3f, center)
    }

    fun zoomOut() {
        val center = Offset(viewWidth / 2f, viewHeight / 2f)
        zoomAt(0.75f, center)
    }

    // Tool operations
    fun updateTool(tool: Tool) {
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

    /**
     * Also sets the wall colour, so walls and rooms created afterwards take the current drawing
     * colour.
     */
    fun updateColor(color: Color) {
        currentColor = color
        toolSettings = toolSettings.copy(wallColor = color.toArgb())
    }

    /**
     * Arms a symbol and switches to the SYMBOL tool; the next press places it once and returns to
     * SELECT.
     */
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

    /**
     * Arms quick-room placement. startStroke checks this flag before the tool, so the next press
     * adds the room whatever tool is active.
     */
    fun startQuickRoomPlacement() {
        isPlacingQuickRoom = true
        currentTool = Tool.QUICK_ROOM
    }

    fun cancelQuickRoomPlacement() {
        isPlacingQuickRoom = false
    }

    /**
     * Builds a square of side quickRoomSize centred on the press, corners ordered top-left,
     * top-right, bottom-right, bottom-left, with one wall per adjacent pair. For example, size 200
     * at (500,500) gives corners (400,400), (600,400), (600,600) and (400,600).
     */
    fun addQuickRoom(centerPosition: Offset) {
        val layerIndex = activeLayerIndex
        if (layerIndex < 0 || layerIndex >= _layers.size) return

        val layer = _layers[layerIndex]
        val floorPlan = layer.floorPlan

        val halfSize = toolSettings.quickRoomSize / 2
        val corners = mutableListOf(
            WallPoint(x = centerPosition.x - halfSize, y = centerPosition.y - halfSize),
            WallPoint(x = centerPosition.x + halfSize, y = centerPosition.y - halfSize),
            WallPoint(x = centerPosition.x + halfSize, y = centerPosition.y + halfSize),
            WallPoint(x = centerPosition.x - halfSize, y = centerPosition.y + halfSize)
        )

        val walls = mutableListOf<Wall>()
        // Wall i runs from corner i to corner i+1, and the modulo joins the last corner to the
        // first. The walls reuse the corner objects, so a corner and the wall ends at it share one
        // id, which moveSelectedItem relies on.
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

        // The name is Room n, where n is one more than the number of rooms already on this layer.
        val room = Room(
            walls = walls,
            corners = corners,
            fillColor = toolSettings.roomFillColor,
            name = "Room ${floorPlan.rooms.size + 1}"
        )

        _layers[layerIndex] = layer.copy(
            floorPlan = floorPlan.copy(rooms = (floorPlan.rooms + room).toMutableList())
        )

        // The new room becomes the sole selection and the tool switches to SELECT, so it can be
        // dragged straight away.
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

    /**
     * Requires a selected room and one of its walls. The press is projected onto that wall, the
     * new corner is inserted right after the wall's start corner, and every wall of the room is
     * rebuilt from the updated corner ring.
     */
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
            // Finds the start corner by id, which works because room walls share WallPoint objects
            // with the corners. If it is not found, the new corner goes at the end of the ring.
            val cornerIndex = room.corners.indexOfFirst { it.id == wall.startPoint.id }
            val updatedCorners = room.corners.toMutableList()
            if (cornerIndex != -1) {
                updatedCorners.add(cornerIndex + 1, newCorner)
            } else {
                updatedCorners.add(newCorner)
            }

            // The rebuilt walls are new Wall objects, and all of them take the split wall's
            // thickness and colour, so other walls of this room with different values take these
            // ones.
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
        // The old wall id no longer exists after the rebuild, so only the wall part of the
        // selection is cleared and the room stays selected.
        selection = selection.copy(selectedWallId = null)
        isAddingCorner = false
        saveHistory()
        saveDraft()
    }

    /**
     * Projects the point onto the segment using the dot-product parameter t, where 0 is lineStart
     * and 1 is lineEnd. For a wall from (0,0) to (100,0), a press at (50,30) gives t = 0.5 and
     * (50,0); a press at (5,0) gives t = 0.05, raised to 0.15, so (15,0). A zero-length segment
     * returns its start.
     */
    private fun projectPointOnLine(point: Offset, lineStart: Offset, lineEnd: Offset): Offset {
        val lineDx = lineEnd.x - lineStart.x
        val lineDy = lineEnd.y - lineStart.y
        val lengthSq = lineDx * lineDx + lineDy * lineDy
        if (lengthSq == 0f) return lineStart
        // Keep the projected point away from the segment's end points
        val t = (((point.x - lineStart.x) * lineDx + (point.y - lineStart.y) * lineDy) / lengthSq)
            .coerceIn(0.15f, 0.85f)
        return Offset(lineStart.x + lineDx * t, lineStart.y + lineDy * t)
    }

    // Helper functions
    fun screenToCanvas(screenPos: Offset): Offset {
        val t = _transform.value
        return Offset(
            (screenPos.x - t.offsetX) / t.scale,
            (screenPos.y - t.offsetY) / t.scale
        )
    }

    /**
     * Snaps in two stages. First each axis moves to a grid line if it is within snapDistance. Then
     * the point moves to any room corner or free-wall end within snapDistance, and the last match
     * in list order wins. With snapping off, the point is returned unchanged.
     */
    private fun snapPoint(point: Offset): Offset {
        if (!toolSettings.snapEnabled) return point

        // Integer truncation picks the grid line at or below a positive coordinate. With grid 25
        // and x 52 it picks 50, so x becomes 50 when snapDistance is greater than 2.
        val snappedX = ((point.x / gridSize).toInt() * gridSize).toFloat()
        val snappedY = ((point.y / gridSize).toInt() * gridSize).toFloat()

        val snapThreshold = toolSettings.snapDistance
        var finalX = if (abs(point.x - snappedX) < snapThreshold) snappedX else point.x
        var finalY = if (abs(point.y - snappedY) < snapThreshold) snappedY else point.y

        // Room corners and wall end points take precedence over the grid
        val layer = _layers.getOrNull(activeLayerIndex) ?: return Offset(finalX, finalY)
        layer.floorPlan.rooms.forEach { room ->
            for (c in room.corners) {
                // Corner distances are measured from the raw point, not the grid-snapped one, so a
                // nearby corner overrides the grid result.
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
                // A press that hits nothing clears the selection, so tapping empty space
                // deselects.
                trySelectItem(snappedPos)
            }
            Tool.PEN, Tool.BRUSH, Tool.PENCIL, Tool.WIRE -> {
                _currentPoints.clear()
                _currentPoints.add(PathPoint.fromOffset(snappedPos))
            }
            Tool.ERASER -> {
                // Erasing begins on the press itself, so a tap without moving already removes what
                // lies under it.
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
            // The first press starts the outline; later presses add corners or close it.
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
                        // The 30-unit radius is in canvas units and does not change with zoom. The
                        // closing press itself is not added as a corner.
                        if (dist < 30.0) {
                            finishRoom()
                            return
                        }
                    }
                    currentRoomCorners = currentRoomCorners + snappedPos
                }
            }
            Tool.DOOR, Tool.DOUBLE_DOOR, Tool.WINDOW -> {
                // Openings and stairs are placed with a single press, after which the tool drops
                // back to SELECT.
                placeOpening(currentTool, snappedPos)
                currentTool = Tool.SELECT
            }
            Tool.STAIRS -> {
                placeStairs(snappedPos)
                currentTool = Tool.SELECT
            }
            Tool.TEXT -> {
                // The position is held until the dialog returns; addText places the text there.
                pendingTextPosition = snappedPos
                showTextDialog = true
            }
            Tool.SYMBOL -> {
                // symbolPlaced blocks a repeat only until a new type is armed, and the tool then
                // moves to SELECT.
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
                // The delta is measured since the previous move, so small steps add up;
                // dragStartPosition then moves to the current point for the next step.
                moveSelectedItem(delta)
                dragStartPosition = canvasPos
                return
            }
            
            // Handle rotation
            if (selection.isRotating && dragStartPosition != null) {
                // startRotation sets both isRotating and dragStartPosition, so this branch follows
                // a press on the rotation handle.
                rotateSelectedItem(canvasPos)
                return
            }
            
            when (currentTool) {
                Tool.PEN, Tool.PENCIL, Tool.BRUSH, Tool.ERASER, Tool.WIRE -> {
                    // Apply smoothing to freehand strokes
                    if (currentTool == Tool.PEN || currentTool == Tool.PENCIL || currentTool == Tool.BRUSH || currentTool == Tool.WIRE) {
                        // Simple smoothing using recent points
                        if (_currentPoints.isNotEmpty()) {
                            // Smooths against up to the last three recorded points, and the
                            // smoothed point replaces the snapped one before it is stored.
                            val recentPoints = _currentPoints.takeLast(3).map { it.toOffset() }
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
                        // Only the displayed trail is smoothed; the erase below uses the
                        // unsmoothed point.
                        _eraserPoints.add(PathPoint.fromOffset(smoothedPos))
                        // Real-time erase: remove stroke points near eraser path
                        performRealTimeErase(canvasPos)
                    }
                }
                Tool.WALL -> {
                    // Walls and shapes only move their end anchor while dragging; they are
                    // committed in endStroke.
                    currentShapeEnd = canvasPos
                }
                Tool.RECTANGLE, Tool.CIRCLE, Tool.LINE, Tool.POLYGON -> {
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

        // With a threshold of zero, any movement starts the drag. The move that starts it only
        // records where the drag begins and does not move the item.
        if (distance > dragThreshold) {
            selection = selection.copy(isDragging = true)
            dragStartPosition = canvasPos
        }
    }

    /**
     * End the current stroke
     */
    fun endStroke() {
        // Cleared first so that the next press starts a fresh selection check.
        initialTouchPosition = null
        
        // A finished drag or rotation is recorded as one history step, not one per move event.
        if (selection.isDragging || selection.isRotating) {
            selection = selection.copy(isDragging = false, isRotating = false)
            dragStartPosition = null
            saveHistory()
            saveDraft()
            return
        }
        
        when (currentTool) {
            Tool.PEN, Tool.PENCIL, Tool.BRUSH -> {
                // A tap without movement leaves a single point, and no stroke is created.
                if (_currentPoints.size >= 2) {
                    val stroke = Stroke(
                        points = _currentPoints.toList(),
                        color = currentColor.toArgb(),
                        strokeWidth = toolSettings.penSize
                    )
                    // addStrokeToCurrentLayer records history; the draft is saved once at the end
                    // of this function.
                    addStrokeToCurrentLayer(stroke)
                }
                _currentPoints.clear()
            }
            Tool.WIRE -> {
                if (_currentPoints.size >= 2) {
                    val stroke = Stroke(
                        points = _currentPoints.toList(),
                        color = toolSettings.wireColor,
                        strokeWidth = toolSettings.wireSize,
                        isWire = true
                    )
                    addStrokeToCurrentLayer(stroke)
                }
                _currentPoints.clear()
            }
            Tool.ERASER -> {
                // Erasing edits the layer on every move without touching history, so the whole
                // gesture becomes one undo step here.
                isErasing = false
                _eraserPoints.clear()
                saveHistory()
                saveDraft()
            }
            Tool.WALL -> {
                // Wall ends are snapped again inside addWall, against existing free-wall ends and
                // room corners.
                if (currentShapeStart != null && currentShapeEnd != null && currentShapeStart != currentShapeEnd) {
                    addWall(currentShapeStart!!, currentShapeEnd!!)
                }
                currentShapeStart = null
                currentShapeEnd = null
            }
            Tool.RECTANGLE, Tool.CIRCLE, Tool.LINE, Tool.POLYGON -> {
                if (currentShapeStart != null && currentShapeEnd != null && currentShapeStart != currentShapeEnd) {
                    val shape = Shape(
                        type = currentTool, start = currentShapeStart!!, end = currentShapeEnd!!,
                        color = currentColor.toArgb(), strokeWidth = toolSettings.penSize
                    )
                    addShapeToCurrentLayer(shape)
                }
                currentShapeStart = null
                currentShapeEnd = null
            }
            else -> {}
        }
        // Runs for every tool on release, including ones that changed nothing.
        saveDraft()
    }

    /**
     * Real-time erase: split strokes so erased parts disappear visually.
     * Instead of removing the whole stroke, we cut it into segments and
     * only keep the non-erased parts.
     */
    private fun performRealTimeErase(eraserCenter: Offset) {
        val layerIndex = activeLayerIndex
        if (layerIndex < 0 || layerIndex >= _layers.size) return
        val layer = _layers[layerIndex]
        // eraserSize is a diameter. A size of 60 erases points closer than 30 canvas units.
        val eraserRadius = toolSettings.eraserSize / 2f
        val newStrokes = mutableListOf<Stroke>()
        var anyChanged = false

        // Only point positions are tested, so a segment whose two points both lie outside the
        // radius stays whole even when the eraser crosses its middle.
        for (stroke in layer.strokes) {
            val erasedIndices = mutableListOf<Int>()
            for ((idx, pt) in stroke.points.withIndex()) {
                val dist = Math.hypot(
                    (pt.x - eraserCenter.x).toDouble(),
                    (pt.y - eraserCenter.y).toDouble()
                )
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
                    // Each surviving piece gets a new id and keeps the stroke's colour, width and
                    // flags; pieces shorter than two points are dropped.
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
            if (dist <= eraserRadius + shapeRadius * 0.5) {
                anyChanged = true
                false
            } else {
                true
            }
        }

        // The layer is written back only on change, so moving over empty space leaves the layer
        // list untouched.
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
        // Each erased index also removes two neighbours on each side. For points 0 to 9 with index
        // 5 erased, points 3 to 7 go, leaving segments 0 to 2 and 8 to 9.
        val erasedSet = erasedIndices.flatMap { idx ->
            (idx - 2..idx + 2).filter { it in points.indices }
        }.toSet() // Also gap-break 2 neighbors on each side

        for ((idx, pt) in points.withIndex()) {
            if (idx in erasedSet) {
                // A run shorter than two points is discarded at each break.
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
    
    /**
     * Any item id counts as a selection; the drag and rotate flags are not considered.
     */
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
     * Whether a press lands on the green rotation handle that the canvas draws for the selected
     * item, checked in the same order as getSelectedItemCenter.
     */
    fun isOnRotationHandle(screenPos: Offset): Boolean {
        val layer = _layers.getOrNull(activeLayerIndex) ?: return false
        // Handles of shapes, openings and stairs turn with the item about its pivot.
        fun turned(pivot: Offset, point: Offset, degrees: Float): Offset {
            // Standard 2D rotation of the offset from the pivot. With the y axis pointing down,
            // positive degrees turn clockwise on screen, as Canvas.rotate does in createBitmap.
            val rad = Math.toRadians(degrees.toDouble())
            val d = point - pivot
            return pivot + Offset(
                (d.x * Math.cos(rad) - d.y * Math.sin(rad)).toFloat(),
                (d.x * Math.sin(rad) + d.y * Math.cos(rad)).toFloat()
            )
        }
        // Handle positions by kind: symbols 55 units per size unit above the centre; text 30 above
        // its top near the middle of an estimated width; shapes, openings and stairs 35 above
        // their top edge, turned with the item; rooms 50 above the bounds.
        val handle = when {
            selection.selectedSymbolId != null -> layer.symbols.find { it.id == selection.selectedSymbolId }?.let {
                Offset(it.position.x, it.position.y - 55f * it.size)
            }
            selection.selectedTextId != null -> layer.texts.find { it.id == selection.selectedTextId }?.let {
                // Text width is estimated at 0.55 of the font size per character, and the text's
                // own rotation is not applied to the handle.
                Offset(it.position.x + it.text.length * it.fontSize * 0.55f / 2, it.position.y - it.fontSize - 30f)
            }
            selection.selectedShapeId != null -> layer.shapes.find { it.id == selection.selectedShapeId }?.let {
                val center = Offset((it.start.x + it.end.x) / 2f, (it.start.y + it.end.y) / 2f)
                turned(center, Offset(center.x, min(it.start.y, it.end.y) - 35f), it.rotation)
            }
            selection.selectedOpeningId != null -> layer.floorPlan.openings.find { it.id == selection.selectedOpeningId }?.let {
                turned(it.position, Offset(it.position.x, it.position.y - it.width / 2 - 35f), it.rotation)
            }
            selection.selectedStairsId != null -> layer.floorPlan.stairs.find { it.id == selection.selectedStairsId }?.let {
                turned(it.position, Offset(it.position.x, it.position.y - it.height / 2 - 35f), it.rotation)
            }
            selection.selectedRoomId != null -> layer.floorPlan.rooms.find { it.id == selection.selectedRoomId }?.let {
                Offset(it.center().x, it.getBounds().first.y - 50f)
            }
            else -> null
        } ?: return false
        // The hit radius is 25 canvas units, so on screen it grows when zoomed in and shrinks when
        // zoomed out.
        return (screenToCanvas(screenPos) - handle).getDistance() < 25f
    }

    /**
     * Start rotating the selected item
     */
    fun startRotation(screenPos: Offset) {
        val canvasPos = screenToCanvas(screenPos)
        // If the selected item is missing, nothing is set and the press is not treated as a
        // rotation.
        val center = getSelectedItemCenter()
        if (center != null) {
            // Angle of the touch around the item centre. Later moves turn the item by the change
            // from this angle.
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
        
        val delta = currentAngle - rotationStartAngle
        val degrees = Math.toDegrees(delta.toDouble()).toFloat()
        
        applyRotation(degrees)
        // Stored so that each move applies only the increment since the last one, while the item's
        // rotation accumulates the total.
        rotationStartAngle = currentAngle
    }

    /**
     * Public rotate function for gesture system.
     * Rotates the selected item by the given degrees and records history.
     */
    fun rotateSelected(degrees: Float) {
        applyRotation(degrees)
        saveHistory()
        saveDraft()
    }

    /**
     * Adds the degrees and keeps the remainder of 360, which keeps the sign: -30 stays -30 and 390
     * becomes 30.
     */
    private fun applyRotation(degrees: Float) {
        val layerIndex = activeLayerIndex
        if (layerIndex < 0 || layerIndex >= _layers.size) return
        
        // Each branch writes a copy of this same layer snapshot, so the code relies on only one
        // item kind being selected.
        val layer = _layers[layerIndex]
        
        // Rotate symbol
        selection.selectedSymbolId?.let { id ->
            val updatedSymbols = layer.symbols.map { symbol ->
                if (symbol.id == id) {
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

    // Center of the currently selected item, or null if it is not found
    private fun getSelectedItemCenter(): Offset? {
        val layer = _layers.getOrNull(activeLayerIndex) ?: return null
        // Selection kinds are checked in a fixed order. The first kind with an id decides, and the
        // result is null if that item is no longer on the layer.
        return when {
            selection.selectedSymbolId != null -> layer.symbols.find { it.id == selection.selectedSymbolId }?.position
            selection.selectedTextId != null -> layer.texts.find { it.id == selection.selectedTextId }?.position
            selection.selectedShapeId != null -> layer.shapes.find { it.id == selection.selectedShapeId }?.let {
                Offset((it.start.x + it.end.x) / 2f, (it.start.y + it.end.y) / 2f)
            }
            selection.selectedOpeningId != null -> layer.floorPlan.openings.find { it.id == selection.selectedOpeningId }?.position
            selection.selectedStairsId != null -> layer.floorPlan.stairs.find { it.id == selection.selectedStairsId }?.position
            selection.selectedRoomId != null -> layer.floorPlan.rooms.find { it.id == selection.selectedRoomId }?.center()
            else -> null
        }
    }
    
    fun cloneSelected() {
        val layerIdx = activeLayerIndex
        if (layerIdx < 0 || layerIdx >= _layers.size) return
        val layer = _layers[layerIdx]
        // A symbol at (100,100) is cloned to (140,140).
        val cloneOffset = Offset(40f, 40f)
        
        // The copy is added to the same layer with a new id and becomes the sole selection, so
        // cloning again steps each new copy another 40 units from the last.
        when {
            selection.selectedSymbolId != null -> {
                val item = layer.symbols.find { it.id == selection.selectedSymbolId } ?: return
                val newItem = item.copy(id = UUID.randomUUID().toString(), position = item.position + cloneOffset)
                _layers[layerIdx] = layer.copy(symbols = layer.symbols + newItem)
                selection = SelectionState(selectedSymbolId = newItem.id)
                saveHistory()
                saveDraft()
            }
            selection.selectedTextId != null -> {
                val item = layer.texts.find { it.id == selection.selectedTextId } ?: return
                val newItem = item.copy(id = UUID.randomUUID().toString(), position = item.position + cloneOffset)
                _layers[layerIdx] = layer.copy(texts = layer.texts + newItem)
                selection = SelectionState(selectedTextId = newItem.id)
                saveHistory()
                saveDraft()
            }
            selection.selectedShapeId != null -> {
                val item = layer.shapes.find { it.id == selection.selectedShapeId } ?: return
                val newItem = item.copy(id = UUID.randomUUID().toString(), start = item.start + cloneOffset, end = item.end + cloneOffset)
                _layers[layerIdx] = layer.copy(shapes = layer.shapes + newItem)
                selection = SelectionState(selectedShapeId = newItem.id)
                saveHistory()
                saveDraft()
            }
            selection.selectedOpeningId != null -> {
                val plan = layer.floorPlan
                val item = plan.openings.find { it.id == selection.selectedOpeningId } ?: return
                val newItem = item.copy(id = UUID.randomUUID().toString(), position = item.position + cloneOffset)
                _layers[layerIdx] = layer.copy(floorPlan = plan.copy(openings = (plan.openings + newItem).toMutableList()))
                selection = SelectionState(selectedOpeningId = newItem.id)
                saveHistory()
                saveDraft()
            }
            selection.selectedStairsId != null -> {
                val plan = layer.floorPlan
                val item = plan.stairs.find { it.id == selection.selectedStairsId } ?: return
                val newItem = item.copy(id = UUID.randomUUID().toString(), position = item.position + cloneOffset)
                _layers[layerIdx] = layer.copy(floorPlan = plan.copy(stairs = (plan.stairs + newItem).toMutableList()))
                selection = SelectionState(selectedStairsId = newItem.id)
                saveHistory()
                saveDraft()
            }
            // A room selected through a wall or corner is not cloned.
            selection.selectedRoomId != null && selection.selectedWallId == null && selection.selectedWallPointId == null -> {
                val plan = layer.floorPlan
                val item = plan.rooms.find { it.id == selection.selectedRoomId } ?: return
                // Corners get fresh WallPoint objects and the walls are rebuilt from them, so the
                // copy shares no corner ids with the original and moving one leaves the other in
                // place. Wall colours are not carried over. Every wall takes the first wall's
                // thickness, or 10 when the room has no walls.
                val newCorners = item.corners.map { WallPoint(x = it.x + cloneOffset.x, y = it.y + cloneOffset.y) }.toMutableList()
                val newWalls = mutableListOf<Wall>()
                for (i in newCorners.indices) {
                    val start = newCorners[i]
                    val end = newCorners[(i + 1) % newCorners.size]
                    newWalls.add(Wall(startPoint = start, endPoint = end, thickness = item.walls.firstOrNull()?.thickness ?: 10f))
                }
                val newItem = item.copy(id = UUID.randomUUID().toString(), walls = newWalls, corners = newCorners)
                _layers[layerIdx] = layer.copy(floorPlan = plan.copy(rooms = (plan.rooms + newItem).toMutableList()))
                selection = SelectionState(selectedRoomId = newItem.id)
                saveHistory()
                saveDraft()
            }
        }
    }

    /**
     * Hit-tests in a fixed priority: symbols, texts, shapes, openings, stairs, room corners, room
     * walls, room interiors, free-wall ends, free walls. The first hit becomes the only selection
     * and sets initialTouchPosition, so a following move can start a drag. All radii are in canvas
     * units.
     */
    private fun trySelectItem(touchPoint: Offset): Boolean {
        val activeLayer = _layers.getOrNull(activeLayerIndex) ?: return false
        val plan = activeLayer.floorPlan

        // 1. Check Symbols
        activeLayer.symbols.forEach { s ->
            val hitSize = 25f * s.size
            if (Math.hypot((touchPoint.x - s.position.x).toDouble(), (touchPoint.y - s.position.y).toDouble()) < hitSize) {
                selection = SelectionState(selectedSymbolId = s.id)
                initialTouchPosition = touchPoint
                return true
            }
        }

        // 2. Check Texts
        activeLayer.texts.forEach { t ->
            val hitSize = t.fontSize + 8f
            if (Math.hypot((touchPoint.x - t.position.x).toDouble(), (touchPoint.y - t.position.y).toDouble()) < hitSize) {
                selection = SelectionState(selectedTextId = t.id)
                initialTouchPosition = touchPoint
                return true
            }
        }

        // 3. Check Shapes
        activeLayer.shapes.forEach { s ->
            val minX = min(s.start.x, s.end.x) - 12f
            val maxX = max(s.start.x, s.end.x) + 12f
            val minY = min(s.start.y, s.end.y) - 12f
            val maxY = max(s.start.y, s.end.y) + 12f
            if (touchPoint.x in minX..maxX && touchPoint.y in minY..maxY) {
                selection = SelectionState(selectedShapeId = s.id)
                initialTouchPosition = touchPoint
                return true
            }
        }

        // 4. Check Openings
        plan.openings.forEach { o ->
            if (Math.hypot((touchPoint.x - o.position.x).toDouble(), (touchPoint.y - o.position.y).toDouble()) < 35.0) {
                selection = SelectionState(selectedOpeningId = o.id)
                initialTouchPosition = touchPoint
                return true
            }
        }

        // 5. Check Stairs
        plan.stairs.forEach { s ->
            if (Math.hypot((touchPoint.x - s.position.x).toDouble(), (touchPoint.y - s.position.y).toDouble()) < 50.0) {
                selection = SelectionState(selectedStairsId = s.id)
                initialTouchPosition = touchPoint
                return true
            }
        }

        // 6. Check Rooms (Corners & Edges)
        plan.rooms.forEach { r ->
            r.corners.forEach { c ->
                if (c.distanceTo(touchPoint) < 18f) {
                    // The room id is kept with the corner id; moveSelectedItem then moves only
                    // that corner.
                    selection = SelectionState(selectedRoomId = r.id, selectedWallPointId = c.id)
                    initialTouchPosition = touchPoint
                    return true
                }
            }
        }
        plan.rooms.forEach { r ->
            r.walls.forEach { w ->
                if (w.containsPoint(touchPoint, 12f)) {
                    selection = SelectionState(selectedRoomId = r.id, selectedWallId = w.id)
                    initialTouchPosition = touchPoint
                    return true
                }
            }
        }
        plan.rooms.forEach { r ->
            if (r.containsPoint(touchPoint)) {
                selection = SelectionState(selectedRoomId = r.id)
                initialTouchPosition = touchPoint
                return true
            }
        }

        // 7. Check Walls (Anchors & Edges)
        plan.walls.forEach { w ->
            if (w.startPoint.distanceTo(touchPoint) < 18f) {
                selection = SelectionState(selectedWallId = w.id, selectedWallPointId = w.startPoint.id)
                initialTouchPosition = touchPoint
                return true
            }
            if (w.endPoint.distanceTo(touchPoint) < 18f) {
                selection = SelectionState(selectedWallId = w.id, selectedWallPointId = w.endPoint.id)
                initialTouchPosition = touchPoint
                return true
            }
        }
        plan.walls.forEach { w ->
            if (w.containsPoint(touchPoint, 12f)) {
                selection = SelectionState(selectedWallId = w.id)
                initialTouchPosition = touchPoint
                return true
            }
        }

        // When nothing is hit, the selection is cleared and the result is false.
        clearSelection()
        return false
    }

    /**
     * Moves by a delta in canvas units. A selected corner or wall end wins over everything else,
     * then a whole room, then openings, stairs, symbols, texts and shapes; the first match
     * returns.
     */
    private fun moveSelectedItem(delta: Offset) {
        val idx = activeLayerIndex
        if (idx < 0 || idx >= _layers.size) return
        val layer = _layers[idx]

        val selectedWallPointId = selection.selectedWallPointId
        // The point is matched by id in every room's corners and wall ends and in the free walls,
        // so points that share an id move together and a room outline stays closed.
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

        // A room selected through one of its walls is not moved by this branch.
        if (selection.selectedRoomId != null && selection.selectedWallId == null) {
            val plan = layer.floorPlan
            val newRooms = plan.rooms.map { room ->
                if (room.id == selection.selectedRoomId) {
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

    /**
     * Also leaves corner-insert mode, since inserting a corner needs a selected wall.
     */
    fun clearSelection() {
        selection = SelectionState()
        dragStartPosition = null
        initialTouchPosition = null
        isAddingCorner = false
    }

    /**
     * Removes the selected item. A room goes only when it is selected as a whole, and a wall only
     * when it is selected on its own, which removes it from the free walls. A corner selection has
     * no case here, so deleting then only clears the selection. History and the draft are saved in
     * every case.
     */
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

        clearSelection()
        saveHistory()
        saveDraft()
    }

    /**
     * Turns the tapped corners into a closed room on the active layer and returns to SELECT; fewer
     * than three corners just abandons the outline.
     */
    private fun finishRoom() {
        if (currentRoomCorners.size < 3) {
            isDrawingRoom = false
            currentRoomCorners = emptyList()
            return
        }
        val idx = activeLayerIndex
        if (idx < 0 || idx >= _layers.size) return
        val layer = _layers[idx]
        val plan = layer.floorPlan

        // Corners are used at their tapped, snapped positions, and the walls share these WallPoint
        // objects, as in addQuickRoom.
        val wallPoints = currentRoomCorners.map { WallPoint(x = it.x, y = it.y) }.toMutableList()
        val newWalls = mutableListOf<Wall>()
        // The last corner connects back to the first to close the room
        for (i in wallPoints.indices) {
            val start = wallPoints[i]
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

        isDrawingRoom = false
        currentRoomCorners = emptyList()
        currentTool = Tool.SELECT
        saveHistory()
        saveDraft()
    }

    /**
     * Drops the outline without touching the layers or the history.
     */
    fun cancelRoom() {
        isDrawingRoom = false
        currentRoomCorners = emptyList()
    }

    /**
     * Each end snaps to an existing free-wall end or room corner within snapDistance. Room corners
     * are checked last, so they win. The existing WallPoint object is reused, so the new wall
     * shares its id, and later dragging that point moves both.
     */
    private fun addWall(start: Offset, end: Offset) {
        val idx = activeLayerIndex
        if (idx < 0 || idx >= _layers.size) return
        val layer = _layers[idx]
        val fp = layer.floorPlan

        var snappedStart = WallPoint(x = start.x, y = start.y)
        var snappedEnd = WallPoint(x = end.x, y = end.y)

        // Snap both ends to nearby wall endpoints and room corners
        for (wall in fp.walls) {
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

    /**
     * Places a door, double door or window with its configured width; any other tool falls back to
     * a door 80 wide.
     */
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
        var minDist = Float.MAX_VALUE
        // Among walls that pass within 40 units of the press, free walls and room walls alike, the
        // one whose midpoint is nearest wins. With none, wallId stays null and the opening stands
        // alone.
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

        // The opening keeps the press position and is not moved onto the wall; its rotation is
        // left at the Opening default.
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

    /**
     * Stairs take the current width, height and direction settings and are placed at the press
     * position.
     */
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

    /**
     * Adds a rows x cols table of rectangles, 120 by 60 each, whose top-left corner is the centre
     * of the view.
     */
    fun addTable(rows: Int, cols: Int) {
        val idx = activeLayerIndex
        if (idx < 0 || idx >= _layers.size) return
        val layer = _layers[idx]
        // The view centre comes from the fixed 1080 by 1920 size, mapped through the current
        // transform. At scale 1 with no offset the table starts at (540,960), and a 2 by 3 table
        // covers 360 by 120.
        val origin = screenToCanvas(Offset(viewWidth / 2f, viewHeight / 2f))
        val cells = (0 until rows).flatMap { r ->
            (0 until cols).map { c ->
                val start = origin + Offset(c * 120f, r * 60f)
                Shape(
                    type = Tool.RECTANGLE, start = start, end = start + Offset(120f, 60f),
                    color = currentColor.toArgb(), strokeWidth = toolSettings.penSize
                )
            }
        }
        // Cells are separate rectangles with no grouping, so each is selected, moved and deleted
        // on its own.
        _layers[idx] = layer.copy(shapes = layer.shapes + cells)
        saveHistory()
        saveDraft()
    }

    /**
     * Records history but does not save the draft; endStroke saves it after calling this.
     */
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

    /**
     * Records history only; the draft is saved by the endStroke that follows the placing press.
     */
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

    /**
     * Called when the dialog confirms. A blank entry closes the dialog without adding anything,
     * keeping the pending position and the typed text.
     */
    fun addText() {
        if (pendingTextPosition == null) return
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
        // The tool returns to SELECT only after a non-blank entry.
        currentTool = Tool.SELECT
    }

    fun cancelTextDialog() {
        textInput = ""
        showTextDialog = false
        pendingTextPosition = null
    }

    /**
     * Wraps the bitmap with the BackgroundImage defaults. Passing null drops the reference without
     * recycling the old bitmap, unlike removeBackgroundImage.
     */
    fun setBackgroundImage(bitmap: Bitmap?) {
        backgroundImage = if (bitmap != null) {
            BackgroundImage(bitmap = bitmap)
        } else null
    }

    fun updateBackgroundOpacity(opacity: Float) {
        backgroundImage?.let {
            // Opacity stays at least 0.1 so this slider cannot make the image vanish; hiding it is
            // done through the visibility toggle.
            backgroundImage = it.copy(opacity = opacity.coerceIn(0.1f, 1f))
        }
    }

    fun toggleBackgroundVisibility() {
        backgroundImage?.let {
            backgroundImage = it.copy(visible = !it.visible)
        }
    }

    fun removeBackgroundImage() {
        // The bitmap is recycled before the reference is dropped, so nothing else may draw it
        // afterwards.
        backgroundImage?.bitmap?.recycle()
        backgroundImage = null
    }

    /**
     * New layers go in at index 0, on top, and become active. The name counts the current layers,
     * so after a deletion names can repeat.
     */
    fun addLayer() {
        val newLayer = Layer(name = "Layer ${_layers.size + 1}")
        _layers.add(0, newLayer)
        activeLayerIndex = 0
        saveHistory()
        saveDraft()
    }

    fun deleteLayer(index: Int) {
        // The last remaining layer cannot be deleted, and the active index is clamped to stay in
        // range.
        if (_layers.size <= 1 || index !in 0 until _layers.size) return
        _layers.removeAt(index)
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

    /**
     * Visibility and opacity changes are not pushed to history and do not save the draft by
     * themselves.
     */
    fun toggleLayerVisibility(index: Int) {
        if (index !in 0 until _layers.size) return
        _layers[index] = _layers[index].copy(visible = !_layers[index].visible)
    }

    fun updateLayerOpacity(index: Int, opacity: Float) {
        if (index !in 0 until _layers.size) return
        _layers[index] = _layers[index].copy(opacity = opacity.coerceIn(0f, 1f))
    }

    /**
     * Up means toward index 0, which createBitmap paints later, on top; the moved layer becomes
     * active.
     */
    fun moveLayerUp(index: Int) {
        if (index <= 0) return
        val layer = _layers[index]
        _layers[index] = _layers[index - 1]
        _layers[index - 1] = layer
        activeLayerIndex = index - 1
        saveHistory()
        saveDraft()
    }

    /**
     * Swaps toward the end of the list, so the layer is painted earlier, and keeps the moved layer
     * active.
     */
    fun moveLayerDown(index: Int) {
        if (index >= _layers.size - 1) return
        val layer = _layers[index]
        _layers[index] = _layers[index + 1]
        _layers[index + 1] = layer
        activeLayerIndex = index + 1
        saveHistory()
        saveDraft()
    }

    /**
     * Changes only showGrid; toolSettings.gridDisplay is not updated.
     */
    fun toggleGrid() { showGrid = !showGrid }

    fun updateGridSize(size: Int) {
        gridSize = size.coerceIn(10, 100)
    }

    /**
     * Pushes a snapshot of the current layers. Data-class copy() is shallow, so the snapshot
     * shares each layer's inner lists. It stays correct as long as edits build new lists instead
     * of changing existing ones, as the functions here do.
     */
    private fun saveHistory() {
        undoStack.add(_layers.map { it.copy() })
        // Once 500 entries are exceeded, the oldest one is dropped.
        if (undoStack.size > maxHistory) undoStack.removeAt(0)
        redoStack.clear()
        updateHistoryState()
    }

    /**
     * Moves the current top to the redo stack and restores the snapshot below it. The selection is
     * not cleared, so it may name an item that no longer exists, and lookups by that id then find
     * nothing.
     */
    fun undo() {
        if (undoStack.size <= 1) return
        redoStack.add(undoStack.removeLast())
        _layers.clear()
        _layers.addAll(undoStack.last().map { it.copy() })
        // The restored state may have fewer layers, so the active index is clamped back into
        // range.
        activeLayerIndex = activeLayerIndex.coerceIn(0, _layers.size - 1)
        updateHistoryState()
        saveDraft()
    }

    /**
     * Puts the snapshot back on the undo stack as the new top and restores copies of its layers.
     */
    fun redo() {
        if (redoStack.isEmpty()) return
        val state = redoStack.removeLast()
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

    /**
     * Empties the active layer's content but keeps its id, name, visibility and opacity; undo
     * brings the content back.
     */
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

    /**
     * Leaves the history in place, so undo can restore the plan. The stored draft is overwritten
     * with the empty plan, not removed.
     */
    fun clearAll() {
        _layers.clear()
        _layers.add(Layer(name = "Layer 1"))
        activeLayerIndex = 0
        saveHistory()
        saveDraft()
    }

    // Export: computes the bounds of the drawing and renders the visible layers into a
    // bitmap, which is then written out as PNG, JPEG or PDF.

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
                // Symbols and texts use size estimates: 40 units per symbol size in each
                // direction, and for text one font size above and below with one font size per
                // character across.
                val s = symbol.size * 40f
                updateBounds(symbol.position.x - s, symbol.position.y - s, symbol.position.x + s, symbol.position.y + s)
            }
            for (text in layer.texts) {
                updateBounds(
                    text.position.x - text.fontSize, text.position.y - text.fontSize,
                    text.position.x + text.text.length * text.fontSize, text.position.y + text.fontSize
                )
            }
            for (room in layer.floorPlan.rooms) {
                // Each room corner adds a 30-unit box and each free wall 20 units around its ends.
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
            // For example, content from (100,200) to (400,500) gives a rect from (40,140) to
            // (460,560).
            val padding = 60f
            return android.graphics.Rect(
                (minX - padding).toInt().coerceAtLeast(0),
                (minY - padding).toInt().coerceAtLeast(0),
                (maxX + padding).toInt().coerceAtMost(exportWidth),
                (maxY + padding).toInt().coerceAtMost(exportHeight)
            )
        }
        return null
    }

    /**
     * Renders the visible layers into a new ARGB bitmap the size of the content bounds, or 2000 by
     * 2000 without them, with every coordinate shifted by the crop origin. Layers are drawn from
     * the end of the list toward the front, so index 0 ends on top.
     */
    fun createBitmap(bgColor: Color = Color.White, cropToContent: Boolean = true): Bitmap {
        val bounds = if (cropToContent) getDrawingBounds() else null
        val width = bounds?.width() ?: exportWidth
        val height = bounds?.height() ?: exportHeight
        val xOffset = bounds?.left?.toFloat() ?: 0f
        val yOffset = bounds?.top?.toFloat() ?: 0f
        
        // At least 100 pixels each way; a smaller content box gets extra blank space on the right
        // and bottom.
        val bitmap = Bitmap.createBitmap(width.coerceAtLeast(100), height.coerceAtLeast(100), Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        canvas.drawColor(bgColor.toArgb())
        
        if (includeBackgroundInExport) {
            val bg = backgroundImage
            if (bg?.visible == true && bg.bitmap != null) {
                val paint = Paint()
                paint.alpha = (bg.opacity * 255).toInt()
                // The background is drawn unscaled at canvas origin, shifted by the crop offset
                // like everything else.
                canvas.drawBitmap(bg.bitmap, -xOffset, -yOffset, paint)
            }
        }
        
        val paint = Paint().apply {
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        
        // Reversed, then drawn in order, so layer 0 is painted last.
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
                // Room fills use 30 percent of the layer opacity. Setting alpha after color
                // overrides the colour's own alpha.
                paint.alpha = (255 * baseAlpha * 0.3f).toInt()
                canvas.drawPath(path, paint)
            }
            // Style is set to STROKE once for walls and strokes, while shapes set their own style
            // per item.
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
                // Wires are dashed 15 on and 10 off. The effect is cleared after the loop so that
                // shapes are drawn solid.
                paint.pathEffect = if (stroke.isWire) DashPathEffect(floatArrayOf(15f, 10f), 0f) else null
                val path = Path()
                path.moveTo(stroke.points[0].x - xOffset, stroke.points[0].y - yOffset)
                for (i in 1 until stroke.points.size) {
                    path.lineTo(stroke.points[i].x - xOffset, stroke.points[i].y - yOffset)
                }
                canvas.drawPath(path, paint)
            }
            paint.pathEffect = null
            
            for (shape in layer.shapes) {
                paint.color = shape.color
                paint.strokeWidth = shape.strokeWidth
                // Each shape is drawn rotated about the centre of its two points, with save and
                // restore around it so the rotation does not carry to the next item.
                paint.alpha = (shape.alpha * baseAlpha * 255).toInt()
                paint.style = if (shape.filled) Paint.Style.FILL else Paint.Style.STROKE
                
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
                        // The oval fills the box of the two points and is centred on the same
                        // point as the rotation.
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
                // A fresh paint per symbol. Size 1 draws the icon at text size 40, with the
                // baseline 15 units per size below the position.
                val textPaint = Paint().apply {
                    isAntiAlias = true
                    textSize = symbol.size * 40f
                    textAlign = Paint.Align.CENTER
                    color = symbol.color
                    alpha = (255 * baseAlpha).toInt()
                }
                canvas.drawText(symbol.type.icon, symbol.position.x - xOffset, symbol.position.y - yOffset + symbol.size * 15f, textPaint)
                canvas.restore()
            }
            
            for (text in layer.texts) {
                canvas.save()
                // Text turns about its anchor, which with the default left alignment is the left
                // end of the baseline.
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
     * Returns false instead of throwing on any exception. PNG is lossless, so the quality value is
     * ignored.
     */
    fun exportPng(file: File): Boolean {
        return try {
            val bitmap = createBitmap()
            file.outputStream().use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            }
            bitmap.recycle()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * JPEG at quality 95. JPEG has no alpha, so the background colour filled first decides what
     * shows in empty areas.
     */
    fun exportJpg(file: File): Boolean {
        return try {
            val bitmap = createBitmap()
            file.outputStream().use { output ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output)
            }
            bitmap.recycle()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * One page sized to the bitmap, with the bitmap drawn unscaled at the page's top-left corner.
     */
    fun exportPdf(file: File): Boolean {
        return try {
            val bitmap = createBitmap()
            val document = android.graphics.pdf.PdfDocument()
            val pageInfo = android.graphics.pdf.PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, 1).create()
            val page = document.startPage(pageInfo)
            page.canvas.drawBitmap(bitmap, 0f, 0f, null)
            document.finishPage(page)
            // The page must be finished before writeTo, which streams the whole document to the
            // file.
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
