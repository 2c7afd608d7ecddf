/*
 * Runs two independent tools on one panel. For export, each format button goes through the local
 * export helper, which names a new file in the app's private files directory, hands it to the
 * matching view model writer and turns the Boolean answer into a message kept in local state. For
 * the background, the system content picker returns a URI whose stream is decoded into a bitmap
 * for setBackgroundImage. Opacity, visibility and removal controls appear only while the view
 * model holds a background image, and each writes straight to the view model.
 */
package com.example.magicplan.ui.panels

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

import com.example.magicplan.viewmodel.CanvasViewModel

/**
 * Exports the visible layers to a file in the app's own storage and shows its name; below, the
 * canvas background image: pick one, its opacity, hide or show it, remove it.
 */
@Composable
fun ExportPanel(
    viewModel: CanvasViewModel,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Null until the first export, then the latest message; it is remembered in the panel, so it
    // is gone once the panel closes and reopens.
    var result by remember { mutableStateOf<String?>(null) }
    // GetContent delivers null when the picker is left without a choice, and the early return
    // ignores that case.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // If the resolver gives no stream nothing happens; use closes the stream once decoding is
        // done.
        context.contentResolver.openInputStream(uri)?.use { viewModel.setBackgroundImage(BitmapFactory.decodeStream(it)) }
    }

    // Shared by the three format buttons: the extension is the button label lowercased, so "PDF"
    // becomes "pdf", and write is one of the view model's export functions.
    fun export(extension: String, write: (File) -> Boolean) {
        // The name carries the current time in milliseconds, so exports made at different moments
        // land in separate files instead of overwriting one.
        val file = File(context.filesDir, "plan_${System.currentTimeMillis()}.$extension")
        // Only write's result decides the message, and only the file name is shown, not its
        // directory.
        result = if (write(file)) "Saved ${file.name}" else "Export failed"
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        shape = RoundedCornerShape(20.dp),
        color = Color(0xFF1E1E2E),
        shadowElevation = 16.dp
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("\uD83D\uDCE4 Export", color = Color(0xFFE94560), fontSize = 20.sp)
                IconButton(onClick = onDismiss) {
                    // White close icon for the panel header
                    // Without contentDescription, screen readers would announce nothing for this icon-only
                    // button.
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "Close",
                        tint = Color.White
                    )
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The three bound references share the type (File) -> Boolean, which lets one list
                // hold them and pass each to export.
                listOf("PNG" to viewModel::exportPng, "JPG" to viewModel::exportJpg, "PDF" to viewModel::exportPdf)
                    .forEach { (label, write) ->
                        Button(
                            onClick = { export(label.lowercase(), write) },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE94560))
                        ) { Text(label) }
                    }
            }
            // Shown only once an export has run.
            result?.let { Text(it, color = Color.White, fontSize = 12.sp) }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Include Background", color = Color.White)
                // The switch reads and writes the view model flag directly, with no local copy, so
                // it stays in step with the view model.
                Switch(
                    checked = viewModel.includeBackgroundInExport,
                    onCheckedChange = { viewModel.includeBackgroundInExport = it }
                )
            }

            HorizontalDivider(color = Color.Gray.copy(alpha = 0.3f))
            Text("Background Image", color = Color(0xFFE94560), fontSize = 16.sp)
            Button(onClick = { picker.launch("image/*") }) { Text("Pick Image") }

            // These controls exist only while backgroundImage is non-null; bg is the value read in
            // this composition.
            viewModel.backgroundImage?.let { bg ->
                Text("Opacity: ${(bg.opacity * 100).toInt()}%", color = Color.White)
                // The range starts at 0.1, so this slider cannot make the image fully transparent;
                // the label truncates, so 0.999 reads as 99%.
                Slider(
                    value = bg.opacity,
                    onValueChange = { viewModel.updateBackgroundOpacity(it) },
                    valueRange = 0.1f..1f,
                    colors = SliderDefaults.colors(
                        thumbColor = Color(0xFFE94560),
                        activeTrackColor = Color(0xFFE94560)
                    )
                )
                Row {
                    TextButton(onClick = { viewModel.toggleBackgroundVisibility() }) {
                        // The label follows bg.visible, so it flips after a toggle once the view
                        // model's change recomposes the panel.
                        Text(if (bg.visible) "Hide" else "Show")
                    }
                    // Label of the remove text button
                    TextButton(onClick = { viewModel.removeBackgroundImage() }) {
                        Text(
                            "Remove",
                            color = Color.Red
                        )
                    }
                }
            }
        }
    }
}
