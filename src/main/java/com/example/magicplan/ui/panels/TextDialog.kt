/*
 * Binds an alert dialog's single-line field to the view model's textInput, sends OK to addText,
 * and sends Cancel or an outside dismissal to cancelTextDialog.
 */
package com.example.magicplan.ui.panels

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.example.magicplan.viewmodel.CanvasViewModel

/**
 * Asks for the text that the Text tool places where the canvas was tapped.
 */
@Composable
fun TextDialog(viewModel: CanvasViewModel) {
    // Every keystroke is written to viewModel.textInput with no local copy, so the typed text
    // lives in the view model and closing is left to its two calls.
    AlertDialog(
        onDismissRequest = { viewModel.cancelTextDialog() },
        title = { Text("Add Text") },
        text = {
            OutlinedTextField(
                value = viewModel.textInput,
                onValueChange = { viewModel.textInput = it },
                label = { Text("Text") },
                singleLine = true
            )
        },
        confirmButton = { TextButton(onClick = { viewModel.addText() }) { Text("OK") } },
        dismissButton = { TextButton(onClick = { viewModel.cancelTextDialog() }) { Text("Cancel") } }
    )
}
