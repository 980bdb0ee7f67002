package com.sytanex.nebulos

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import com.sytanex.nebulos.api.crash.NebulosCrashGuard
import com.sytanex.nebulos.api.crash.RunMarker
import unnamed.LibraryRoot
import unnamed.LibraryViewModel
import unnamed.allFilesAccessIntent
import unnamed.showCrash

/**
 * The launcher: the game library. The crash guard brings it back with "nebulos.crashed" (core:title)
 * when a game's process dies.
 */
class MainActivity : ComponentActivity() {

    val viewModel: LibraryViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme(darkColorScheme()) { LibraryRoot(viewModel) } }
        // Without all-files access the games can't be read: the user is sent to turn it on.
        if (savedInstanceState == null && !viewModel.hasStorageAccess.value) startActivity(allFilesAccessIntent(this))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Calling these on every resume does not rescan: they act only on a change.
        viewModel.refreshStorageAccess()
        viewModel.startBackgroundWork()
        // Every resume follows onCreate or onNewIntent, and a game may have died while the launcher was away.
        takeCrash(intent)
    }

    /**
     * The run the crash guard reports, else the first stale run its scan finds. The scan consumes
     * every stale marker, so one death is reported once.
     */
    private fun takeCrash(intent: Intent?) {
        val report = NebulosCrashGuard.scan(this).firstOrNull()
        val crashed = intent?.getStringExtra("nebulos.crashed")
        if (crashed != null) {
            intent.removeExtra("nebulos.crashed")
            val core = crashed.substringBefore(':')
            viewModel.showCrash(this, RunMarker("", "", 0, core, crashed.substringAfter(':', ""), 0L), null)
            return
        }
        if (report != null) viewModel.showCrash(this, report.marker, report.reason)
    }
}
