package com.sytanex.nebulos.core.darkchronicle

import android.os.Bundle
import android.system.Os
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.StagedGameLibrary
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.api.ui.UiOptions
import com.sytanex.recompsdl.RecompPad
import com.sytanex.recompsdl.SDLActivity
import java.io.File
import java.util.regex.Pattern
import java.util.zip.ZipInputStream
import unnamed.PadInputSession

/**
 * Dark Chronicle on the engine's Android SDL frontend, with every service
 * coming from the nebulos :api.
 *
 * The user supplies their own disc image; prepare() converts it into the
 * game's data once, then the engine is started.
 */
class DarkChronicleActivity : SDLActivity() {

  private var hooks: NebulosCoreHost.Hooks? = null
  private lateinit var session: PadInputSession

  private val runDir: File
    get() = File(filesDir, "darkchronicle")

  // ── chrome + pad routing ────────────────────────────────────────────────────
  override fun onCreate(savedInstanceState: Bundle?) {
    // Only the pad with this vendor/product id is opened as a game controller.
    env("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "0x5243/0x0001")
    // Keep pads on the Java path instead of HIDAPI.
    env("SDL_JOYSTICK_HIDAPI", "0")
    // No joystick is made from the motion sensor.
    env("SDL_ACCELEROMETER_AS_JOYSTICK", "0")
    // Joystick events still arrive while the window has no focus.
    env("SDL_JOYSTICK_ALLOW_BACKGROUND_EVENTS", "1")
    // Path the engine treats as its own executable, inside the run dir.
    env("KZ_ANDROID_EXECUTABLE", File(runDir, "darkchronicle").absolutePath)
    // The variables are set before SDL's onCreate so they are already in the process environment
    // when SDL starts.
    super.onCreate(savedInstanceState)
    session = PadInputSession(this, "Dark Chronicle (ChronicleTwo) uses the game's own saves.", DarkChronicleInput.INSTANCE::button)
    val hooks = NebulosCoreHost.install(this, session, System.PS2, UiOptions(
      intent.getStringExtra("nebulos.title") ?: "Dark Chronicle",
      false,
      3600000L,
    ))
    this.hooks = hooks
    // The local non-null hooks is captured, not the nullable field.
    session.stateHandler = { hooks.notice(it) }
    hooks.setLoadingText("Starting Dark Chronicle")
    hooks.setTargetFps(60)
    // Start the native part of the virtual pad.
    runCatching { RecompPad.nativeStart() }.onFailure {
      Log.w(TAG, "virtual pad: $it")
    }
  }

  override fun onPause() {
    hooks?.onPause()
    // Release whatever is still held on the virtual pad when the game goes to
    // the background.
    runCatching { RecompPad.nativeReleaseAll() }
    super.onPause()
  }

  override fun onDestroy() {
    hooks?.onDestroy()
    super.onDestroy()
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    if (hooks?.dispatchKey(event) == true) return true
    // Back never reaches the activity, so it cannot close the game.
    if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
    // Every key but the volume keys is consumed here.
    val keyCode = event.keyCode
    if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
      keyCode != KeyEvent.KEYCODE_VOLUME_MUTE) return true
    // Only the volume keys get here, so the system handles volume.
    return super.dispatchKeyEvent(event)
  }

