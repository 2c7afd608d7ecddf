package com.example.magicplan

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.example.magicplan.data.Layer
import com.example.magicplan.viewmodel.CanvasViewModel
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Drives MainActivity's screen as a user does. The canvas fills the screen, so a position on the
 * screen is the canvas position until the view is zoomed or panned; positions on the 25 grid are
 * not moved by snapping.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ScreenTest {
    /** Robolectric gives each test a new Application, but the AndroidViewModel factory keeps the first. */
    @get:Rule(order = 0)
    val freshViewModelFactory = object : ExternalResource() {
        override fun before() {
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    val vm: CanvasViewModel get() = ViewModelProvider(rule.activity)[CanvasViewModel::class.java]
    val layer: Layer get() = vm.layers[vm.activeLayerIndex]

    fun click(text: String) = rule.onNodeWithText(text).performClick()

    fun clickIcon(description: String) = rule.onNodeWithContentDescription(description).performClick()

    fun tap(x: Int, y: Int) = drag(x to y)

    fun drag(vararg points: Pair<Int, Int>) = rule.onRoot().performTouchInput {
        down(Offset(points[0].first.toFloat(), points[0].second.toFloat()))
        points.drop(1).forEach { moveTo(Offset(it.first.toFloat(), it.second.toFloat())) }
        up()
    }

    fun slide(current: Float, range: ClosedFloatingPointRange<Float>, to: Float) =
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(current, range)))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(to) }

    /** Opens the Floor Plan panel and scrolls its list to the item with this text. */
    fun floorPanel(text: String) = floorPanel(hasText(text))

    fun floorPanel(matcher: SemanticsMatcher) {
        if (!vm.showFloorPlanPanel) click("Floor")
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher)
    }
}
