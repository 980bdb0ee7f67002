/*
 * Builds the game list for a folder tree in two passes. scanDirectory walks root depth-first into
 * pending, collecting files whose extension is supported and turning any folder that the
 * reflectively found CemuCore class accepts as a title into a single entry. run then resolves each
 * entry's system from the cache or by detection, reads a disc ID for GameCube, Wii and PS2,
 * derives a display title, and copies user fields such as favourite and play count from the cache
 * keyed by path. The result counts as complete only if some directory was listed and some entry
 * was found.
 */
package unnamed

import com.sytanex.nebulos.api.CoreRegistry
import com.sytanex.nebulos.api.DiscId
import com.sytanex.nebulos.api.Ps2DiscId
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal class GameFileScanner(
  val root: File,
  val cache: HashMap<String, GameRecord>,
  val useCache: Boolean,
  val progress: (Int) -> Unit,
) {

  suspend fun run(scope: CoroutineScope): ScanResult {
    val requested = SystemDetection.supportedExtensions()
    val pending = ArrayList<ScanEntry>()
    // Becomes true once any directory lists successfully, so an unreadable root yields an
    // incomplete result.
    val state = Ref.BooleanRef()
    scanDirectory(scope, state, requested, pending, root, emptyList())
    val records = ArrayList<GameRecord>()
    var scanned = 0
    
    for (item in pending) {
      val file = item.file
      val isTitle = item.isTitleFolder
      
      // Cancelling the scope stops the loop here with a CancellationException between files.
      scope.coroutineContext.ensureActive()
      val path = file.path
      val name = file.name
      // Only the last suffix counts, so "disc.iso.gz" gives "gz".
      val ext = name.substringAfterLast('.', "").lowercase()
      val cached = cache[path]
      val size = if (isTitle) 0L else file.length()
      
      // A cached system is trusted only while the file size is unchanged.
      var system = if (isTitle) {
        com.sytanex.nebulos.api.System.WIIU
      } else if (useCache && cached != null && cached.system != "OTHER" && cached.size == size) {
        // A stored name that is not a System constant gives null, which sends the file to
        // detection.
        runCatching {
          com.sytanex.nebulos.api.System.valueOf(cached.system)
        }.getOrNull()
      } else {
        null
      }
      
      if (system == null) {
        system = detectSystem(item, ext, size, path)
      }
      // Files that no detector recognises are left out of the records.
      if (system == null) continue
      
      val gameId = if (isTitle) {
        null
      }
      else if (system == com.sytanex.nebulos.api.System.GAMECUBE || 
               system == com.sytanex.nebulos.api.System.WII || 
               system == com.sytanex.nebulos.api.System.PS2) {
          // With no cache entry the size check is true, so the ID is read from the file; it is
          // also reread whenever the size has changed.
          if (cached?.size != size || cached?.gameId == null) {
            if (system == com.sytanex.nebulos.api.System.PS2) {
              Ps2DiscId.INSTANCE.readSerial(file)
            } else {
              DiscId.readFile(file)?.gameId
            }
          } else {
            cached.gameId
          }
        } else {
          null
        }
      
      // New files get id 0, while known paths keep their stored id.
      val favoriteId = cached?.id ?: 0L
      
      // Title: file name without extension, bracketed tags and underscores.
      val base = name.substringBeforeLast('.')
      // For "Super_Game (USA) [!].iso" this gives "Super Game  ", which the next step collapses
      // and trims to "Super Game"; a name made only of tags, such as "(Demo)", falls back to the
      // raw base.
      val baseWithoutDetail = base.replace(Regex("\\([^)]*\\)"), "").replace(Regex("\\[[^]]*]"), "").replace('_', ' ')
      val title = baseWithoutDetail.replace(Regex("\\s+"), " ").trim().ifEmpty { base }
      
      records.add(
        GameRecord(
          id = favoriteId,
          root = path,
          path = path,
          fileName = name,
          title = title,
          system = system.name,
          size = size,
          lastPlayedAt = cached?.lastPlayedAt,
          favorite = cached?.favorite ?: false,
          coreOverride = cached?.coreOverride,
          playCount = cached?.playCount ?: 0,
          isTitle = item.isTitleFolder,
          gameId = gameId
        )
      )
      
      scanned++
      if (scanned % 25 == 0) progress(scanned)
    }
    
    // A final report covers the remainder, so 60 files report 25, then 50, then 60.
    progress(scanned)
    val complete = state.element && pending.isNotEmpty()
    return ScanResult(records, complete)
  }

  suspend fun scanDirectory(scope: CoroutineScope, state: Ref.BooleanRef, extensions: Set<String>, entries: ArrayList<ScanEntry>, directory: File, folders: List<String>) {
    scope.coroutineContext.ensureActive()
    // A directory that cannot be listed is skipped without setting state.
    val files = directory.listFiles() ?: return
    state.element = true
    
    val subfolders = ArrayList<File>()
    val found = ArrayList<ScanEntry>()
    
    for (child in files) {
      if (!child.isDirectory) {
        if (!child.name.startsWith(".")) {
          val ext = child.extension.lowercase()
          if (extensions.contains(ext)) {
            found.add(ScanEntry(child, folders, false))
          }
        }
      } else if (!isIgnoredFolder(child.name)) {
        subfolders.add(child)
      }
    }
    
    // A folder recognised as a Wii U title becomes one entry and is not descended into.
    if (files.isNotEmpty()) {
      val coreClass = ReflectionUtils.findClass("com.sytanex.nebulos.core.cemu.CemuCore")
      if (coreClass != null) {
        val names = ArrayList<String>(files.size)
        for (child in files) {
          names.add(child.name)
        }
        // If the class is absent or the call returns anything but true, the folder is scanned
        // normally.
        val result = ReflectionUtils.invokeMethod(coreClass, "isTitleFolder", names) as? Boolean
        if (result == true) {
          // Loose files already found in this folder are dropped, and its subfolders are not
          // visited.
          entries.add(ScanEntry(directory, folders.toList(), true))
          return
        }
      }
    }
    
    entries.addAll(found)
    
    // Subfolders are visited in name order, after the folder's own files, and each carries its
    // folder-name path from root for folder-based detection.
    val sorted = subfolders.sortedWith(compareBy { it.name })
    for (folder in sorted) {
      val newPath = folders + folder.name
      scanDirectory(scope, state, extensions, entries, folder, newPath)
    }
  }

  private fun detectSystem(item: ScanEntry, ext: String, size: Long, path: String): com.sytanex.nebulos.api.System? {
    val folders = item.folders
    // The header is read lazily, only on branches that need it.
    val header = { readHeaderBytes(item) }
    if (ext !in SystemDetection.ambiguousExtensions) {
      val fromExt = SystemDetection.extensionSystems[ext]
      if (fromExt != null) return fromExt
      
      // Used only when the cores claiming this extension agree on exactly one system; none or
      // several fall through to folder names.
      val fromCores = CoreRegistry.INSTANCE.all()
        .filter { it.extensions.contains(ext) }
        .flatMap { it.systems }
        .toSet()
        .singleOrNull()
      if (fromCores != null) return fromCores
      return SystemDetection.fromFolders(folders)
    }
    
    when (ext) {
      "bin" -> {
        // .bin is only accepted as PS1 or PS2.
        val system = SystemDetection.fromFolders(folders)
        if (system != null && system in SystemDetection.binFolderSystems) return system
        val bytes = header() ?: return null
        // Cores with no declared extensions sort last and act as catch-all sniffers; a sniff that
        // throws counts as no answer.
        for (descriptor in CoreRegistry.INSTANCE.all().sortedWith(compareBy { it.extensions.isEmpty() })) {
          if (!descriptor.extensions.contains("bin") && descriptor.extensions.isNotEmpty()) continue
          val sniffed = runCatching { descriptor.sniff(path, bytes) }.getOrNull()
          if (sniffed == com.sytanex.nebulos.api.System.PS1 || sniffed == com.sytanex.nebulos.api.System.PS2) {
            return sniffed
          }
        }
        val fromHeader = SystemDetection.fromHeader(bytes, ext, size, path)
        return if (fromHeader == com.sytanex.nebulos.api.System.PS1 || fromHeader == com.sytanex.nebulos.api.System.PS2) {
          fromHeader
        } else {
          null
        }
      }
      
      "cia" -> {
        val bytes = header()
        if (bytes != null) {
          for (descriptor in CoreRegistry.INSTANCE.all()) {
            if (descriptor.extensions.contains("cia")) {
              val sniffed = runCatching { descriptor.sniff(path, bytes) }.getOrNull()
              if (sniffed != null) return sniffed
            }
          }
        }
        // A .cia file is N3DS whenever no claiming core names another system.
        return com.sytanex.nebulos.api.System.N3DS
      }
      
      else -> {
        val fromFolders = SystemDetection.fromFolders(folders)
        if (fromFolders != null) return fromFolders
        val bytes = header()
        if (bytes != null) {
          for (descriptor in CoreRegistry.INSTANCE.all().sortedWith(compareBy { it.extensions.isEmpty() })) {
            if (!descriptor.extensions.contains(ext) && descriptor.extensions.isNotEmpty()) continue
            val sniffed = runCatching { descriptor.sniff(path, bytes) }.getOrNull()
            if (sniffed != null) return sniffed
          }
          val fromHeader = SystemDetection.fromHeader(bytes, ext, size, path)
          if (fromHeader != null) return fromHeader
        }
        // Last resort when folders, cores and the header give no answer.
        return when (ext) {
          "dol", "rvz", "tgc", "wia", "ciso" -> com.sytanex.nebulos.api.System.GAMECUBE
          "gz" -> com.sytanex.nebulos.api.System.PS2
          else -> null
        }
      }
    }
  }
}
