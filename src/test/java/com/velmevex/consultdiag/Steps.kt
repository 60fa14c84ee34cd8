/*
 * Test driver shared by the Robolectric UI tests. StartRunner switches Robolectric to native
 * graphics only when the steps system property contains a shot step. Steps starts MainActivity
 * with every requested permission granted, then clicks, flips switches, types, goes back, waits
 * and takes screenshots, finding nodes by their visible text. Each action waits for Compose to go
 * idle before returning, so the next step reads a settled screen. start must come first because it
 * sets activity and controller. texts reads the unmerged semantics tree of every root, so dialogs
 * are read as well.
 */
package com.velmevex.consultdiag

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor

/** Runs with native graphics only when a screenshot is asked for (the Arm machines have none). */
class StartRunner(testClass: Class<*>) : RobolectricTestRunner(testClass.also {
    /**
     * The check runs while the runner's superclass constructor argument is evaluated, so the mode
     * is set before Robolectric starts. A steps value without shot: leaves the default graphics
     * mode.
     */
    if (System.getProperty("steps").orEmpty().contains("shot:")) System.setProperty("robolectric.graphicsMode", "NATIVE")
})

/**
 * Drives the app the way a person would: starts MainActivity (optionally with a deep link), then
 * clicks, types, goes back, waits and reads the screen.
 */
class Steps(private val compose: ComposeTestRule) {
    // Set by start, or directly by a caller that builds the activity itself. Reading it before
    // either throws UninitializedPropertyAccessException.
    lateinit var activity: MainActivity
    // Only start sets this, so callers that build their own activity must not use it.
    lateinit var controller: org.robolectric.android.controller.ActivityController<MainActivity>

