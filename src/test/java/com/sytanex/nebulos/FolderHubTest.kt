/*
 * Robolectric tests of the launcher's folder hub. Picking a games folder scans it behind the
 * loading overlay and adopts its _Nebulos folder as the save root. Saves left in app storage move
 * there, and a launched game is given that root. Bad picks show their own messages. A second test
 * checks that without all-files access the launcher opens that settings page. The pick helper
 * answers the hub's tree picker with a shared-storage folder uri.
 */
package com.sytanex.nebulos

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.core.zelda1.Zelda1Core
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.grantAllFilesAccess
import unnamed.launcher
import unnamed.press
import unnamed.showing
import unnamed.waitFor
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FolderHubTest {

    /** The launcher's save root is the process's; the next test's launcher starts without it. */
    @After fun forgetSaveRoot() = SaveRoot.clear(ApplicationProvider.getApplicationContext())

    /** Taps the hub's row and answers its folder picker with the shared-storage folder of that name. */
    private fun pick(activity: MainActivity, row: String, folder: String) {
        // The row is tapped by its visible text, and the picker it starts must be a tree picker.
        press(activity, row)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        // Builds the uri the external storage provider would give for that folder on primary
        // storage.
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:$folder")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
    }

    @Test
    fun pickedGamesFolderIsScannedUnderTheOverlayAndItsNebulosFolderHoldsTheSaves() {
        grantAllFilesAccess()
        val games = File(Environment.getExternalStorageDirectory(), "Games").apply { mkdirs() }
        File(games, "The Legend of Zelda.nes").writeBytes(ByteArray(131088))
        Zelda1Core.INSTANCE.register()
        val activity = launcher().get()
        val vm = activity.viewModel
        // A save left in app storage before any save folder was known.
        File(SaveRoot.fallbackRoot(activity), "zelda1-core/old.sav").apply { parentFile!!.mkdirs() }.writeText("s")

        pick(activity, "GAMES FOLDER", "Games")
        assertNotNull("the loading overlay shows while the library loads", vm.loading.value)
        // The game must be listed under the picked folder, the overlay cleared and a save path set
        // before the checks go on.
        waitFor { vm.games.value.any { it.path!!.startsWith(games.path) } && vm.loading.value == null && vm.storagePath.value != null }
        val saves = File(games, "_Nebulos")
        assertEquals(saves.path, vm.storagePath.value!!.path)
        assertTrue("old saves move into the adopted folder", File(saves, "zelda1-core/old.sav").isFile)
        showing(activity) { games.path in it }

        // Drains the started-activity queue so the check below reads the game launch and not the
        // pickers left over from pick().
        while (shadowOf(activity).nextStartedActivity != null) Unit // the pickers' starts
        // single() fails the test unless the folder yielded exactly one game.
        vm.launchGame(activity, vm.games.value.single { it.path!!.startsWith(games.path) })
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(saves.path, shadowOf(activity).nextStartedActivity.getStringExtra("nebulos.saveRoot"))

        // The games folder holds no BIOS files, so picking it as the BIOS folder shows that
        // message.
        pick(activity, "BIOS FOLDER", "Games")
        showing(activity) { "NO BIOS FILES IN THAT FOLDER" in it }
        // No Gone folder was ever made, so the pick cannot be read.
        pick(activity, "GAMES FOLDER", "Gone")
        showing(activity) { "CAN'T READ THAT FOLDER" in it }
    }

    @Test
    fun withoutAllFilesAccessTheLauncherOpensItsSettingsPage() {
        val app = ApplicationProvider.getApplicationContext<NebulosApp>()
        grantAllFilesAccess()
        // Access is granted first and then set to errored through the app ops shadow, so the
        // launcher finds the all-files op denied.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED)
        val activity = launcher().get()
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        showing(activity) { "ALL FILES ACCESS" in it }
    }
}
