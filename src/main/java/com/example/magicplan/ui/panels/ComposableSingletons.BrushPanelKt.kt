package com.example.magicplan.ui.panels

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

/**
 * Each field is initialized once when this object loads, so every caller reuses one lambda
 * instance instead of a new one per recomposition.
 */
object `ComposableSingletons$BrushPanelKt` {
    // White close icon for the panel header
    internal var lambda_1: @Composable () -> Unit = composableLambdaInstance(
        846022834, 
        false, 
        @Composable {
            Icon(
                Icons.Default.Close, 
                contentDescription = "Close", 
                tint = Color.White
            )
        }
    ) as @Composable () -> Unit
}
