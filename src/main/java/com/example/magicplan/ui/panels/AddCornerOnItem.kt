/*
 * Adds one full-width list entry that shows a green check icon beside the bold white label "Yes"
 * on a rounded, blue-tinted surface. The surface has no click handler, so the entry only displays
 * state and changes nothing in CanvasViewModel. Its layout matches the "No" entry built by
 * AddCornerOffItem, so the two look alike when shown in the same list.
 */
package com.example.magicplan.ui.panels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.magicplan.viewmodel.CanvasViewModel

fun LazyListScope.AddCornerOnItem(
    viewModel: CanvasViewModel
) {
    // The whole entry is wrapped in a single item, so it occupies exactly one lazy-list slot.
    item {
        // The background is blue at 20% alpha, so it appears as a faint tint behind the white
        // label.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = Color(0xFF0066FF).copy(alpha = 0.2f)
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // The check icon is tinted green, a different hue from the blue background.
                Icon(
                    Icons.Default.Check,
                    contentDescription = "Yes",
                    tint = Color(0xFF4CAF50),
                    modifier = Modifier.size(24.dp)
                )
                // An 8.dp gap separates the icon from the label.
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    "Yes",
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
