/*
 * Tests the launcher's app drawer through its screen, using the launcher, press and showing
 * helpers. installApps registers a launcher activity for each label with Robolectric's package
 * manager, which is how the drawer gets something to list. The first test checks the icon tiles,
 * closing on back and launching an app. The second pins, hides, moves and resizes through
 * long-press menus, then reads the choices back through a new LibraryViewModel and drawerApps.
 */
package unnamed

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.sytanex.nebulos.NebulosApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppDrawerTest {

    private val app = ApplicationProvider.getApplicationContext<NebulosApp>()

    private fun installApps(vararg labels: String) {
        for (label in labels) {
            val other = ResolveInfo().apply {
                // Each label becomes both the package org.example.<label> and the class
                // org.example.<label>.Main. The first test rebuilds that pair as a ComponentName.
                activityInfo = ActivityInfo().apply { packageName = "org.example.$label"; name = "org.example.$label.Main"; nonLocalizedLabel = label }
            }
            // Each entry is registered for the MAIN action with the LAUNCHER category, the intent
            // under which apps are listed for launching.
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), other)
        }
    }

    @Test
    fun drawerOpensFromTheScreenShowsIconsClosesOnBackAndLaunchesAnApp() {
        installApps("Notes")
        grantAllFilesAccess()
        val activity = launcher().get()
        // The tiles show each app's icon; back closes the drawer.
        press(activity, "APPS")
        // Icon tiles are found by a content description equal to a one-item list holding the
        // label, not by visible text.
        showing(activity) { nodes(activity).any { n -> n.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Notes") } }
        activity.onBackPressedDispatcher.onBackPressed()
        showing(activity) { "Notes" !in it }
        press(activity, "APPS")
        press(activity, "Notes")
        // generateSequence stops at the first null, so this drains every activity start recorded
        // so far, whatever else was started too.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        assertTrue(started.any { it.component == ComponentName("org.example.Notes", "org.example.Notes.Main") })
        // Launching an app must also close the drawer, which shows as showApps turning false.
        assertFalse(activity.viewModel.showApps.value)
        showing(activity) { "Notes" !in it }
    }

    @Test
    fun drawerKeepsPinnedHiddenOrderAndColumns() {
        installApps("Alpha", "Beta", "Delta", "Gamma")
        grantAllFilesAccess()
        val activity = launcher().get()
        press(activity, "APPS")
        press(activity, "Gamma", long = true)
        press(activity, "PIN")
        press(activity, "Beta", long = true)
        press(activity, "HIDE")
        press(activity, "Delta", long = true)
        press(activity, "MOVE LEFT")
        press(activity, "Alpha", long = true)
        press(activity, "COLUMNS 4")
        // Only the four labels are kept from the screen text, in their order. Gamma is pinned
        // first, Beta is hidden, and Delta, moved left, comes ahead of Alpha.
        showing(activity) { it.filter { t -> t in setOf("Alpha", "Beta", "Delta", "Gamma") } == listOf("Gamma", "Delta", "Alpha") }

        // A new view model reads them back from AppPrefs.
        val vm = LibraryViewModel(app)
        assertEquals(listOf("Gamma", "Delta", "Alpha"), drawerApps(launcherApps(app), vm.pinnedApps.value, vm.hiddenApps.value, vm.appOrder.value).map { it.label })
        // After one press of the button labelled COLUMNS 4, a fresh view model reads back 5
        // columns.
        assertEquals(5, vm.appColumns.value)
    }
}