  override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
    if (hooks?.dispatchMotion(event) == true) return true
    // Pad motion not taken by the hooks is consumed rather than passed on.
    if (event.source and (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_DPAD) != 0) return true
    return super.dispatchGenericMotionEvent(event)
  }

  // ── engine arguments ────────────────────────────────────────────────────────
  override fun getArguments(): Array<String> {
    androidDefaultsOnce()   // show_fps OFF + max_fps 60 on first run
    runDir.mkdirs()
    val save = com.sytanex.nebulos.api.save.SaveRoot.coreSubDir(this, "darkchronicle", "save")
    return arrayOf("--run-dir", runDir.absolutePath, "--save", save.absolutePath)
  }

  // ── one-time setup: copy, unpack, seed, extract ────────────────────────────
  /** Sets show_fps to false and a max_fps of 0 to 60 in the config.json files
   *  under the save root and the run dir. Once config files were seen, a
   *  marker keeps this from running again. */
  private fun androidDefaultsOnce() {
    // The return inside this lambda leaves androidDefaultsOnce. Any failure is only logged and
    // never stops startup.
    runCatching {
      val marker = File(runDir, ".android-defaults1")
      if (marker.exists()) return
      val showFps = Pattern.compile("\"show_fps\"\\s*:\\s*true")
      // This matches "max_fps": 0 and 0.00 but not 0.5 or 05, because the lookahead rejects a
      // following digit or dot.
      val zeroFps = Pattern.compile("\"max_fps\"\\s*:\\s*0(\\.0*)?(?![0-9.])")
      var migrated = false
      // listOfNotNull skips a save dir that has no parent.
      for (root in listOfNotNull(SaveRoot.coreSubDir(this, "darkchronicle", "save").parentFile, runDir)) {
        // Only small files named config.json are touched.
        root.walk().maxDepth(4)
          .filter { it.isFile && it.name == "config.json" && it.length() < 256L * 1024 }
          .forEach {
            val old = it.readText()
            val fixed = zeroFps.matcher(showFps.matcher(old).replaceAll("\"show_fps\": false"))
              .replaceAll("\"max_fps\": 60.0")
            if (fixed != old) { it.writeText(fixed); Log.i(TAG, "Android defaults applied in ${it.path}") }
            // This is set for every config.json found, even an unchanged one. If no config file
            // exists yet, the marker is not written and the pass runs again next launch.
            migrated = true
          }
      }
      if (migrated) { runDir.mkdirs(); marker.writeText("1") }
    }.onFailure { Log.w(TAG, "androidDefaultsOnce failed: $it") }
  }

  private fun assetsStamp(): String =
    packageManager.getPackageInfo(packageName, 0).lastUpdateTime.toString()

  private fun copyAssets(srcDir: String, dest: File) {
    // The bundled files are copied again only when the package itself
    // changed (lastUpdateTime).
    val seen = File(dest, ".assets")
    // A package update changes lastUpdateTime, and changing CORE_ID_TAG also forces a fresh copy.
    if (seen.isFile && seen.readText() == CORE_ID_TAG + assetsStamp()) return
    copyTree(srcDir, dest)
    // The stamp is written only after the copy, so a partial copy is repeated.
    dest.mkdirs(); seen.writeText(CORE_ID_TAG + assetsStamp())
  }

  private fun copyTree(srcDir: String, dest: File) {
    val entries = assets.list(srcDir) ?: emptyArray()
    if (entries.isEmpty()) {
      dest.parentFile?.mkdirs()
      assets.open(srcDir).use { input -> dest.outputStream().use { output -> input.copyTo(output) } }
      return
    }
    dest.mkdirs()
    entries.forEach { copyTree("$srcDir/$it", File(dest, it)) }
  }

  private fun unpackScripts() {
    // scripts.zip is staged by the builder; without it the game can't be set up.
    val archive = StagedGameLibrary.extra(this, DarkChronicleCore.INSTANCE.id, "scripts.zip")
    val out = File(runDir, "scripts")
    val stamp = File(runDir, ".scripts")
    // For a missing archive, length() and lastModified() are 0. The isFile check below fails
    // before this stamp is used.
    val stampv = "${archive.length()}|${archive.lastModified()}"
    if (!archive.isFile) {
      error("scripts.zip is not on this device; run the Nebulos Builder on your Mac")
    }
    if (stamp.isFile && stamp.readText() == stampv && out.isDirectory) return
    // Old scripts are removed so no files from a previous archive survive.
    out.deleteRecursively()
    ZipInputStream(archive.inputStream().buffered()).use { zin ->
      while (true) {
        val entry = zin.nextEntry ?: break
        // canonicalFile resolves ".." segments, so the prefix check sees the real destination.
        val target = File(runDir, entry.name).canonicalFile
        // Entries that would land outside the run dir are skipped.
        if (!target.path.startsWith(runDir.canonicalPath + File.separator)) continue
        if (entry.isDirectory) { target.mkdirs(); continue }
        target.parentFile?.mkdirs()
        target.outputStream().use { zin.copyTo(it) }
      }
    }
    // The stamp is written last, so an interrupted unpack is redone on the next launch.
    stamp.writeText(stampv)
  }

  /**
   * Returns true once the game data is in place, false when setup failed
   * (the error has then been shown). Re-selecting the same disc is a no-op.
   */
  private fun prepare(): Boolean {
    val disc = intent?.getStringExtra("nebulos.darkchronicle.path")?.let(::File)

    runCatching { copyAssets(ASSETS, runDir) }.onFailure {
      Log.e(TAG, "assets: $it")
      failGameSetup@ run { fail("The game's runtime files could not be set up: ${it.message}") }
      return false
    }
    runCatching { unpackScripts() }.onFailure {
      Log.e(TAG, "scripts: $it")
      fail("The game's scripts could not be set up: ${it.message}")
      return false
    }
    val data = File(runDir, "data")
    val archive = File(runDir, "data.zip")
    val seedStamp = File(runDir, ".extracted")
    val stamp = disc?.let { "${it.absolutePath}|${it.length()}|${it.lastModified()}|$CORE_ID_TAG" }
    // Setup is redone when the archive or stamp is missing, when no disc path was passed, or when
    // the disc's path, size, mtime or the build tag differ from the stamp. If no usable disc is
    // given but data.zip exists, the existing data is kept.
    if (!archive.isFile || !seedStamp.isFile || stamp == null || seedStamp.readText() != stamp) {
      if (disc != null && disc.isFile) {
        runOnUiThread { hooks?.setLoadingText("Preparing Dark Chronicle from your disc (first launch only, several minutes)") }
        // The archive and stamp are cleared first, so an interrupted seed or conversion leaves
        // nothing that looks complete.
        archive.delete()
        File(runDir, "data.json").delete()
        seedStamp.delete()
        // Seed the staged data pack, then convert the disc image beside it.
        runCatching {
          StagedGameLibrary.extra(this, DarkChronicleCore.INSTANCE.id, "data.zip").inputStream()
            .use { input -> archive.outputStream().use { output -> input.copyTo(output) } }
        }.onFailure { Log.w(TAG, "seed: $it"); fail("The game's gameplay data is missing from this build."); return false }
        // A thrown Throwable, such as a missing native method, becomes an error message like a
        // returned one.
        val convertError = runCatching { nativeExtract(disc.absolutePath, data.absolutePath) }.getOrElse { "extractor unavailable: $it" }
        if (convertError != null) {
          Log.e(TAG, "extract: $convertError")
          fail("The disc image could not be converted: $convertError")
          return false
        }
        // stamp is non-null here because disc is.
        seedStamp.writeText(stamp!!)
        return true
      }
      if (!archive.isFile) {
        fail("The disc image was not found. Dark Chronicle needs your own PAL disc image (SCES_511.90).")
        return false
      }
    }
    return true
  }

  // ── engine bootstrap: main-shared-object resolution ────────────────────────
  override fun getMainSharedObject(): String =
    StagedGameLibrary.file(this, DarkChronicleCore.INSTANCE.id, "darkchronicle_main").absolutePath

  override fun getLibraries(): Array<String> {
    // load() returns an error message when the staged library can't be loaded.
    StagedGameLibrary.load(this, DarkChronicleCore.INSTANCE.id, "darkchronicle_main", "1", "Dark Chronicle")?.let {
      throw UnsatisfiedLinkError(it)
    }
    // Nothing more is listed because the game library was loaded above.
    return emptyArray()
  }

  override fun main() {
    // When setup fails the engine never starts; fail() has already queued the error.
    if (!prepare()) return
    runOnUiThread { hooks?.onGameReadyAfterPicture(1500L) }
    super.main()
  }

  private fun env(name: String, value: String) {
    runCatching { Os.setenv(name, value, true) }.onFailure {
      Log.w(TAG, "setenv $name failed: $it")
    }
  }

  /**
   * This can be called off the UI thread, so the error is posted to it.
   */
  private fun fail(message: String) {
    runOnUiThread { hooks?.error("Dark Chronicle", message, true) }
  }

  private companion object {
    const val TAG = "DarkChronicleActivity"
    private const val ASSETS = "darkchronicle"
    /** Build tag: part of the extracted-data stamp and of the assets stamp. */
    private const val CORE_ID_TAG = "ChronicleTwo (Dark Chronicle, nebulos patches)"
  }

  // Converts the disc image at imagePath into dataPath. Returns null on
  // success, else an error message.
  private external fun nativeExtract(imagePath: String, dataPath: String): String?
}
