/*
 * Adds one full-width list entry that shows an orange close icon beside the bold white label "No"
 * on a rounded, orange-tinted surface. Tapping the entry turns on add-corner mode in the shared
 * CanvasViewModel and then runs the caller's onDismiss, so the mode is already set when the caller
 * closes whatever holds the list.
 */
package com.example.magicplan.ui.panels

import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.magicplan.viewmodel.CanvasViewModel

fun LazyListScope.AddCornerOffItem(
    viewModel: CanvasViewModel,
    onDismiss: () -> Unit
) {
    // Everything sits inside a single item, so each call adds exactly one lazy-list entry that
    // scrolls as a unit.
    item {
        // The click handler is on the full-width Surface, so taps anywhere across the row count,
        // not only on the icon or the text. The background is the icon's orange at 20% alpha.
        Surface(
            modifier = Modifier.fillMaxWidth().clickable { 
                // The view model is updated first so that the mode change is not lost if onDismiss
                // removes this list from composition.
                viewModel.enableAddCornerMode()
                onDismiss()
            },
            shape = RoundedCornerShape(12.dp),
            color = Color(0xFFFF9800).copy(alpha = 0.2f)
        ) {
            // The 12.dp padding is inside the surface, so the tinted area extends past the icon
            // and label on every side.
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // The icon is centred vertically against the label text, and Arrangement.Center
                // keeps both in the middle of the full-width row.
                Icon(
                    Icons.Default.Close,
                    contentDescription = "No",
                    tint = Color(0xFFFF9800),
                    modifier = Modifier.size(24.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    "No",
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
