/*
 * Writes the emulator's ini settings before a game starts. applyEarly needs only a Context: it
 * forces two shader settings in GFX.ini and applies saved data. apply takes a game id and system,
 * then does several things: it turns off overlays and prompts, forces the same shader settings,
 * writes one controller profile and records the 4:3 decision. For discs whose id starts with GMS,
 * apply also turns on cheats and writes 60fps and widescreen Gecko codes. All ini edits go through
 * PrimeHackProfiles, which changes single keys or whole sections in place.
 */
package com.sytanex.nebulos.core.primehack

import android.content.Context
import android.util.Log
import com.sytanex.nebulos.api.FourByThree
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.core.primehack.jni.utils.DirectoryInitialization
import java.io.File
import java.util.regex.Pattern

object PrimeHackConfig {

    /**
     * Set by apply from the result of FourByThree.prepare. It is volatile so that a thread other
     * than the one that ran apply sees the latest value.
     */
    @Volatile
    var fourThreeAtLaunch: Boolean = false

    fun applyEarly(context: Context) {
        // When there is no user directory path, nothing is written. Config is created first so
        // that GFX.ini has a folder to live in.
        val root = DirectoryInitialization.getUserDirectoryPath(context) ?: return
        val cfg = File(root, "Config").apply { mkdirs() }
        enforceVideoSafety(File(cfg, "GFX.ini"))
        // Any failure while applying saved data is swallowed, so it cannot stop early startup.
        runCatching { PrimeHackSaveData.INSTANCE.applyIni(context, File(root)) }
    }

    /**
     * Shared by applyEarly and apply, so both paths pin the same two keys in the Settings section.
     */
    private fun enforceVideoSafety(gfx: File) {
        PrimeHackProfiles.INSTANCE.setValue(gfx, "Settings", "ShaderCompilationMode", "0")
        PrimeHackProfiles.INSTANCE.setValue(gfx, "Settings", "WaitForShadersBeforeStarting", "True")
    }

    /**
     * Unlike applyEarly, this uses getUserDirectory and needs no context. mkdirs does no harm when
     * the folder already exists.
     */
    fun configDir(): File = File(DirectoryInitialization.getUserDirectory(), "Config").apply { mkdirs() }

    // Widescreen Gecko codes from the same game ini files as the 60fps codes.
    private fun iniNamesWidescreen(sysDir: File, disc: SunshineFps.Disc): List<String> {
        // Reads the system GameSettings inis in iniNames order (prefix, then id, then id with
        // revision) and skips any that are missing.
        val names = buildList {
            for (ini in SunshineFps.iniNames(disc)) {
                val f = File(File(sysDir, "GameSettings"), ini).takeIf { it.isFile } ?: continue
                addAll(SunshineFps.geckoNames(f.readText()))
            }
        }
        // Keeps names that start with Widescreen, optionally preceded by 16:9 and a space, in any
        // case. For example, 16:9 Widescreen and widescreen hack pass, but No Widescreen does not.
        // distinct drops repeats across the ini files.
        return names.filter {
            Pattern.compile("^(16:9 )?Widescreen", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(it).find()
        }.distinct()
    }

    fun apply(context: Context, gameId: String?, system: System, disc: SunshineFps.Disc? = null) {
        val dir = configDir()
        val dolphin = File(dir, "Dolphin.ini")
        val gfx = File(dir, "GFX.ini")

        // Input overlay, on-screen messages, prompts and stats overlays off.
        PrimeHackProfiles.INSTANCE.setValue(dolphin, "Android", "ShowInputOverlay", "False")
        PrimeHackProfiles.INSTANCE.mergeSection(dolphin, "Interface", mapOf(
            "OnScreenDisplayMessages" to "False",
            "ConfirmStop" to "False",
            "UsePanicHandlers" to "False"
        ))
        PrimeHackProfiles.INSTANCE.mergeSection(gfx, "Settings", mapOf(
            "ShowFPS" to "False", "ShowVPS" to "False", "ShowSpeed" to "False",
            "ShowSpeedColors" to "False", "ShowGraphs" to "False",
            "ShowNetPlayPing" to "False", "ShowNetPlayMessages" to "False",
            "OverlayStats" to "False", "OverlayProjStats" to "False",
            "OverlayScissorStats" to "False", "ShowFrameTimes" to "False"
        ))

        enforceVideoSafety(gfx)

        // Gyro aim needs both the user toggle and a PrimeHack game.
        val primed = gameId != null && PrimeHackCore.INSTANCE.isPrimeGameId(gameId)
        val gyro = PrimeHackPrefs.INSTANCE.gyroAim(context) && primed
        // Only one controller file is touched per launch. Wii games get the Wiimote1 section and
        // every other system gets GCPad1, whose profile also depends on primed.
        if (system == System.WII) {
            PrimeHackProfiles.INSTANCE.mergeSection(File(dir, "WiimoteNew.ini"), "Wiimote1",
                PrimeHackProfiles.INSTANCE.wiiProfile(gyro))
        } else {
            PrimeHackProfiles.INSTANCE.mergeSection(File(dir, "GCPadNew.ini"), "GCPad1",
                PrimeHackProfiles.INSTANCE.gcProfile(primed, gyro))
        }
        fourThreeAtLaunch = FourByThree.INSTANCE.prepare(
            context, File(DirectoryInitialization.getUserDirectory()), gameId
        )
        // Sunshine: 60fps Gecko codes, plus widescreen codes when the game ini files have them.
        if (SunshineFps.isSunshine(gameId) && disc != null) {
            val userDir = DirectoryInitialization.getUserDirectory()
            // EnableCheats is set in Dolphin.ini first so that the codes written next take effect.
            SunshineFps.enableEarly(File(userDir), disc)
            val sysDir = File(context.filesDir, "primehack/Sys")
            // Writes the 60fps codes into the user ini named after disc.id. When the system inis
            // list none, it falls back to a code named 60FPS.
            val enabled = SunshineFps.prepare(File(userDir), sysDir, disc)
            val gameIni = File(File(userDir, "GameSettings"), "$gameId.ini")
            val wide = iniNamesWidescreen(sysDir, disc)
            if (wide.isNotEmpty()) {
                // When gameId equals disc.id, prepare has just created this file, so reading it
                // here keeps the 60fps codes alongside the widescreen ones.
                gameIni.writeText(SunshineFps.enableInIni(gameIni.readText(), wide))
                // Widescreen codes also switch the aspect ratio and the widescreen hack.
                PrimeHackProfiles.INSTANCE.setValue(gameIni, "Video_Settings", "AspectRatio", "1")
                PrimeHackProfiles.INSTANCE.setValue(gameIni, "Video_Settings", "wideScreenHack", "True")
            }
            // The log lists the 60fps names and the widescreen names together in one list.
            Log.i("NebulosPrimeHack",
                "$gameId r${disc.revision}: Gecko codes enabled ${enabled + wide}")
        }
    }

}
