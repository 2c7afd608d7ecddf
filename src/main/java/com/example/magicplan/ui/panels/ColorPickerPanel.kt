/*
 * Keeps a local choice of colour, starting from the view model's current colour, and shows a fixed
 * palette as two rows of six rounded swatches. Each swatch's border and tap handler work against
 * that local choice only. The view model hears of it once, through updateColor when Apply is
 * pressed, so the header's close button leaves the drawing colour unchanged. Because the choice is
 * remembered inside the panel, closing and reopening it starts again from currentColor.
 */
package com.example.magicplan.ui.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.magicplan.viewmodel.CanvasViewModel

/**
 * A tap on a swatch only marks it; Apply makes it the drawing colour and closes the panel.
 */
@Composable
fun ColorPickerPanel(
    viewModel: CanvasViewModel,
    onDismiss: () -> Unit
) {
    // Twelve colours, each paired with the name read by screen readers. If currentColor equals
    // none of them, every swatch keeps the thin grey border until one is tapped, and Apply alone
    // would write that same colour back.
    val colors = listOf(
        Color.Black to "Black", Color(0xFF666666) to "Grey", Color(0xFFE94560) to "Crimson",
        Color(0xFFFF922B) to "Orange", Color(0xFFFFD43B) to "Yellow", Color(0xFF51CF66) to "Green",
        Color(0xFF22B8CF) to "Cyan", Color(0xFF4C6EF5) to "Blue", Color(0xFF7950F2) to "Violet",
        Color(0xFFBE4BDB) to "Magenta", Color(0xFF8B5A2B) to "Brown", Color.White to "White"
    )
    // remember has no key, so currentColor is read only when the panel enters composition; a
    // colour change made elsewhere while it is open is not picked up.
    var selected by remember { mutableStateOf(viewModel.currentColor) }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        shape = RoundedCornerShape(20.dp),
        color = Color(0xFF1E1E2E),
        shadowElevation = 16.dp
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("\uD83C\uDFA8 Colour", color = Color(0xFFE94560), fontSize = 20.sp)
                // onDismiss is passed straight through, so closing here skips updateColor and
                // discards the marked swatch.
                IconButton(onClick = onDismiss) {
                    // White close icon for the panel header
                    // The contentDescription "Close" is what accessibility services announce for this
                    // otherwise text-less icon.
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "Close",
                        tint = Color.White
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // chunked(6) turns the twelve entries into two rows of six; a palette length that is
            // not a multiple of six would leave a shorter last row.
            colors.chunked(6).forEach { row ->
                Row(
                    modifier = Modifier.padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // clip comes before background so the fill has rounded corners, and before
                    // clickable so the tap ripple is clipped too. The marked swatch, found by
                    // Color equality with the local choice, gets a 3 dp accent border and the rest
                    // a 1 dp grey one.
                    row.forEach { (c, name) ->
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(c)
                                .border(
                                    if (c == selected) 3.dp else 1.dp,
                                    if (c == selected) Color(0xFFE94560) else Color.Gray,
                                    RoundedCornerShape(8.dp)
                                )
                                .clickable { selected = c }
                                .semantics { contentDescription = name }
                        )
                    }
                }
            }

            // Apply below calls updateColor before onDismiss, so the colour is stored before the
            // flag that keeps this panel composed is cleared.
            Spacer(modifier = Modifier.height(12.dp))

            // Label of the apply button
            Button(
                onClick = {
                    viewModel.updateColor(selected)
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE94560))
            ) {
                Text(
                    "Apply",
                    fontSize = 16.sp
                )
            }
        }
    }
}
