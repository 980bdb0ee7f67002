/*
 * Checks that SaveRoot takes its root folder and game key from a launch Intent, and that
 * SaveMigration.run moves files from older places into that root. The first test calls adopt twice
 * in a row, and its last check works only because the second Intent, which has no key extra,
 * replaces the key the first one set. The second test never calls adopt: it passes the root
 * straight to SaveMigration.run, together with a map from old game folder names to keys.
 */
package com.sytanex.nebulos.api.save

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SaveRootTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so no root carries files
     * over from another test.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Test
    fun adoptedRootHoldsCoreDirsAndTheLaunchGameKey() {
        val root = File(tmp.root, "_Nebulos")
        SaveRoot.adopt(Intent().putExtra(SaveRoot.EXTRA_ROOT, root.path).putExtra(SaveRoot.EXTRA_GAME_KEY, "Zelda"))
        assertEquals(root, SaveRoot.current(ctx))
        assertEquals(File(root, SaveRoot.coreFolder("dolphin")), SaveRoot.coreDir(ctx, "dolphin"))
        // The test never creates the root or this folder, so the folder must exist as a result of
        // adopt or coreDir.
        assertTrue(SaveRoot.coreDir(ctx, "dolphin").isDirectory)
        // A launch key wins over the path: the file name other.sfc plays no part in the result.
        assertEquals("Zelda", SaveRoot.gameKey(ctx, "/roms/other.sfc"))
        // Without a launch key the game key comes from the file name.
        SaveRoot.adopt(Intent().putExtra(SaveRoot.EXTRA_ROOT, root.path))
        assertEquals(SaveRoot.baseKey("/roms/Metroid.sfc", false), SaveRoot.gameKey(ctx, "/roms/Metroid.sfc"))
    }

    @Test
    fun migrationMovesLegacyFoldersAndStatesIntoTheRoot() {
        val root = File(tmp.root, "_Nebulos").apply { mkdirs() }
        File(root, "dolphin/GC/card.raw").apply { parentFile!!.mkdirs(); writeText("card") }
        File(ctx.filesDir, "states/snes/Game (USA)/slot1").apply { parentFile!!.mkdirs(); writeText("s1") }
        File(ctx.filesDir, "states/snes/Other/slot2").apply { parentFile!!.mkdirs(); writeText("s2") }

        // Only "Game (USA)" has an entry in the map, so "Other" has no key to move to.
        val report = SaveMigration.run(ctx, root, mapOf("Game (USA)" to "Game"))

        assertEquals("card", File(root, SaveRoot.coreFolder("dolphin") + "/GC/card.raw").readText())
        // The old folder is moved, not copied: nothing remains under its old name.
        assertFalse(File(root, "dolphin").exists())
        val states = File(root, "states/" + SaveRoot.coreFolder("snes"))
        assertEquals("s1", File(states, "Game/slot1").readText())
        // A folder with no map entry keeps its old name under _unmatched.
        assertEquals("s2", File(states, "_unmatched/Other/slot2").readText())
        assertFalse(File(ctx.filesDir, "states").exists())
        assertEquals(2, report.moved)
        assertEquals(1, report.unmatched)
        // The migration writes a log file in the root.
        assertTrue(File(root, ".nebulos-migration.log").isFile)
    }
}
