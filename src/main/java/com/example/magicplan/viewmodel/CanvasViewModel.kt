package com.example.magicplan.viewmodel

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import com.example.magicplan.data.BackgroundImage
import com.example.magicplan.data.CanvasTransform
import com.example.magicplan.data.Layer
import com.example.magicplan.data.PathPoint
import com.example.magicplan.data.SelectionState
import com.example.magicplan.data.StairsDirection
import com.example.magicplan.data.SymbolType
import com.example.magicplan.data.Tool
import com.example.magicplan.data.ToolSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the editor state as Compose snapshot state, so UI reading these properties recomposes when
 * they change. Being a ViewModel, the state outlives configuration changes.
 */
class CanvasViewModel(application: Application) : AndroidViewModel(application) {
    
    private val prefs = application.getSharedPreferences("magic_plan_draft", Context.MODE_PRIVATE)
    private val _transform = MutableStateFlow(CanvasTransform())
    val transform: StateFlow<CanvasTransform> = _transform.asStateFlow()
    
    var currentTool by mutableStateOf<Tool?>(Tool.PEN)
        private set
    
    var toolSettings by mutableStateOf(ToolSettings())
        private set
    
    var currentColor by mutableStateOf(Color.Black)
        private set
    
    /**
     * Public setters let the UI open and close these panels directly.
     */
    var showQuickSettings by mutableStateOf(false)
    var quickSettingsTool by mutableStateOf<Tool?>(null)
    
    var selectedSymbol by mutableStateOf<SymbolType?>(null)
        private set
    var symbolPlaced by mutableStateOf(false)
        private set
    
    var textInput by mutableStateOf("")
    var showTextDialog by mutableStateOf(false)
    var selection by mutableStateOf(SelectionState())
        private set
    private val dragThreshold = 15f
    private val _eraserPoints = mutableStateListOf<PathPoint>()
    val eraserPoints: List<PathPoint> get() = _eraserPoints
    var isErasing by mutableStateOf(false)
        private set
    var isAddingCorner by mutableStateOf(false)
        private set
    var isPlacingQuickRoom by mutableStateOf(false)
        private set
    
    var backgroundImage by mutableStateOf<BackgroundImage?>(null)
        private set
    var includeBackgroundInExport by mutableStateOf(true)
    
    /**
     * Starts with one layer, so activeLayerIndex 0 points at a real layer from the start.
     */
    private val _layers = mutableStateListOf(Layer(name = "Layer 1"))
    /**
     * Returns the backing list itself as a read-only List, not a copy. Changes still go through
     * this class, and Compose still sees them.
     */
    val layers: List<Layer> get() = _layers
    var activeLayerIndex by mutableStateOf(0)
        private set
    
    private val _currentPoints = mutableStateListOf<PathPoint>()
    val currentPoints: List<PathPoint> get() = _currentPoints
    
    var currentShapeStart by mutableStateOf<Offset?>(null)
        private set
    var currentShapeEnd by mutableStateOf<Offset?>(null)
        private set
    var currentRoomCorners by mutableStateOf<List<Offset>>(emptyList())
        private set
    var isDrawingRoom by mutableStateOf(false)
        private set
    var stairsDirection by mutableStateOf(StairsDirection.UP)
        private set
    
    var showGrid by mutableStateOf(true)
        private set
    
    var gridSize by mutableStateOf(25)
        private set
    
    /**
     * Each entry is a whole List<Layer> snapshot, so memory grows with layer count times history
     * depth.
     */
    private val undoStack = mutableListOf<List<Layer>>()
    private val redoStack = mutableListOf<List<Layer>>()
    private val maxHistory = 500
    
    /**
     * The stacks are plain lists that Compose doesn't observe. These flags mirror them so the undo
     * and redo buttons update.
     */
    var canUndo by mutableStateOf(false)
        private set
    var canRedo by mutableStateOf(false)
        private set
    
    val canvasWidth = 5000
    val canvasHeight = 5000
    
    var showColorPicker by mutableStateOf(false)
    var showLayerPanel by mutableStateOf(false)
    var showSymbolPanel by mutableStateOf(false)
    var showBrushPanel by mutableStateOf(false)
    var showExportDialog by mutableStateOf(false)
    var showShapeMenu by mutableStateOf(false)
    var showFloorPlanPanel by mutableStateOf(false)
    
    init {
        // Restore the saved draft, then record the starting state in history
        loadDraft()
        saveHistory()
    }
}
