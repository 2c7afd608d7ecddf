package com.example.magicplan.ui.panels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

/**
 * Built once when the object loads. RowScope-typed fields fit only slots whose content has a
 * RowScope receiver, such as a button body.
 */
object `ComposableSingletons$ExportPanelKt` {
    // White close icon for the panel header
    internal var lambda_1: @Composable () -> Unit = composableLambdaInstance(
        1065326672, 
        false, 
        @Composable {
            // Without contentDescription, screen readers would announce nothing for this icon-only
            // button.
            Icon(
                Icons.Default.Close, 
                contentDescription = "Close", 
                tint = Color.White
            )
        }
    ) as @Composable () -> Unit

    // Label of the remove text button
    internal var lambda_2: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -199020401, 
        false, 
        @Composable { _: RowScope ->
            Text(
                "Remove", 
                color = Color.Red
            )
        }
    ) as @Composable RowScope.() -> Unit
}
