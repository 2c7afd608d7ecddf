package com.example.magicplan

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * The Text job. Under Robolectric a text field in a dialog never lets Compose idle on a screen
 * wider than 320dp (robolectric/robolectric#8460), so this screen is 320dp wide.
 */
@Config(qualifiers = "w320dp-h800dp")
class TextJobTest : ScreenTest() {

    @Test
    fun textToolTapOpensDialogThatPlacesTheText() {
        click("Symbols")
        click("Tap canvas to place text label")
        tap(200, 300)
        click("OK")
        rule.onNodeWithText("Add Text").assertDoesNotExist()
        assertTrue(layer.texts.isEmpty())

        tap(200, 300)
        rule.onNode(hasSetTextAction()).performTextInput("Kitchen")
        click("OK")
        val text = layer.texts.single()
        assertEquals("Kitchen", text.text)
        assertEquals(Offset(200f, 300f), text.position)
    }
}
