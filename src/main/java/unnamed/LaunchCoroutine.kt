/*
 * Launches one game: marks the model busy, rescans the BIOS library if its cache file is missing,
 * resolves the ROM, stamps the core's launch intent with crash-guard, save-root and extra data,
 * records the launch and starts the activity. File work runs on Dispatchers.IO. The finally block
 * always clears lastError and working.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.sytanex.nebulos.api.CoreDescriptor
import com.sytanex.nebulos.api.LaunchRequest
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.api.crash.NebulosCrashGuard
import com.sytanex.nebulos.api.save.SaveRoot
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// launch の本体。ROM 探索 / command 組み立て / スタンプ / 起動 を担う。
internal suspend fun launchCoroutine(
    model: LibraryViewModel,
    context: Context,
    core: CoreDescriptor,
    game: GameRecord,
    system: System,
    clearTask: Boolean,
    selection: CoreSelection,
    freshStart: Boolean,
) {
    // working stays true for the whole call, and finally resets it on every exit path, including
    // cancellation.
    model.working.value = true
    // started is set only after startActivity returns, so finally can tell a real launch from an
    // early return or a failure.
    var started = false
    try {
        // BIOS ディレクトリが設定済みでライブラリのキャッシュが無ければ、その場で再走査する。
        val biosDir = model.prefs.prefs.getString("bios_dir", null)
        if (biosDir != null) {
            val libraryFile = context.getExternalFilesDir(null)?.let { File(it, "nebulos-library.json") }
            // A missing external files directory is treated the same as a missing cache file and
            // also forces the rescan.
            if (libraryFile == null || !libraryFile.isFile) {
                withContext(Dispatchers.IO) { model.ensureBiosLibraryFresh(context) }
            }
        }
        core.id
        val location = withContext(Dispatchers.IO) { locateGame(context, game) }
        // A location marked as a real file is used directly with mode "real"; otherwise
        // findActualFile searches and may return null or a different mode.
        val rom = if (location != null && location.isRealFile) {
            RomFile(location.romPath, "real")
        } else {
            withContext(Dispatchers.IO) { findActualFile(context, game) }
        }
        when {
            rom == null -> {
                Toast.makeText(context, "Can't open ROM file", Toast.LENGTH_LONG).show()
            }
            rom.mode == "fd" -> {
                Toast.makeText(context, "Turn on ALL FILES ACCESS in SETTINGS so this core can open the ROM", Toast.LENGTH_LONG).show()
            }
            else -> {
                // The game root is passed only for modes other than "real"; for a "real" path it
                // is null.
                val arguments = LaunchRequest(rom.path, if (rom.mode == "real") null else game.root, system,
                    clearTask, selection.subCore?.id, game.gameId)
                // Waits at most 8 seconds for the model to be ready; on timeout the launch goes
                // ahead anyway.
                withTimeoutOrNull(8_000) { model.awaitReady() }
                val saveRoot = withContext(Dispatchers.IO) { resolveSaveRoot(context, game) }
                val baseIntent = core.launchIntent(context, arguments)
                val intent = SaveRoot.stamp(context,
                    NebulosCrashGuard.stamp(baseIntent, core.id, game.title), saveRoot)
                if (freshStart) intent.putExtra("nebulos.fresh_start", true)
                val dataDir = location?.dataDir
                if (dataDir != null) {
                    intent.putExtra("nebulos.data_dir", dataDir)
                }
                model.selectedCore.value = null
                withContext(Dispatchers.IO) { model.recordLaunch(game) }
                if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (clearTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                context.startActivity(intent)
                started = true
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not reported as a failed launch by the Throwable
        // handler below.
        throw e
    } catch (t: Throwable) {
        Toast.makeText(context, "Launch failed: ${t.message ?: t.javaClass.simpleName}", Toast.LENGTH_LONG).show()
    } finally {
        // 起動できたときは “Starting <platform>...” を少し表示してから状態を戻す。
        val status = model.lastError.value
        if (status != null && started) {
            model.lastError.value = status.copy(message = "Starting ${status.platform}...")
            delay(1_200)
        }
        model.lastError.value = null
        model.working.value = false
    }
}