    // A given url becomes an ACTION_VIEW intent aimed explicitly at MainActivity. setup() takes
    // the activity through create, start and resume and makes it visible.
    fun start(url: String? = null): Steps {
        resumeUiDispatcher()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Granting every manifest permission up front keeps permission prompts out of the UI under
        // test. requestedPermissions is null when the manifest asks for none, hence orEmpty.
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(app).grantPermissions(*requested.orEmpty())
        val intent = url?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)).setClass(app, MainActivity::class.java) }
        controller = (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
            else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()
        activity = controller.get()
        compose.waitForIdle()
        return this
    }

    /**
     * Compose's UI dispatcher is one per process. A dispatch that Robolectric drops with the main
     * looper between two tests leaves it waiting for ever, and then state written outside a coroutine
     * (a click) is never applied; posting its callback again lets it run.
     */
    private fun resumeUiDispatcher() {
        // Reads the dispatcher's private dispatchCallback field by reflection. If the field is
        // missing, getDeclaredField throws and start fails here.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        val callback = dispatcher.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher)
        // The post only queues the callback, which runs the next time the main looper is idled, as
        // in setup or waitForIdle.
        Handler(Looper.getMainLooper()).post(callback as Runnable)
    }

    /** Runs "click:TEXT;switch:TEXT;type:LABEL=VALUE;back;wait:N;shot:NAME" steps in order. */
    fun run(steps: String): Steps {
        // Steps are split on ';', trimmed, and empty pieces are dropped, so a trailing ';' or
        // extra spaces do no harm. An unknown step throws, but steps before it have already run.
        steps.split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            val arg = step.substringAfter(':', "")
            when {
                step.startsWith("click:") -> click(arg)
                step.startsWith("switch:") -> switch(arg)
                step.startsWith("type:") -> type(arg.substringBefore('='), arg.substringAfter('='))
                step == "back" -> { activity.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle() }
                // Fractions are allowed. For example, wait:0.25 runs two 100 ms ticks, since 0.25
                // × 10 truncates to 2.
                step.startsWith("wait:") -> wait(arg.toDouble())
                // Prints the absolute path of the written PNG so it can be found after the run.
                step.startsWith("shot:") -> println("screenshot ${shot(arg)}")
                else -> throw IllegalArgumentException("unknown step: $step")
            }
        }
        return this
    }

    /** Brings a node that a lazy list has not composed yet into view. */
    private fun reveal(matcher: SemanticsMatcher) {
        // A node that is already composed needs no scrolling.
        if (compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()) return
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        // Each scrollable container is tried in turn, and a list that cannot reach the node
        // throws, which runCatching absorbs. If no list succeeds, reveal returns quietly and the
        // caller's own check reports the missing node.
        for (i in lists.fetchSemanticsNodes().indices) {
            if (runCatching { lists[i].performScrollToNode(matcher) }.isSuccess) break
        }
        compose.waitForIdle()
    }

    fun click(text: String) {
        // A node showing exactly TEXT wins over one that only contains it.
        val exact = hasText(text) or hasContentDescription(text)
        // Exact matching is tried first. If a node reads exactly Start, it is chosen over one
        // reading Start again, and a substring match is used only when nothing matches exactly.
        val matcher = if (compose.onAllNodes(exact).fetchSemanticsNodes().isNotEmpty()) exact
            else hasText(text, substring = true) or hasContentDescription(text, substring = true)
        reveal(matcher)
        val nodes = compose.onAllNodes(matcher)
        // The failure message lists every text on screen, one per line, to show what was there
        // instead.
        check(nodes.fetchSemanticsNodes().isNotEmpty()) { "nothing on screen shows \"$text\"\n${texts().joinToString("\n")}" }
        // With several matches, the first in semantics order is clicked.
        val node = nodes[0]
        // performScrollTo throws for a node outside any scroll container, so that failure is
        // ignored.
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /** Flips the switch that shares its nearest row (layout ancestor) with the node showing TEXT. */
    fun switch(text: String) {
        val matcher = hasText(text, substring = true)
        reveal(matcher)
        // The label is fetched as a SemanticsNode because its layout chain is needed below.
        val label = compose.onAllNodes(matcher).fetchSemanticsNodes().firstOrNull()
        checkNotNull(label) { "nothing on screen shows \"$text\"\n${texts().joinToString("\n")}" }
        compose.onAllNodes(matcher)[0].performScrollTo()
        // rows is the chain of layout nodes from the label up to the root, nearest first.
        val rows = generateSequence(label.layoutInfo) { it.parentInfo }.toList()
        // depth is the index in rows of the first label ancestor that also lies in the toggle's
        // chain. The nearer that shared ancestor is to the label, the smaller the number.
        fun depth(n: SemanticsNode) = generateSequence(n.layoutInfo) { it.parentInfo }.toSet()
            .let { chain -> rows.indexOfFirst { it in chain } }
        // The toggle whose shared ancestor is nearest to the label wins, and ties go to the first
        // toggle in order.
        val toggle = compose.onAllNodes(isToggleable()).fetchSemanticsNodes().minByOrNull(::depth)
        checkNotNull(toggle) { "no switch beside \"$text\"" }
        // The chosen toggle is found again by its semantics id, because actions are performed on a
        // node interaction, not on a fetched node.
        compose.onNode(SemanticsMatcher("node ${toggle.id}") { it.id == toggle.id }).performClick()
        compose.waitForIdle()
    }

    fun type(label: String, value: String) {
        // hasText matches a field's label as well as its current content, so LABEL may be either.
        val matcher = hasSetTextAction() and hasText(label, substring = true)
        reveal(matcher)
        val nodes = compose.onAllNodes(matcher)
        check(nodes.fetchSemanticsNodes().isNotEmpty()) { "no text field labelled \"$label\"" }
        runCatching { nodes[0].performScrollTo() }
        // performTextReplacement replaces the field's whole content rather than adding to it.
        nodes[0].performTextReplacement(value)
        compose.waitForIdle()
    }

    /** Lets real time, the main looper's and Compose's clocks pass together, so coroutines, polling and Compose delays run. */
    fun wait(seconds: Double) {
        // Each 100 ms tick sleeps on the wall clock for work on other threads, idles the main
        // looper by the same span, and moves Compose's clock without frame rounding. wait(1.0) is
        // ten ticks, about one second on each clock.
        repeat((seconds * 10).toInt()) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            compose.mainClock.advanceTimeBy(100, ignoreFrameDuration = true)
        }
        compose.waitForIdle()
    }

    /** Every text and content description on screen, in every window. */
    fun texts(): List<String> {
        val out = ArrayList<String>()
        fun visit(n: SemanticsNode) {
            // Text can hold several strings and each one becomes its own entry. EditableText is a
            // field's current content.
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += it }
            n.children.forEach { visit(it) }
        }
        // The unmerged tree keeps children's texts apart instead of folding them into clickable
        // parents, so a label and its value come out as consecutive entries.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { visit(it) }
        // Blank strings are dropped, so callers that index by position never see empty lines.
        return out.filter { it.isNotBlank() }
    }

    // One entry per line, which the tests use for contains checks and failure messages.
    fun screenText(): String = texts().joinToString("\n")

    /** Draws every window into target/screenshots/NAME.png (needs native graphics). */
    fun shot(name: String): File {
        val wmg = WindowManagerGlobal.getInstance()
        // Only shown root views are drawn, in the window manager's order, so later windows paint
        // over earlier ones. The bitmap takes the first root's size, and first() throws if none is
        // shown.
        val roots: List<View> = wmg.viewRootNames.map { wmg.getRootView(it) }.filter { it.isShown }
        val first = roots.first()
        val bmp = Bitmap.createBitmap(first.rootView.width, first.rootView.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        for (root in roots) {
            val lp = root.layoutParams as? WindowManager.LayoutParams
            // A window that dims behind itself darkens everything drawn so far by its dimAmount.
            // For example, 0.5 gives alpha 127.
            if (lp != null && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val frame = Rect()
            // Gravity places each root, such as a centred dialog, inside the first window's
            // bounds. With no layout params, NO_GRAVITY puts it at the top left.
            Gravity.apply(lp?.gravity ?: Gravity.NO_GRAVITY, root.width, root.height, Rect(0, 0, bmp.width, bmp.height), frame)
            canvas.save()
            canvas.translate(frame.left.toFloat(), frame.top.toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        // The path is relative to the working directory. Missing directories are created, and a
        // file with the same name is overwritten.
        val f = File("target/screenshots/$name.png").absoluteFile
        f.parentFile.mkdirs()
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f
    }
}
