/*
 * Checks CorruptionFiles.seedMii: with no staged RFL_DB.dat it throws IllegalStateException with a
 * message meant for the player, and once the file is staged it copies it into the save root's
 * FaceLib folder, but only if no copy is there yet.
 */
package com.sytanex.nebulos.core.corruption

import android.app.Application
import com.sytanex.nebulos.api.StagedGameLibrary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CorruptionFilesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun theStagedMiiSeedsTheNandOnceAndItsAbsenceStopsTheSetUp() {
        val nand = CorruptionFiles.INSTANCE.saveRoot(app)
        // Nothing is staged yet at this point, so seedMii must fail before it writes anything.
        val error = assertThrows(IllegalStateException::class.java) { CorruptionFiles.INSTANCE.seedMii(app, nand) }
        assertEquals("The default Mii is not on this device yet: build the game with the Nebulos Builder", error.message)

        // The test creates the parent folder itself before writing the staged file.
        StagedGameLibrary.extra(app, "corruption", "RFL_DB.dat").apply { parentFile!!.mkdirs() }.writeText("mii")
        CorruptionFiles.INSTANCE.seedMii(app, nand)
        val db = File(nand, "shared2/menu/FaceLib/RFL_DB.dat")
        assertEquals("mii", db.readText())
        // An existing database is never overwritten.
        db.writeText("edited")
        CorruptionFiles.INSTANCE.seedMii(app, nand)
        assertEquals("edited", db.readText())
    }
}
