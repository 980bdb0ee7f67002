/*
 * Checks that GameDumpLoader.prepareGame takes a dump already under native-dumps/<title id>
 * instead of dumping again. The function given to it maps the dump's version to the data folder,
 * and when that function returns null the game is refused with a PrepareException.
 */
package unnamed

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GameDumpLoaderTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Fails the test if it is called, so a pass shows that the existing dump was reused.
     */
    private val noDump = object : GameDumper {
        override fun dump(context: Context, gamePath: String, dumpDir: File, gameName: String, progress: Function2<Float, String, Unit>): JSONObject =
            throw AssertionError("the dump should be reused")
    }

    @Test
    fun reusesAnEarlierDumpAndRejectsAnUnsupportedVersion() {
        val dump = File(context.getExternalFilesDir(null), "native-dumps/0100AAAA")
        File(dump, "exefs").mkdirs()
        File(dump, "exefs/main").writeText("code")
        File(dump, "romfs").mkdirs()
        File(dump, "nebulos-dump.json").writeText("""{"version":"1.0.0"}""")

        // The mapping turns the dump's "1.0.0" into v100, which becomes the folder under
        // files/game.
        val prepared = GameDumpLoader.prepareGame(context, "game", "0100AAAA", "", { v: Any? -> if (v == "1.0.0") "v100" else null },
            "Test Game", noDump) { _: Any?, _: Any? -> Unit }
        assertEquals(File(context.filesDir, "game/v100"), prepared.dataRoot)
        assertEquals("code", File(prepared.dataRoot, "extracted/exefs/main").readText())
        assertEquals(File(dump, "romfs").absolutePath, File(prepared.dataRoot, "extracted/romfs.link").readText())

        try {
            // A null from the mapping means no data folder exists for the version read from the
            // dump, so the game is refused.
            GameDumpLoader.prepareGame(context, "game", "0100AAAA", "", { _: Any? -> null }, "Test Game", noDump) { _: Any?, _: Any? -> Unit }
            fail()
        } catch (e: PrepareException) {
            assertTrue(e.message!!.startsWith("Test Game 1.0.0 is not supported by this core."))
        }
    }
}
