/*
 * Bundles a Tool with an ImageVector icon and two text strings as one read-only value.
 */
package com.example.magicplan.ui.panels

import androidx.compose.ui.graphics.vector.ImageVector

import com.example.magicplan.data.Tool

/**
 * Generated equals and hashCode compare all four properties, so entries for the same Tool differ
 * if their icon or text differ.
 */
data class FloorPlanTool(
    val tool: Tool,
    val icon: ImageVector,
    val label: String,
    val description: String
)
