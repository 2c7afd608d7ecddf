package com.example.magicplan.data

import android.graphics.Color

/**
 * Settings for each drawing tool
 */
data class ToolSettings(
    // Pen tool
    val penSize: Float = 5f,
    val penColor: Int = Color.BLACK,
    
    // Wire tool
    val wireSize: Float = 2f,
    val wireColor: Int = 0xFF0066CC.toInt(),
    
    // Eraser tool
    val eraserSize: Float = 30f,
    
    // Wall tool
    val wallThickness: Float = 10f,
    val wallColor: Int = 0xFF333333.toInt(),
    
    // Room tool
    val roomFillColor: Int = 0x20AAAAAA,
    
    // Symbol tool
    val symbolSize: Float = 1f,
    
    // Text tool
    val textSize: Float = 24f,
    
    // Snap settings
    val snapEnabled: Boolean = true,
    val snapDistance: Float = 15f,
    
    // Default object sizes
    val doorWidth: Float = 80f,
    val doubleDoorWidth: Float = 120f,
    val windowWidth: Float = 60f,
    val stairsWidth: Float = 100f,
    val stairsHeight: Float = 200f,
    val quickRoomSize: Float = 200f,

    // Floor plan display choices, each one of the labels the Floor Plan panel offers
    val showRoomDims: String = "Off",
    val showRoomNames: Boolean = false,
    val showRoof: String = "Hidden",
    val gridDisplay: String = "Show",
    val gridSize: String = "10cm",
    val showWallMeasuresIn: String = "Hidden"
)
