/*
 * Builds the editor screen from one CanvasViewModel: the canvas fills a Box, the top bar and its
 * overflow menu sit at the top, and a bottom-aligned column stacks the open panels above the
 * bottom bar. Every piece reads and writes the same view model, so a flag set from the menu or a
 * bar decides on the next recomposition which panels compose. Only whether the dropdown is open is
 * kept locally. The text dialog is composed after the Box and opens in its own dialog window while
 * its flag is set.
 */
package com.example.magicplan

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.magicplan.ui.canvas.ProDrawingCanvas
import com.example.magicplan.ui.components.BottomBar
import com.example.magicplan.ui.components.TopBar
import com.example.magicplan.ui.panels.BrushPanel
import com.example.magicplan.ui.panels.ColorPickerPanel
import com.example.magicplan.ui.panels.ExportPanel
import com.example.magicplan.ui.panels.FloorPlanPanel
import com.example.magicplan.ui.panels.LayerPanel
import com.example.magicplan.ui.panels.ShapePanel
import com.example.magicplan.ui.panels.SymbolPanel
import com.example.magicplan.ui.panels.TextDialog
import com.example.magicplan.viewmodel.CanvasViewModel

/**
 * The editor: top bar, canvas and bottom bar, with each panel over the canvas while its flag is
 * set; a panel's close clears its flag.
 */
@Composable
fun MagicPlanApp(viewModel: CanvasViewModel = viewModel()) {
    // remember keeps this across recompositions only; it is not held in the view model, so no
    // other part of the screen sees it.
    var showMenu by remember { mutableStateOf(false) }

    // The canvas fills the screen, behind the system bars too; the bars and panels lie over it, so
    // a screen position is the same canvas position whatever they show.
    Box(modifier = Modifier.fillMaxSize()) {
        // As the first child of the Box it is drawn beneath everything after it, and the later
        // siblings get the first chance at touches where they lie over it.
        ProDrawingCanvas(viewModel)
        Box(modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding()) {
            TopBar(viewModel, onMenuClick = { showMenu = true })
            // Tapping outside calls onDismissRequest, which only closes the menu and runs no
            // action.
            DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                // Each click closes the menu before running its action; the first three entries
                // only raise a panel flag, while the two clear entries change the drawing at once.
                listOf(
                    "Layers" to { viewModel.showLayerPanel = true },
                    "Brush & Grid" to { viewModel.showBrushPanel = true },
                    "Export" to { viewModel.showExportDialog = true },
                    "Clear Layer" to { viewModel.clearCurrentLayer() },
                    "Clear All" to { viewModel.clearAll() }
                ).forEach { (label, action) ->
                    DropdownMenuItem(text = { Text(label) }, onClick = {
                        showMenu = false
                        action()
                    })
                }
            }
        }
        Column(modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding()) {
            // The panels get only the height that the bottom bar leaves, so it always shows.
            Column(modifier = Modifier.weight(1f, fill = false)) {
                // Several flags can be true together; the panels then stack in this order, shape
                // panel first, in the space left above the bottom bar.
                if (viewModel.showShapeMenu) ShapePanel(viewModel) { viewModel.showShapeMenu = false }
                if (viewModel.showFloorPlanPanel) FloorPlanPanel(viewModel) { viewModel.showFloorPlanPanel = false }
                if (viewModel.showSymbolPanel) SymbolPanel(viewModel) { viewModel.showSymbolPanel = false }
                if (viewModel.showBrushPanel) BrushPanel(viewModel) { viewModel.showBrushPanel = false }
                if (viewModel.showColorPicker) ColorPickerPanel(viewModel) { viewModel.showColorPicker = false }
                if (viewModel.showLayerPanel) LayerPanel(viewModel) { viewModel.showLayerPanel = false }
                // Despite its flag's name, the export panel is shown inline like the others, not
                // as a dialog.
                if (viewModel.showExportDialog) ExportPanel(viewModel) { viewModel.showExportDialog = false }
            }
            BottomBar(viewModel)
        }
    }

    // Unlike the panels, no lambda here clears this flag; the dialog only calls addText or
    // cancelTextDialog on the view model.
    if (viewModel.showTextDialog) TextDialog(viewModel)
}
