/*
 * Checks that NebulosCrashGuard.scan matches a run marker with the system's exit record for the
 * same process and pid. It must report the crash, write it to the log and not report it again.
 */
package com.sytanex.nebulos.api.crash

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NebulosCrashGuardTest {
    @Test
    fun scanReportsAGameProcessThatDiedUnexpectedlyOnce() {
        val ctx = RuntimeEnvironment.getApplication()
        val proc = ctx.packageName + ":wwhd"
        NebulosCrashGuard.store(ctx).writeMarker(RunMarker(proc, "launch-1", 4242, "wwhd", "Wind Waker", 1000L))
        // Robolectric's ActivityManager shadow supplies the exit record: a native crash of pid
        // 4242 in the marker's process.
        shadowOf(ctx.getSystemService(ActivityManager::class.java))
            .addApplicationExitInfo(proc, 4242, ApplicationExitInfo.REASON_CRASH_NATIVE, 6)

        val reports = NebulosCrashGuard.scan(ctx)

        assertEquals(listOf("Wind Waker"), reports.map { it.marker.title })
        assertNotNull(reports[0].reason)
        assertTrue(File(ctx.filesDir, "nebulos_crash.log").readText().contains("title='Wind Waker'"))
        // A second scan finds nothing, so each crash is reported only once.
        assertTrue(NebulosCrashGuard.scan(ctx).isEmpty())
    }
}
