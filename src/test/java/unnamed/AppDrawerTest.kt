package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppDrawerTest {

    @Test
    fun drawerListsOtherLauncherActivities() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val other = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.example.notes"; name = "org.example.notes.Main"; nonLocalizedLabel = "Notes" }
        }
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), other)
        val apps = launcherApps(context)
        assertEquals(listOf("org.example.notes/org.example.notes.Main"), apps.map { it.component.flattenToString() })
    }
}
