package unnamed

import java.io.File

/** What GameDumpLoader.prepareGame hands back: the version's data root and the game version it found. */
data class PreparedGame(val dataRoot: File, val gameName: String)
