package network.unicrium.meet

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.shadows.ShadowDialog

/**
 * Reads and works an activity's Compose screen through its semantics, as a user's taps and typing
 * do: nodes are found by the text they show or by their label.
 */
class Screen(val activity: Activity) {
    private fun roots(v: View): List<RootForTest> =
        (if (v is RootForTest) listOf(v) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())

    fun nodes(): List<SemanticsNode> = roots(activity.window.decorView).flatMap { r ->
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        walk(r.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun label(n: SemanticsNode): String =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map(::AnnotatedString))
            .joinToString(" ")

    /** Every text the screen shows. */
    fun texts(): List<String> = nodes().map(::label).filter { it.isNotEmpty() }

    fun shows(text: String): Boolean = texts().any { text in it }

    /** The node showing [text] (exactly, before within a longer text), or the nearest one above it for which [has] holds. */
    private fun find(text: String, has: (SemanticsNode) -> Boolean): SemanticsNode {
        val all = nodes()
        var n: SemanticsNode? = all.firstOrNull { has(it) && text in label(it) }
            ?: all.firstOrNull { label(it) == text }
            ?: all.firstOrNull { text in label(it) }
            ?: error("No \"$text\" on screen: ${texts()}")
        while (n != null && !has(n)) n = n.parent
        return n ?: error("\"$text\" can't be used that way")
    }

    fun click(text: String) {
        val n = find(text) { SemanticsActions.OnClick in it.config }
        check(n.config.getOrNull(SemanticsProperties.Disabled) == null) { "\"$text\" is disabled" }
        n.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Whether the control showing [text] has its own size (wider than tall) and is whole on screen or in a row that scrolls. */
    fun reachable(text: String): Boolean {
        val n = find(text) { SemanticsActions.OnClick in it.config }
        val x = n.positionInRoot.x
        val width = generateSequence(n) { it.parent }.last().size.width
        return n.size.width > n.size.height && n.size.height > 0 && (x >= 0 && x + n.size.width <= width ||
            generateSequence(n.parent) { it.parent }.any { SemanticsProperties.HorizontalScrollAxisRange in it.config })
    }

    fun type(label: String, text: String) {
        find(label) { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!
            .invoke(AnnotatedString(text))
    }
}

@OptIn(ExperimentalComposeUiApi::class)
private fun lay(v: View) {
    if (v is RootForTest) v.measureAndLayoutForTest()
    (v as? ViewGroup)?.let { g -> (0 until g.childCount).forEach { lay(g.getChildAt(it)) } }
}

/** The open dialog, else the app, laid out first: Robolectric draws no frames, so lazy rows stay unmeasured. */
fun Launched.top(): Screen {
    val app = screen.activity
    return Screen(object : Activity() {
        override fun getWindow(): Window =
            (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window ?: app.window).also { lay(it.decorView) }
    })
}
