package unnamed

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.sytanex.nebulos.MainActivity
import com.sytanex.nebulos.api.save.SaveRoot
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/** Runs the main looper until the condition holds (background work runs on real threads). */
fun waitFor(cond: () -> Boolean) {
    repeat(600) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** The device's shared storage with "all files access" granted (Robolectric lists no storage volume by itself). */
fun grantAllFilesAccess() {
    org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated")
}

/** Waits for the storage folder the games folder brought, then forgets it: the save root is the launcher process's, and other tests run in this one. */
fun forgetSaveRoot(vm: LibraryViewModel) {
    waitFor { vm.storagePath.value != null }
    SaveRoot.clear(vm.getApplication())
}

private fun root(view: View): RootForTest? = when (view) {
    is RootForTest -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { root(view.getChildAt(it)) }
    else -> null
}

/**
 * MainActivity as the launcher starts it. In the one sandbox all tests share, two things are left
 * from earlier tests and are let go first: the view models' default factory keeps the first
 * Application it was given, and Compose's main-thread dispatcher still waits for a dispatch it
 * posted when an earlier test ended (the sandbox dropped that message), so it is run once.
 */
fun launcher(): ActivityController<MainActivity> {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    val ui = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
    (ui.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(ui) as Runnable).run()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Every node of the activity's Compose screen. */
fun nodes(activity: Activity): List<SemanticsNode> {
    fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
    return all(root(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
}

private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

/** The texts on the activity's screen: its visible TextViews and its Compose semantics trees. */
fun texts(activity: Activity): List<String> = viewTexts(activity.window.decorView)

private fun viewTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is RootForTest -> semantics(view.semanticsOwner.unmergedRootSemanticsNode)
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { viewTexts(view.getChildAt(it)) }
    else -> emptyList()
}

private fun semantics(node: SemanticsNode): List<String> = node.texts() + node.children.flatMap(::semantics)

/** Lets the screen run its frames until [cond] holds (nothing draws it here, so its layout is asked for). */
fun showing(activity: Activity, cond: (List<String>) -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        root(activity.window.decorView)!!.measureAndLayoutForTest()
        if (cond(texts(activity))) return
        Thread.sleep(10)
    }
    throw AssertionError("not on screen: ${texts(activity)}")
}

/** Taps (or long-presses) the text [label] on the screen: the nearest node under it that takes the action. */
fun press(activity: Activity, label: String, long: Boolean = false) {
    val action = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
    showing(activity) { label in it }
    val target = nodes(activity).filter { label in it.texts() }
        .firstNotNullOf { node -> generateSequence(node) { it.parent }.firstOrNull { action in it.config } }
    target.config[action].action!!()
    showing(activity) { true }
}

/** Types [text] into the text field on the screen. */
fun type(activity: Activity, text: String) {
    nodes(activity).first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    showing(activity) { true }
}
