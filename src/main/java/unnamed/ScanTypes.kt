package unnamed

import com.sytanex.nebulos.api.CoreRegistry
import com.sytanex.nebulos.api.DiscId
import com.sytanex.nebulos.api.Ps2DiscId
import com.sytanex.nebulos.api.System
import java.io.File
import java.io.RandomAccessFile

// What GameFileScanner works with: candidate entries, its result and the system tables.

data class ScanEntry(val file: File, val folders: List<String>, val isTitleFolder: Boolean)

data class ScanResult(val records: List<GameRecord>, val complete: Boolean)

object SystemDetection {
    /** Extensions that name one system. */
    val extensionSystems: Map<String, System> = mapOf(
        "nes" to System.NES, "fds" to System.NES, "sfc" to System.SNES, "smc" to System.SNES,
        "n64" to System.N64, "z64" to System.N64, "v64" to System.N64, "gb" to System.GB, "gbc" to System.GBC,
        "gba" to System.GBA, "nds" to System.NDS, "3ds" to System.N3DS, "cci" to System.N3DS, "cxi" to System.N3DS,
        "gcm" to System.GAMECUBE, "gcz" to System.GAMECUBE, "wbfs" to System.WII, "wad" to System.WII,
        "wua" to System.WIIU, "wud" to System.WIIU, "wux" to System.WIIU, "rpx" to System.WIIU,
        "xci" to System.SWITCH, "nsp" to System.SWITCH, "cue" to System.PS1, "pbp" to System.PS1,
        "cso" to System.PSP, "md" to System.GENESIS, "gen" to System.GENESIS, "smd" to System.GENESIS,
        "sms" to System.MASTER_SYSTEM, "pce" to System.PCE, "a26" to System.ATARI,
    )

    /** Extensions several systems share: the folder names or the header decide. */
    val ambiguousExtensions: Set<String> = setOf("bin", "iso", "cia", "chd", "zip", "gz", "rvz", "wia", "ciso", "dol", "tgc")

    /** The systems a .bin file may be. */
    val binFolderSystems: Set<System> = setOf(System.PS1, System.PS2)

    /** Folder names (lower case, spaces and dashes dropped) that name a system. */
    private val folderSystems: Map<String, System> = mapOf(
        "nes" to System.NES, "famicom" to System.NES, "snes" to System.SNES, "superfamicom" to System.SNES,
        "n64" to System.N64, "nintendo64" to System.N64, "gb" to System.GB, "gameboy" to System.GB,
        "gbc" to System.GBC, "gameboycolor" to System.GBC, "gba" to System.GBA, "gameboyadvance" to System.GBA,
        "nds" to System.NDS, "ds" to System.NDS, "3ds" to System.N3DS, "n3ds" to System.N3DS,
        "gc" to System.GAMECUBE, "gamecube" to System.GAMECUBE, "ngc" to System.GAMECUBE, "wii" to System.WII,
        "wiiu" to System.WIIU, "switch" to System.SWITCH, "switch2" to System.SWITCH2,
        "ps1" to System.PS1, "psx" to System.PS1, "playstation" to System.PS1, "ps2" to System.PS2,
        "playstation2" to System.PS2, "psp" to System.PSP, "genesis" to System.GENESIS, "megadrive" to System.GENESIS,
        "mastersystem" to System.MASTER_SYSTEM, "pcengine" to System.PCE, "turbografx16" to System.PCE,
        "atari" to System.ATARI, "atari2600" to System.ATARI, "arcade" to System.ARCADE, "mame" to System.ARCADE,
    )

    fun supportedExtensions(): Set<String> =
        extensionSystems.keys + ambiguousExtensions + CoreRegistry.INSTANCE.all().flatMap { it.extensions }

    /** The system the nearest folder names, looking from the innermost folder out. */
    fun fromFolders(folders: List<String>): System? = folders.asReversed().firstNotNullOfOrNull {
        folderSystems[it.lowercase().replace(" ", "").replace("-", "").replace("_", "")]
    }

    /** The system a file's first bytes show: a GameCube/Wii disc header, a PS2 or PS1 disc, a NES header. */
    fun fromHeader(header: ByteArray, ext: String, size: Long, path: String): System? {
        DiscId.fromHeader(header)?.let { return it.system }
        if (ext == "iso" || ext == "bin") {
            if (Ps2DiscId.INSTANCE.readSerial(File(path)) != null) return if (ext == "bin" && size < 700L shl 20) System.PS1 else System.PS2
        }
        if (header.size >= 4 && String(header, 0, 4, kotlin.text.Charsets.ISO_8859_1) == "NES\u001A") return System.NES
        return null
    }
}

/** The first bytes of an entry's file, enough for every sniffer; null when it can't be read. */
fun readHeaderBytes(entry: ScanEntry): ByteArray? = runCatching {
    RandomAccessFile(entry.file, "r").use { f ->
        val buf = ByteArray(minOf(f.length(), DiscId.HEADER_BYTES.toLong()).toInt())
        f.readFully(buf)
        buf
    }
}.getOrNull()

/** The app's own folders in the ROM folder are not scanned. */
fun isIgnoredFolder(name: String): Boolean =
    name == "_Nebulos" || name == "_nebulos-save-data" || name.startsWith(".")

object ReflectionUtils {
    fun findClass(name: String): Class<*>? = runCatching { Class.forName(name) }.getOrNull()

    /** Calls a static (or INSTANCE) method taking one argument; null when it is not there or fails. */
    fun invokeMethod(cls: Class<*>, name: String, arg: Any): Any? = runCatching {
        val method = cls.methods.first { it.name == name && it.parameterCount == 1 }
        val target = if (java.lang.reflect.Modifier.isStatic(method.modifiers)) null else cls.getField("INSTANCE").get(null)
        method.invoke(target, arg)
    }.getOrNull()
}
