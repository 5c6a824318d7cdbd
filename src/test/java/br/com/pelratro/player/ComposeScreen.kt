/*
 * A lighter semantics driver for an activity the test already owns: show sets the content, and the
 * other calls read the window's tree plus the latest dialog while it shows. Nodes are matched by
 * their exact joined text. click and type climb from the matched node to the nearest ancestor with
 * the needed action. Every action ends with a 50 ms step of the main looper.
 */
package br.com.pelratro.player

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Compose without a test rule: reads and drives the semantics trees of an activity and of its open dialog. */
class ComposeScreen(private val activity: ComponentActivity) {
    fun show(content: @Composable () -> Unit) {
        activity.setContent { content() }
        idle()
    }

    /**
     * Advances the looper clock 50 ms and runs what falls due; it does not wait for background
     * threads.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(view: View) {
            if (view is RootForTest) out += view.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        // Only the most recent dialog is read, so an older dialog still showing is left out.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::walk)
        return out
    }

    /**
     * A node's text pieces are joined into one string; a node with no Text gives null and texts()
     * drops it.
     */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

    fun texts() = nodes().mapNotNull { it.text() }

    /**
     * The last exact match wins, and dialog nodes are collected after the window's, so a dialog's
     * text is preferred.
     */
    private fun find(text: String) = nodes().lastOrNull { it.text() == text } ?: error("\"$text\" not shown in ${texts()}")

    fun click(text: String) {
        var node: SemanticsNode? = find(text)
        // Climbs parents until one has OnClick; if none has it, the node becomes null and the !!
        // throws.
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun type(label: String, value: String) {
        var node: SemanticsNode? = find(label)
        // The field is found by its label text, then the climb reaches the node that accepts
        // SetText, which replaces the field's text.
        while (node != null && node.config.getOrNull(SemanticsActions.SetText) == null) node = node.parent
        node!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    fun await(text: String) {
        // Up to 400 checks, each 50 ms of sleep and a looper step apart: about 20 s before
        // failing.
        repeat(400) { if (text in texts()) return; Thread.sleep(50); idle() }
        error("\"$text\" not shown in ${texts()}")
    }
}
