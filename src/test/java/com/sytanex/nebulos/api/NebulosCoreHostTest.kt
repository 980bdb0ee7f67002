/*
 * Drives NebulosCoreHost through CoreTestActivity under Robolectric. Keys go in as KeyEvents and
 * the main looper's clock is advanced by hand. Results are read from the session's call log, the
 * menu and overlay state, and the texts on screen. The back key carries the gestures: one tap
 * opens the menu, two taps save slot 1, three load it, and a half-second hold asks for fast
 * forward. Work done on the host's worker thread is awaited with waitFor.
 */
package com.sytanex.nebulos.api

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import com.sytanex.nebulos.api.menu.CoreSessionBase
import com.sytanex.nebulos.api.save.SaveRoot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NebulosCoreHostTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * This is lazy because tmp.root exists only once the TemporaryFolder rule has run, after the
     * instance is built. The save-root and game-key extras put state files under the test's own
     * folder.
     */
    private val intent by lazy {
        Intent(RuntimeEnvironment.getApplication(), CoreTestActivity::class.java)
            .putExtra("rom", "/roms/Test Game.sfc")
            .putExtra(SaveRoot.EXTRA_ROOT, File(tmp.root, "_Nebulos").path)
            .putExtra(SaveRoot.EXTRA_GAME_KEY, "Test Game")
            .putExtra("nebulos.core", "test")
            .putExtra("nebulos.title", "Test Game")
    }

    private fun launch(with: Intent = intent): ActivityController<CoreTestActivity> =
        Robolectric.buildActivity(CoreTestActivity::class.java, with).setup()

    /**
     * Advances the paused main looper's clock and runs everything posted within that time; the tap
     * and hold timings below depend on it.
     */
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until [done], for work the host hands to its worker thread. */
    private fun waitFor(done: () -> Boolean) {
        // java.lang.System is spelled out because this package's own System type shadows it. The
        // limit is five seconds of real time, since the worker runs outside the looper's clock.
        val end = java.lang.System.currentTimeMillis() + 5000
        while (!done() && java.lang.System.currentTimeMillis() < end) {
            idle(20)
            Thread.sleep(10)
        }
        assertTrue("condition not reached", done())
    }

    private fun key(a: CoreTestActivity, action: Int, code: Int, source: Int = InputDevice.SOURCE_GAMEPAD) {
        val now = SystemClock.uptimeMillis()
        // The event uses device id 1 and the given source, which is the gamepad unless a test
        // passes the keyboard.
        a.dispatchKeyEvent(KeyEvent(now, now, action, code, 0, 0, 1, 0, 0, source))
    }

    private fun press(a: CoreTestActivity, code: Int, source: Int = InputDevice.SOURCE_GAMEPAD) {
        key(a, KeyEvent.ACTION_DOWN, code, source)
        key(a, KeyEvent.ACTION_UP, code, source)
    }

    private fun taps(a: CoreTestActivity, n: Int) {
        repeat(n) { press(a, KeyEvent.KEYCODE_BACK) }
        // The idle after the taps lets the host act on how many came in a row. The tests below
        // show one tap opening the menu, two saving and three loading.
        idle(250)
    }

    /** The texts on screen: visible TextViews and the Compose semantics tree. */

    private fun screen(a: CoreTestActivity) = unnamed.texts(a)

    @After
    fun drain() {
        idle(2000)
    }

    @Test
    fun backGesturesOpenTheMenuSaveLoadAndFastForward() {
        val a = launch().get()
        val calls = a.session.calls
        taps(a, 1)
        assertTrue(a.hooks.menu.isOpen)
        assertTrue(screen(a).containsAll(listOf("Load State", "Save State", "Controller Mapping", "Close Game")))
        // A back press while the menu is open closes it.
        press(a, KeyEvent.KEYCODE_BACK)
        idle()
        assertFalse(a.hooks.menu.isOpen)

        taps(a, 2)
        waitFor { "save 1" in calls && "State saved" in screen(a) }
        taps(a, 3)
        waitFor { "load 1" in calls }

        // Holding back for 500 ms of looper time, longer than a tap, asks for fast forward. The
        // session reports fast forward as available by default.
        key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        idle(500)
        key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)
        waitFor { "ff true" in calls }
    }

    @Test
    fun aHoldWithoutFastForwardOnlySaysSo() {
        val a = launch().get()
        // With fastForward off, the same hold only shows a notice and never calls setFastForward.
        a.session.fastForward = false
        key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        idle(500)
        key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)
        idle()
        assertTrue("Fast forward isn't available for this game" in screen(a))
        assertFalse(a.session.calls.any { it.startsWith("ff") })
    }

    @Test
    fun aGamepadKeyReachesTheSessionAsItsPad() {
        val a = launch().get()
        key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)
        assertTrue("button A true" in a.session.calls)
    }

    @Test
    fun aRebindThroughTheMenuMapsTheNewKeyAndSurvivesARestart() {
        val first = launch()
        val a = first.get()
        taps(a, 1)
        press(a, KeyEvent.KEYCODE_DPAD_UP)
        press(a, KeyEvent.KEYCODE_DPAD_UP)
        press(a, KeyEvent.KEYCODE_BUTTON_A) // Controller Mapping opens; the cursor is on its first pad
        press(a, KeyEvent.KEYCODE_BUTTON_A) // capture for A
        idle()
        assertTrue("PRESS..." in screen(a))
        press(a, KeyEvent.KEYCODE_BUTTON_B)
        idle()
        assertEquals("Bound A", a.hooks.menu.model.status)
        // The first activity is destroyed and a second one launched. B now reaches the session as
        // pad A, so the binding was stored outside the activity.
        first.pause().stop().destroy()

        val b = launch().get()
        key(b, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B)
        assertEquals(listOf("button A true"), b.session.calls.filter { it.startsWith("button") })
    }

    @Test
    fun loadingOverlayNoticeAndFatalErrorThenCloseGame() {
        val a = launch().get()
        assertTrue("Test Game" in screen(a))
        a.hooks.notice("Hello there")
        idle()
        assertTrue("Hello there" in screen(a))
        // error returns true here, and the overlay appears. While it is up, A on the gamepad
        // presses Close Game, which closes the session and hides the overlay.
        assertTrue(a.hooks.error("Test Core", "The game files are missing", true))
        idle()
        val shown = screen(a)
        assertTrue(shown.containsAll(listOf("Test Core", "The game files are missing", "Close Game")))
        // This fatal form offers no Dismiss button, only Close Game.
        assertFalse("Dismiss" in shown)
        press(a, KeyEvent.KEYCODE_BUTTON_A)
        assertTrue("close" in a.session.calls)
        assertFalse(a.hooks.ui.isErrorShowing)
    }

    @Test
    fun aKeyboardsEnterPressesTheErrorOverlaysButton() {
        val a = launch().get()
        assertTrue(a.hooks.error("Test Core", "The game files are missing", true))
        idle()
        press(a, KeyEvent.KEYCODE_ENTER, InputDevice.SOURCE_KEYBOARD)
        assertTrue("close" in a.session.calls)
    }

    @Test
    fun quickStateAutoLoadRunsWhenSlotOneExistsButNotOnAFreshStart() {
        // Adopting the intent's save root first makes stateDir resolve where the launched activity
        // looks, so slot1 is found there.
        SaveRoot.adopt(intent)
        val ctx = RuntimeEnvironment.getApplication()
        File(CoreSessionBase.stateDir(ctx, "test", "/roms/Test Game.sfc"), "slot1").writeText("state")

        // The fresh_start extra skips the automatic load even though slot1 exists.
        val fresh = launch(Intent(intent).putExtra("nebulos.fresh_start", true)).get()
        idle(500)
        assertFalse("load 1" in fresh.session.calls)

        val resumed = launch().get()
        waitFor { "load 1" in resumed.session.calls }
    }
}
