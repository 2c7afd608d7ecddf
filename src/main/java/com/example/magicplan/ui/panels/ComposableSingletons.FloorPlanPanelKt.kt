package com.example.magicplan.ui.panels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The LazyItemScope fields can only be used as item bodies inside a lazy list, and the RowScope
 * field only as row-style slot content.
 */
object `ComposableSingletons$FloorPlanPanelKt` {
    // White close icon for the panel header
    internal var lambda_1: @Composable () -> Unit = composableLambdaInstance(
        1605703281, 
        false, 
        @Composable {
            Icon(
                Icons.Default.Close, 
                contentDescription = "Close", 
                tint = Color.White
            )
        }
    ) as @Composable () -> Unit

    /**
     * Color(4293477728) is a packed 32-bit ARGB Long. Every heading and the tips title share this
     * literal, so change them together.
     */
    internal var lambda_2: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        1398870308, 
        false, 
        @Composable { _: LazyItemScope ->
            Text(
                "\ud83d\udee0\ufe0f Floor Plan Tools", 
                color = Color(4293477728), 
                fontSize = 14.sp
            )
            Spacer(Modifier.height(8.dp))
        }
    ) as @Composable LazyItemScope.() -> Unit

    internal var lambda_3: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1984247126, 
        false, 
        @Composable { _: RowScope ->
            Text(
                "\u2715 Cancel Drawing", 
                fontSize = 12.sp
            )
        }
    ) as @Composable RowScope.() -> Unit

    /**
     * Font sizes form a hierarchy: headings 14.sp, the tips title 12.sp, tip lines 10.sp. Keep
     * that order when resizing.
     */
    internal var lambda_4: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        613326403, 
        false, 
        @Composable { _: LazyItemScope ->
            Spacer(Modifier.height(8.dp))
            Text(
                "\ud83d\udca1 Tips:", 
                color = Color(4293477728), 
                fontSize = 12.sp
            )
            Text(
                "\u2022 Select room \u2192 drag corners to reshape", 
                color = Color.Gray, 
                fontSize = 10.sp
            )
            Text(
                "\u2022 Select wall \u2192 Add Corner to split", 
                color = Color.Gray, 
                fontSize = 10.sp
            )
            Text(
                "\u2022 Green handle = Rotate", 
                color = Color.Gray, 
                fontSize = 10.sp
            )
            // This 20.dp gap is larger than the 8.dp spacers elsewhere, so the tips block ends
            // with more room than sections get between them.
            Spacer(Modifier.height(20.dp))
        }
    ) as @Composable LazyItemScope.() -> Unit

    /**
     * The escapes in these titles are UTF-16 surrogate pairs. Splitting a pair yields an invalid
     * character.
     */
    internal var lambda_10: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        229619240, 
        false, 
        @Composable { _: LazyItemScope ->
            Text(
                "\ud83e\ude9f Window Settings", 
                color = Color(4293477728), 
                fontSize = 14.sp
            )
        }
    ) as @Composable LazyItemScope.() -> Unit

    internal var lambda_11: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        1626577506, 
        false, 
        @Composable { _: LazyItemScope ->
            Text(
                "\ud83e\ude9c Stairs Settings", 
                color = Color(4293477728), 
                fontSize = 14.sp
            )
        }
    ) as @Composable LazyItemScope.() -> Unit

    /**
     * The vertical = 8.dp padding applies above and below, giving 16.dp of spacing plus the line
     * itself.
     */
    internal var lambda_12: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        46178748, 
        false, 
        @Composable { _: LazyItemScope ->
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp), 
                color = Color.Gray.copy(alpha = 0.3f)
            )
        }
    ) as @Composable LazyItemScope.() -> Unit
}
