/*
 * Checks that StagedGameLibrary takes a staged library and its extra files out of the external
 * staging folder. This happens only when the first line of build.txt equals the expected build.
 */
package com.sytanex.nebulos.api

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StagedGameLibraryTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun stage(version: String): File {
        val dir = File(context.getExternalFilesDir(null), "staged/demo").apply { mkdirs() }
        File(dir, "libdemo_main.so").writeBytes(ByteArray(10))
        File(dir, "extra.dat").writeText("x")
        // The first line holds the build version that refresh and check compare against.
        File(dir, "build.txt").writeText("$version\n10\n")
        return dir
    }

    @Test
    fun refreshTakesInAStagedLibraryOnlyWhenBuildTxtMatches() {
        stage("2")
        // Build 2 is staged but build 1 is expected, so nothing is taken in and check returns a
        // message saying the code is missing.
        StagedGameLibrary.refresh(context, "demo", "demo_main", "1")
        assertFalse(StagedGameLibrary.file(context, "demo", "demo_main").exists())
        assertTrue(StagedGameLibrary.check(context, "demo", "demo_main", "1", "Demo")!!.startsWith("Demo's code is not on this device yet."))

        val staged = stage("1")
        // With build 1 staged, check alone takes the files in and returns null. The library keeps
        // its 10 bytes, extra.dat is readable and the staging folder is gone.
        assertEquals(null, StagedGameLibrary.check(context, "demo", "demo_main", "1", "Demo"))
        assertEquals(10L, StagedGameLibrary.file(context, "demo", "demo_main").length())
        assertEquals("x", StagedGameLibrary.extra(context, "demo", "extra.dat").readText())
        assertFalse(staged.exists())
    }
}
