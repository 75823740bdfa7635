/*
 * Launches the app's launcher activity under Robolectric with native graphics and waits until
 * Compose is idle. It then walks the window's view tree to find every Compose root, prints the
 * texts in each semantics tree depth-first, and renders the decor view into a bitmap saved as a
 * PNG. The companion's class rule brings up a LocalServer before anything in the class runs, on
 * the port given by the system property stub.server.port, or 0 when it is unset. announceServer
 * then prints the stub's details.
 */
package com.welrilio.messenger

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README), the host's part only: starts the server stand-in, trusts its certificate, points the app at it, launches the
 * app through the manifest's launcher intent under Robolectric, lets it settle, prints the texts on the screen and
 * writes a PNG of the window to target/start.png. Not part of the test suite: run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // getLaunchIntentForPackage returns null when no activity is declared as launcher;
        // checkNotNull turns that into an IllegalStateException instead of a launch of nothing.
        val launch = checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        bootCount()
        // use closes the scenario after the block, taking the activity down before the test ends.
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            compose.waitForIdle()
            // onActivity runs the block on the main thread, where reading semantics and drawing
            // views are allowed.
            scenario.onActivity { activity ->
                println("== Screen texts")
                // The unmerged tree keeps texts of child nodes that merging would fold into their
                // parent, so nested labels are each printed.
                composeRoots(activity.window.decorView).forEach { printTexts(it.semanticsOwner.unmergedRootSemanticsNode) }
                val view = activity.window.decorView
                // The bitmap has the decor view's laid-out size; a zero width or height would make
                // createBitmap throw.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The relative path resolves against the working directory, and the target
                // directory must already exist or outputStream throws FileNotFoundException.
                val file = File("target/start.png")
                // PNG is lossless, so the quality of 100 is ignored.
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("== Window: ${file.absolutePath}")
            }
        }
    }

    /**
     * Depth-first search that stops at the first ViewRootForTest on each branch, so roots come
     * back in child order.
     */
    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Pre-order walk: a node's own texts print before its children's.
     */
    private fun printTexts(node: SemanticsNode) {
        // A node can hold several Text entries; each prints on its own line, and a node with none
        // prints nothing.
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().forEach { println(it.text) }
        // Editable text prints only when non-empty, so blank input fields add no empty lines.
        node.config.getOrNull(SemanticsProperties.EditableText)?.takeIf { it.isNotEmpty() }?.let { println(it.text) }
        node.children.forEach(::printTexts)
    }

    companion object {
        @get:ClassRule @JvmStatic val local = LocalServer(Integer.getInteger("stub.server.port", 0))

        /**
         * Runs after the class rule has started the server, so the stub's url, invite and
         * certificate file are known.
         */
        @JvmStatic
        @BeforeClass
        fun announceServer() = with(local.stub) { println("== Server stand-in: $url, invite $bootstrapInvite, certificate $certificateFile") }
    }
}
