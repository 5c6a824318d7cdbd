/*
 * Hosts a Compose tree in a Robolectric ComponentActivity and lets tests read texts, click and
 * type by searching the semantics of the window and of every shown dialog. Each probe registers
 * itself in a shared list, so closeAll can destroy every activity and then drain background work
 * through GateScreen. until alternates main looper time with short real sleeps so that IO threads
 * can finish. click and type each run one 20 ms looper step after acting.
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
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A Compose screen in a Robolectric activity, read and driven through the semantics of its window and its dialogs. */
class ComposeProbe(content: @Composable (ComponentActivity) -> Unit) {
    /**
     * setup() takes the activity to the resumed state before any content is set.
     */
    val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    /**
     * The content lambda receives the activity, so a screen can use it as its context or to start
     * other activities.
     */
    val activity: ComponentActivity = controller.get().also { activity -> activity.setContent { content(activity) } }

    init { opened += this }

    companion object {
        /**
         * Shared by every probe in the JVM until closeAll empties it.
         */
        private val opened = mutableListOf<ComposeProbe>()

        /** Destroys the probes' activities and lets their background work come back, as GateScreen.closeAll does. */
        fun closeAll() {
            opened.onEach { it.controller.pause().stop().destroy() }.clear()
            GateScreen.drain()
        }
    }

    private fun nodes(merged: Boolean): List<SemanticsNode> {
        // A dialog has its own window, so each shown dialog's decor view is walked as a separate
        // root; dialogs no longer showing are filtered out.
        val roots = listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        val owners = mutableListOf<RootForTest>()
        fun walk(view: View) {
            if (view is RootForTest) owners += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        roots.forEach(::walk)
        // Merged trees fold child texts into their clickable parent, which find relies on;
        // unmerged trees give each text node separately to texts().
        return owners.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged) }
    }

    /**
     * A node with no Text gives an empty list.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun texts(): List<String> = nodes(false).flatMap { it.texts() }

    /** Runs the main looper (its clock moves 20 ms a turn) and lets the IO threads work until [check] holds. */
    fun until(what: String, check: () -> Boolean) {
        // Up to 3000 turns of 20 ms looper time and 10 ms real sleep: at most 60 s of looper clock
        // and about 30 s of sleeping before failing.
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // The check runs only after a looper step, so even a condition that already holds
            // costs one turn.
            if (check()) return
            Thread.sleep(10)
        }
        fail("$what; shown: ${texts()}")
    }

    /**
     * Matches [text] as a substring of any shown text.
     */
    fun shows(text: String) = until("no \"$text\"") { texts().any { text in it } }

    /** The first clickable that shows [text], or the last one (a dialog's come after the screen's). */
    private fun find(text: String, last: Boolean = false) = nodes(true).filter { node ->
        SemanticsActions.OnClick in node.config && node.texts().any { text in it }
    }.let { if (last) it.lastOrNull() else it.firstOrNull() }

    private fun node(text: String, last: Boolean = false) =
        find(text, last) ?: throw AssertionError("nothing to click with \"$text\"; shown: ${texts()}")

    /**
     * False both when nothing matches and when the match is disabled.
     */
    fun enabled(text: String) = find(text)?.let { SemanticsProperties.Disabled !in it.config } ?: false

    fun click(text: String, last: Boolean = false) {
        node(text, last).config[SemanticsActions.OnClick].action!!()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    fun type(value: String) {
        // The first node that accepts SetText gets the value, so with several fields on screen
        // this always types into the first one.
        nodes(true).first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}
