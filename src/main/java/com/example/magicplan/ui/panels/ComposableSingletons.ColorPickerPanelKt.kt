package com.example.magicplan.ui.panels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Fields are initialized once on first access to this object, and every panel that renders them
 * shares the same instances.
 */
object `ComposableSingletons$ColorPickerPanelKt` {
    // White close icon for the panel header
    internal var lambda_1: @Composable () -> Unit = composableLambdaInstance(
        -378119854, 
        false, 
        @Composable {
            // The contentDescription "Close" is what accessibility services announce for this
            // otherwise text-less icon.
            Icon(
                Icons.Default.Close, 
                contentDescription = "Close", 
                tint = Color.White
            )
        }
    ) as @Composable () -> Unit

    // Label of the apply button
    internal var lambda_2: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -90462015, 
        false, 
        @Composable { _: RowScope ->
            Text(
                "Apply", 
                fontSize = 16.sp
            )
        }
    ) as @Composable RowScope.() -> Unit
}
