package unnamed

import android.content.Context
import java.io.File
import org.json.JSONObject

// GameDumpLoader's dumper contract, its result and its error.

/** Unpacks a game file into dumpDir (exefs/main, romfs/) and returns what it found ("version", "displayVersion"). */
interface GameDumper {
    fun dump(context: Context, gamePath: String, dumpDir: File, gameName: String, progress: Function2<Float, String, Unit>): JSONObject
}

/** The prepared game's data folder and its version. */
data class PreparedGame(val dataRoot: File, val gameName: String) {
    val label: String get() = gameName
}

/** A game that can't be prepared, with the message the player is shown. */
class PrepareException(val title: String, message: String) : Exception(message)
