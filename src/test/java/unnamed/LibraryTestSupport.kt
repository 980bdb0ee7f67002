package unnamed

import android.os.Looper
import com.sytanex.nebulos.api.save.SaveRoot
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds (background work runs on real threads). */
fun waitFor(cond: () -> Boolean) {
    repeat(600) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** The device's shared storage with "all files access" granted (Robolectric lists no storage volume by itself). */
fun grantAllFilesAccess() {
    org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated")
}

/** Waits for the storage folder the games folder brought, then forgets it: the save root is the launcher process's, and other tests run in this one. */
fun forgetSaveRoot(vm: LibraryViewModel) {
    waitFor { vm.storagePath.value != null }
    SaveRoot.clear(vm.getApplication())
}
