package br.com.pelratro.player

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Drives Compose screens in Robolectric through their semantics: texts, clicks, typing, a picture. */
object GateScreen {
    private val opened = mutableListOf<ActivityController<*>>()

    /** PlayerScreen inside OrbitaUpdateHost in a plain activity: the app behind its signature check. */
    fun start(): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also(opened::add).get().also { activity ->
            // Endless animations (the welcome logo, spinners) would keep the looper busy forever:
            // with the device's animator scale at 0, Compose holds them still, as it does for users
            // who turn animations off.
            Settings.Global.putFloat(activity.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
            activity.setContent { OrbitaUpdateHost(activity) { PlayerScreen() } }
            activity.settle()
        }

    /**
     * Destroys the started activities, then runs the main looper until the background work they left
     * is done: a coroutine cancelled inside withContext(IO) still comes back to Compose's dispatcher,
     * and should that post land after Robolectric empties the looper for the next test, the dispatcher
     * waits for it for good and no later screen ever runs an effect.
     */
    fun closeAll() {
        opened.onEach { it.pause().stop().destroy() }.clear()
        drain()
    }

    fun drain() {
        var calm = 0
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
            val busy = Thread.getAllStackTraces().keys.any { it.name.startsWith("DefaultDispatcher") && it.state == Thread.State.RUNNABLE }
            calm = if (busy) 0 else calm + 1
            if (calm == 5) return
        }
    }

    /**
     * Runs what is due on the main looper, lets background work and short delays finish, and draws
     * every window (Compose measures and lays out when it draws, which Robolectric never does itself).
     * Only idleFor: with an endless animation on screen, idle() would never return (each frame advances the clock).
     */
    fun Activity.settle(millis: Long = 300) {
        val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        repeat(6) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 6 + 1))
            roots().forEach { it.draw(canvas) }
            Thread.sleep(millis / 6 + 1)
        }
        roots().forEach { it.draw(canvas) }
    }

    /** Settles until [text] shows, for at most [seconds]; fails with what the screen shows instead. */
    fun Activity.await(text: String, seconds: Int = 60) {
        repeat(seconds * 4) { if (text in texts()) return; settle(250) }
        if (text !in texts()) throw AssertionError("\"$text\" does not show; the screen shows ${texts()}")
    }

    private fun Activity.roots(): List<View> = listOf(window.decorView) +
        ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }

    private fun Activity.nodes(merged: Boolean): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(v: View) {
            if (v is RootForTest) out += v.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        roots().forEach(::walk)
        return out
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text)

    /** Every text Compose shows now, dialogs included. */
    fun Activity.texts(): List<String> = nodes(false).flatMap { it.texts() }

    /** Clicks the clickable whose texts include [text]. */
    fun Activity.click(text: String) {
        val node = nodes(true).lastOrNull { text in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: error("nothing clickable shows \"$text\"; the screen shows ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Long-clicks the clickable whose texts include [text]. */
    fun Activity.longClick(text: String) {
        nodes(true).last { text in it.texts() && it.config.getOrNull(SemanticsActions.OnLongClick) != null }
            .config[SemanticsActions.OnLongClick].action!!.invoke()
        settle()
    }

    /** Types [value] into the text field labelled [label]. */
    fun Activity.type(label: String, value: String) {
        val node = nodes(true).lastOrNull { label in it.texts() && it.config.getOrNull(SemanticsActions.SetText) != null }
            ?: error("no field labelled \"$label\"; the screen shows ${texts()}")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    /** The activity's window with every shown dialog drawn on top, as a PNG (needs GraphicsMode NATIVE). */
    fun Activity.picture(path: String): File {
        settle()
        val decor = window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        roots().drop(1).forEach { dv ->
            canvas.save()
            canvas.translate((decor.width - dv.width) / 2f, (decor.height - dv.height) / 2f)
            dv.draw(canvas)
            canvas.restore()
        }
        return File(path).also { f -> f.parentFile?.mkdirs(); f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
}
